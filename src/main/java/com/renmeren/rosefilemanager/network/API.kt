/*
 * Declares Retrofit endpoint interfaces: IpApiService fetches geo-IP JSON with or without an
 * address path segment, and SenderClient posts a device-state map or an empty request, both
 * answered as NetworkStats.
 */
package com.renmeren.rosefilemanager.network

import com.renmeren.rosefilemanager.data.NetworkStats
import com.renmeren.rosefilemanager.data.GeoIpResponseModel
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

object API
{
    val API_REST_URL = "https://release.vendor.example:18081/v2/"

    interface IpApiService {
        @GET("json")
        fun getGeoIp(): Call<Any>

        @GET("json/{ipAddress}")
        fun getGeoIp(
                @Path("ipAddress") ipAddress: String?
        ): Call<GeoIpResponseModel>
    }

    interface SenderClient
    {
        // The leading slash resolves from the host root, ignoring any path in the base URL.
        @POST("/device_state_noti")
        fun sendDeviceStateNoti(@Body param: HashMap<String, Any?>): Call<NetworkStats>

        @POST("/test")
        fun sendARP(): Call<NetworkStats>
    }
}

/*
 * Builds Retrofit service proxies with Gson conversion and OkHttp timeouts, and tracks how many
 * requests are pending. request() raises a static counter unless the continue flag is set, then
 * enqueues the call with a RequestEvent. The RequestEvent callbacks lower the counter, clear the
 * flag and pass the result to an onListener. All of this state is static, so it is shared by every
 * instance. The createService overloads differ in their client: one builds a fresh client for a
 * given host on each call, and the other reuses a lazily built shared builder.
 */
package com.renmeren.rosefilemanager.network;

import android.content.Context;

import com.renmeren.rosefilemanager.R;
import com.renmeren.rosefilemanager.common.Define;
import com.renmeren.rosefilemanager.common.Utils;
import com.renmeren.rosefilemanager.data.NetworkStats;
import com.renmeren.rosefilemanager.data.ResultStatus;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {
    /**
     * Pending request count: raised in request, lowered in each callback, and reset to zero by
     * initNetWorkCount and removeAllCall.
     */
    private static int mNetworkCount = 0;
    /**
     * When true, the next request is not counted; every callback sets it back to false.
     */
    private static boolean mIsContinue = false;
    public static ArrayList<Call> mNetworkCallArr = new ArrayList<Call>();
    /**
     * Shared builder for the REST base URL; createService(Class) sets a client on it each time, so
     * the client set last wins.
     */
    private static Retrofit.Builder builder =
            new Retrofit.Builder()
                    .baseUrl(API.INSTANCE.getAPI_REST_URL())
                    .addConverterFactory(GsonConverterFactory.create());

    private static Interceptor mLogInterceptor;
    private static OkHttpClient.Builder httpClient;
    public Context mContext;


    public ServiceGenerator(Context context) {
        mContext = context;
    }

    /**
     * Builds the shared client builder only on the first call, so later calls keep the first
     * timeouts. Calling this before createService(Class) replaces the 7-second default.
     */
    public static void createHttpClient(int timeoutSec)
    {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder();
            httpClient.readTimeout(timeoutSec, TimeUnit.SECONDS);
            httpClient.connectTimeout(timeoutSec, TimeUnit.SECONDS);
            httpClient.writeTimeout(timeoutSec, TimeUnit.SECONDS);
        }
    }


    public static <S> S createService(Class<S> serviceClass, String ip, int timeoutSec)
    {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(timeoutSec, TimeUnit.SECONDS);
        builder.connectTimeout(timeoutSec, TimeUnit.SECONDS);
        builder.writeTimeout(timeoutSec, TimeUnit.SECONDS);
        setLogInterceptor();
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl("http://" + ip + Define.PORT)
                .client(builder.build())
                .build();
        return retrofit.create(serviceClass);
    }

    public static <S> S createService(Class<S> serviceClass) {
        // Falls back to 7-second timeouts when createHttpClient has not run yet.
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder();
            httpClient.readTimeout(7, TimeUnit.SECONDS);
            httpClient.connectTimeout(7, TimeUnit.SECONDS);
            httpClient.writeTimeout(7, TimeUnit.SECONDS);
        }
        setLogInterceptor();
        Retrofit retrofit = builder.client(httpClient.build()).build();
        return retrofit.create(serviceClass);
    }

    public static void setLogInterceptor() {
    }
    public static void setProgressContinue(boolean continueflag)
    {
        mIsContinue = continueflag;
    }

    /**
     * Example: two plain requests raise the count from 0 to 2. With the continue flag set, a third
     * request leaves it at 2, and its callback still lowers it to 1 and clears the flag.
     */
    public static void request(Call call, Context context, RequestEvent event)
    {
        // a continued request does not count as a new pending call
        if (mIsContinue == false)
            mNetworkCount++;
        // The context is stored on the event so onFailure can show a toast.
        event.setContext(context);
        call.enqueue(event);
    }

    public static void initNetWorkCount(){
        mNetworkCount = 0;
    }

    public static void dismissProgress()
    {
        // Only clamps a count that callbacks drove below zero back to zero.
        if (mNetworkCount <= 0){
            mNetworkCount = 0;
        }
    }

    /**
     * Cancels every call held in mNetworkCallArr and resets the counter and the continue flag.
     * When the list is empty, nothing is reset.
     */
    public static void removeAllCall()
    {
        if (mNetworkCallArr != null && mNetworkCallArr.size() > 0)
        {
            for (Call call : mNetworkCallArr)
                call.cancel();
            mNetworkCallArr.clear();
            mNetworkCount = 0;
            mIsContinue = false;
            dismissProgress();
        }
    }


    public static API.IpApiService getGeoIpService() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://ip-api.com/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(API.IpApiService.class);
    }
    public static API.IpApiService getAqiService() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.waqi.info/feed/geo:/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(API.IpApiService.class);
    }

    /**
     * Retrofit callback that maps each outcome to one listener method and keeps the shared pending
     * count in step.
     */
    public static class RequestEvent implements Callback {

        private onListener mListener;
        private Context mContext;


        public RequestEvent(onListener listener) {
            mListener = listener;
        }

        public void setContext(Context context) {
            mContext = context;
        }

        @Override
        public void onResponse(Call call, Response response) {
            if (mListener != null) {
                responseLog(call, null);
                // A missing response or body is reported as a total error.
                if (response == null || response.body() == null)
                    mListener.onTotalError();
                else {
                    // Success needs the body, cast to NetworkStats, to carry code "G0000" or "200"
                    // and the HTTP status to be successful. Anything else passes the body's status
                    // to onError. The cast throws if the service's body type is not NetworkStats.
                    if ((((NetworkStats) response.body()).getCode().equals("G0000") ||
                            ((NetworkStats) response.body()).getCode().equals("200")) &&
                                response.isSuccessful())
                            mListener.onResponse(response);
                    else {
                        mListener.onError(((NetworkStats)response.body()).getStatus());
                    }
                }
            }
            // Runs whether or not a listener is set, so the count drops for every completed call.
            mNetworkCount--;
            mIsContinue = false;
            dismissProgress();
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            responseLog(call, t);
            mNetworkCount--;
            mIsContinue = false;
            dismissProgress();
            if (mListener != null)
                mListener.onTotalError();
            // A toast appears only for HTTPS requests, and only when request supplied a context.
            if(mContext != null && call.request().url().isHttps())
                Utils.showToast(mContext, R.string.network_failed);
        }

        private void responseLog(Call call, Throwable t)
        {
            if (t != null) {
                String responseLogText = "failed";
                responseLogText += " : " + t.getMessage();
            }
        }

        /**
         * Transport failures reach the listener through onTotalError; RequestEvent does not call
         * this interface's onFailure.
         */
        public interface onListener {
            void onError(ResultStatus status);
            void onFailure(Call call, Throwable t);
            void onResponse(Response response);
            void onTotalError();
        }
    }
}

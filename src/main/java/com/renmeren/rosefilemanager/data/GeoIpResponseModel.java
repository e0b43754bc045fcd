package com.renmeren.rosefilemanager.data;

/**
 * Reply body of the geo-ip lookup.
 */
public class GeoIpResponseModel {
}

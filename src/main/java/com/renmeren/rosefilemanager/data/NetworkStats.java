package com.renmeren.rosefilemanager.data;

/**
 * Reply body of the device REST calls, read by Gson: a result code and its status.
 */
public class NetworkStats {
    private String code;
    private ResultStatus status;

    public String getCode() {
        return code;
    }

    public ResultStatus getStatus() {
        return status;
    }
}

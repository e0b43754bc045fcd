package com.renmeren.rosefilemanager.data;

/**
 * The status object of a device reply, handed to RequestEvent listeners on an error code.
 */
public class ResultStatus {
}

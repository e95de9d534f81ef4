package com.elnovik.connection;

public class BaseResponse {
    /**
     * Unset fields keep Java defaults: a null error and errorCode 0.
     */
    public String error;
    /**
     * Client side error code, set by ErrorCodeMapper from the error message
     */
    public int errorCode;
}

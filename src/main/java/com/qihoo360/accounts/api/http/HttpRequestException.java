/*
 * A checked exception whose int code is fixed at construction and read back with getErrorCode;
 * AsyncStringPostRequestWrapper maps protocol, read, timeout and other failures to 20101, 20102,
 * 20104 and 20107.
 */
package com.qihoo360.accounts.api.http;

/**
 * A failed HTTP request. The code is the HTTP status of a non-200 answer, or one of the 201xx
 * client codes.
 */
public class HttpRequestException extends Exception {

    private final int errorCode;

    public HttpRequestException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public HttpRequestException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

// Stand-in for Tapdaq's TMAdError: an error code and its message, as the SDK hands them to listeners.
package com.tapdaq.sdk.common;

public class TMAdError {
    private final int errorCode;
    private final String errorMessage;

    public TMAdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
}

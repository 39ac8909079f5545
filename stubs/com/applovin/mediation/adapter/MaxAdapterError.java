/*
 * Stand-in for the ad SDK's adapter error: a code and a message.
 */
package com.applovin.mediation.adapter;

public class MaxAdapterError {

    public static final MaxAdapterError NO_FILL = new MaxAdapterError(204, "No Fill");
    public static final MaxAdapterError AD_NOT_READY = new MaxAdapterError(-5201, "Ad Not Ready");
    public static final MaxAdapterError AD_DISPLAY_FAILED = new MaxAdapterError(-4205, "Ad Display Failed");

    private final int errorCode;
    private final String errorMessage;

    public MaxAdapterError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "MaxAdapterError{code=" + errorCode + ", message=" + errorMessage + "}";
    }
}

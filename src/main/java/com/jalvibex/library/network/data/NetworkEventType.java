package com.jalvibex.library.network.data;

/**
 * toString gives the wire type of a network event, for example "complete".
 */
public enum NetworkEventType {
    Before("before"),
    Redirect("redirect"),
    Complete("complete"),
    Errors("errors");

    private final String mStringValue;

    NetworkEventType(String stringValue) {
        mStringValue = stringValue;
    }

    @Override
    public String toString() {
        return mStringValue;
    }
}

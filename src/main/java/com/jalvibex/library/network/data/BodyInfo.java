/*
 * Holds one outcome of reading a body: each factory sets exactly one field and leaves the other
 * null, and NetworkEventGeneralCustom.setBodyInfo copies both across.
 */
package com.jalvibex.library.network.data;

/**
 * A captured body, or the reason why there is none.
 */
public class BodyInfo {
    public String Body;
    public com.jalvibex.library.network.data.NoBodyReason NoBodyReason;

    public static BodyInfo fromBody(String body) {
        BodyInfo result = new BodyInfo();
        result.Body = body;
        return result;
    }

    public static BodyInfo fromNoBodyReason(com.jalvibex.library.network.data.NoBodyReason reason) {
        BodyInfo result = new BodyInfo();
        result.NoBodyReason = reason;
        return result;
    }
}

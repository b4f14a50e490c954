package com.jalvibex.library.network.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Headers, body and error text of a network event. A header value is a String or a list of them.
 */
public class NetworkEventGeneralCustom implements Serializable {
    public Map<String, Object> headers;
    public String body;
    public String error;
    public NoBodyReason no_body_reason;

    public NetworkEventGeneralCustom() {
    }

    public NetworkEventGeneralCustom(Map<String, Object> headers) {
        this.headers = headers;
    }

    public NetworkEventGeneralCustom(NetworkEventGeneralCustom other) {
        headers = other.headers == null ? null : new HashMap<>(other.headers);
        body = other.body;
        error = other.error;
        no_body_reason = other.no_body_reason;
    }

    public void setBodyInfo(BodyInfo bodyInfo) {
        if (bodyInfo != null) {
            body = bodyInfo.Body;
            no_body_reason = bodyInfo.NoBodyReason;
        }
    }
}

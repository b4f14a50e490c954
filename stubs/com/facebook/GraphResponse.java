// Plain stand-in for the Facebook SDK: a Graph API answer. No request is ever sent here, so none is made.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    private GraphResponse() {
    }

    public JSONObject getJSONObject() {
        return null;
    }
}

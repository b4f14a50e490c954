// Plain stand-in for the Facebook SDK: without a signed-in user no Graph request is sent, so the callback
// is never called.
package com.facebook;

import org.json.JSONObject;

public final class GraphRequest {
    private GraphRequest() {
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest();
    }

    public void executeAsync() {
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}

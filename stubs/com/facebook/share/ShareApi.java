// Plain stand-in for the Facebook SDK: nobody is signed in, so nothing is posted. The app passes no callback.
package com.facebook.share;

import com.facebook.share.model.ShareContent;

public final class ShareApi {
    private ShareApi() {
    }

    public static void share(ShareContent content, Object callback) {
    }
}

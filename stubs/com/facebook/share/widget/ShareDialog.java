// Plain stand-in for the Facebook SDK: there is no Facebook app here, so the dialog shows nothing. It takes
// link content and keeps the last content it was given, as Facebook would receive it.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

public final class ShareDialog {
    private static ShareContent lastShown;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    public void show(ShareContent content) {
        lastShown = content;
    }

    /** The content of the last share, or null before any. */
    public static ShareContent getLastShown() {
        return lastShown;
    }
}

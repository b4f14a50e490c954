// Plain stand-in for the Facebook SDK (a sign-in service that can't be had here): nobody is ever signed in.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}

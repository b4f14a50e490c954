package com.jalvibex.library;

import android.app.Activity;

import java.util.HashMap;

/**
 * Static entry point for Cordova that only forwards to Jalvibex.launch. It is never instantiated.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class JalvibexCordovaAdapter {
    /**
     * Starts Jalvibex with the given launch options.
     *
     * @param runningActivity the activity instance that technically was used to start the SDK
     * @param token           the app token acquired at dashboard
     * @param options         the launch options
     */
    public static void launch(Activity runningActivity, String token, HashMap<String, Object> options) {
        Jalvibex.launch(runningActivity, token, options);
    }

    private JalvibexCordovaAdapter() {
    }
}

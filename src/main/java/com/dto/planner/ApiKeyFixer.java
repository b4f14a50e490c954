package com.dto.planner;

import android.util.Log;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ApiKeyFixer {

    final static String apiKey = "key=YOUR_API_KEY&";

    /**
     * Matches the key parameter up to its own "&", so the parameters after it are kept. A URL with
     * no such match comes back unchanged.
     */
    private static final Pattern pattern = Pattern.compile("key=[^&]*&");


    // Replaces the key parameter in the given URL with the current API key
    public static String getLatestApiKey(String url) {
        // A null or empty URL yields "".
        if (StringUtils.isEmpty(url)) return "";
        String rc;
        try {
            rc = pattern.matcher(url).replaceFirst(apiKey);
        } catch (Throwable e) {
            Log.w("url empty or null", e);
            rc = "";
        }
        return rc;
    }
}

/*
 * Decides whether a response body is worth capturing, with a media-type check, an exception-free
 * wrapper around OkHttp's MediaType.parse and HTTP status-range checks.
 */
package com.jalvibex.library.network;

import com.jalvibex.library.network.data.ContentType;

import okhttp3.MediaType;

class NetworkEventsShared {
    final static int MAX_BODY_LENGTH = 5 * 1024; // 5 KiB

    final static String CONTENT_TYPE_HEADER_NAME = "Content-Type";
    final static String CHARSET_HEADER_NAME = "Charset";

    /**
     * A null content type gives false; otherwise any text subtype passes, while application passes
     * only with the json subtype, so "TEXT/html" and "application/json" are accepted but
     * "application/xml" is not.
     */
    static boolean isSupportedMediaType(ContentType contentType)
    {
        boolean isValid = false;

        if (contentType != null) {
            if ("text".equalsIgnoreCase(contentType.Type)) {
                isValid = true;
            } else if ("application".equalsIgnoreCase(contentType.Type) &&
                    "json".equalsIgnoreCase(contentType.SubType)) {
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * Any exception from parsing is swallowed and null is returned in its place, so callers must
     * check for null rather than catch.
     */
    static MediaType parseMediaTypeSilently(String contentTypeString)
    {
        MediaType mediaType = null;

        try {
            mediaType = MediaType.parse(contentTypeString);
        } catch (Exception ignored) {
        }

        return mediaType;
    }

    static boolean isResponseSuccessful(int responseCode)
    {
        return responseCode >= 200 && responseCode < 300;
    }

    static boolean isResponseRedirect(int responseCode)
    {
        return responseCode >= 300 && responseCode < 400;
    }

    /**
     * Covers 200 through 399, so 204 and 302 count as normal while 100 and 404 do not.
     */
    static boolean isResponseNormal(int responseCode)
    {
        return isResponseSuccessful(responseCode) || isResponseRedirect(responseCode);
    }
}

/*
 * Intercepts okhttp3 calls and tags each one with a random UUID that links its Before event to its
 * completion event in NetworkEventsCollector. A failed proceed is reported with a null response
 * and rethrown unchanged.
 */
package com.jalvibex.library.network;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Interceptor;

public class OkHttpInterceptor implements Interceptor {

    private static final String sLogTag = OkHttpInterceptor.class.getSimpleName();

    private static final boolean sIsVerbose = false;

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {
        String eventId = UUID.randomUUID().toString();
        NetworkEventsCollector.getInstance().postBeforeEvent(chain, eventId);

        okhttp3.Response response = null;
        try {
            response = chain.proceed(chain.request());
        }
        catch (Exception e) {
            // The failure is posted before rethrowing, so the caller still sees the exception.
            NetworkEventsCollector.getInstance().postCompleteEvent(chain, null, eventId, e);
            throw e;
        }

        NetworkEventsCollector.getInstance().postCompleteEvent(chain, response, eventId, null);

        return response;
    }
}

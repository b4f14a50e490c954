/*
 * Intercepts calls made through the older com.squareup.okhttp API in the same way as the okhttp3
 * interceptor. Each call gets a UUID shared by its Before and completion events, and a failed
 * proceed is reported and rethrown.
 */
package com.jalvibex.library.network;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.UUID;

public class OldOkHttpInterceptor implements Interceptor {

    private static final String sLogTag = OldOkHttpInterceptor.class.getSimpleName();

    private static final boolean sIsVerbose = false;

    @Override
    public Response intercept(Chain chain) throws IOException {
        String eventId = UUID.randomUUID().toString();
        NetworkEventsCollector.getInstance().postBeforeEvent(chain, eventId);

        Response response = null;
        try {
            response = chain.proceed(chain.request());
        }
        catch (Exception e) {
            // Posting first and then rethrowing keeps the caller's error handling unchanged.
            NetworkEventsCollector.getInstance().postCompleteEvent(chain, null, eventId, e);
            throw e;
        }

        NetworkEventsCollector.getInstance().postCompleteEvent(chain, response, eventId, null);
        return response;
    }
}

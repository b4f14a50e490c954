/*
 * Collects network events from HttpURLConnection traffic, by registering itself as the
 * process-wide URLStreamHandlerFactory, and from OkHttp traffic through interceptor hooks for both
 * the okhttp3 and com.squareup.okhttp APIs. initialize() captures the platform's default http and
 * https handlers and hands both to every CustomURLStreamHandler the factory creates. Before and
 * complete callbacks are forwarded to the matching per-library collector. filterAndPostEvent
 * applies an optional NetworkEventFilter before an event reaches the environment's events manager.
 */
package com.jalvibex.library.network;

import android.os.Build;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.events.EventsCollector;
import com.jalvibex.library.network.data.BufferInfo;
import com.jalvibex.library.network.data.JalvibexNetworkEvent;
import com.jalvibex.library.network.data.JalvibexNetworkEventImpl;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.LogWrapper;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;

import okhttp3.Interceptor;
import okhttp3.Response;

public class NetworkEventsCollector implements EventsCollector, URLStreamHandlerFactory
{
    // private constants

    private static final String TEMPLATE_HTTP_URL = "http://www.google.com";
    /**
     * Both template URLs are only parsed into URL objects to read the handlers the platform
     * assigns per scheme; no connection is opened to them.
     */
    private static final String TEMPLATE_HTTPS_URL = "https://www.google.com";

    private final static String sLogTag = NetworkEventsCollector.class.getSimpleName();

    // private fields

    private static NetworkEventsCollector sInstance;

    private NetworkEventFilter mNetworkEventFilter;
    /**
     * Guards mNetworkEventFilter, which may be set from any thread; a null filter means events are
     * posted unfiltered.
     */
    private final Object mNetworkEventFilterSyncObject = new Object();
    /**
     * Set after the first initialize() call whether or not the handlers were found, so a failed
     * lookup is never retried.
     */
    private boolean mIsInitialized;

    /**
     * The platform's default handlers; null if the reflective lookup failed.
     */
    private URLStreamHandler mHttpStreamHandler;
    private URLStreamHandler mHttpsStreamHandler;

    private final HttpUrlConnectionEventsCollector mHttpUrlConnectionCollector = new HttpUrlConnectionEventsCollector();
    private final OkHttpEventsCollector mOkHttpCollector = new OkHttpEventsCollector();

    private final NetworkEventListener mNetworkEventListener = new NetworkEventListener() {
        @Override
        public void onEvent(JalvibexNetworkEvent jalvibexNetworkEvent)  {
            // Events of any other JalvibexNetworkEvent implementation are dropped here.
            if (jalvibexNetworkEvent instanceof JalvibexNetworkEventImpl) {
                JalvibexNetworkEventImpl impl = (JalvibexNetworkEventImpl) jalvibexNetworkEvent;
                JalvibexEnvironment.getInstance().getEventsManager().addNetworkEvents(impl.getEvent());
            }
        }
    };

    // public static methods

    public static NetworkEventsCollector getInstance()
    {
        // Created lazily on the first call and the same instance is returned afterward.
        if (sInstance == null)
        {
            sInstance = new NetworkEventsCollector();
        }

        return sInstance;
    }

    // public methods

    public boolean isInitialized()
    {
        return mIsInitialized;
    }

    public void initialize()
    {
        if (!mIsInitialized)
        {
            mHttpStreamHandler = getStreamHandler(TEMPLATE_HTTP_URL);
            mHttpsStreamHandler = getStreamHandler(TEMPLATE_HTTPS_URL);

            // The factory needs both handlers, so if either lookup failed it is not installed and
            // URL-based traffic is not captured. URL.setURLStreamHandlerFactory may be called only
            // once per JVM and throws an Error on a second call; the mIsInitialized check stops
            // this instance from repeating it.
            if (mHttpStreamHandler != null && mHttpsStreamHandler != null)
            {
                URL.setURLStreamHandlerFactory(this);
            }

            mIsInitialized = true;
        }
    }

    public void setNetworkEventFilter(NetworkEventFilter networkEventFilter) {
        synchronized (mNetworkEventFilterSyncObject) {
            this.mNetworkEventFilter = networkEventFilter;
        }
    }

    // EventsCollector implementation

    @Override
    public HashMap<String, TraceEvent> getEventsState()
    {
        // No per-trace state is kept by this collector, so there is nothing to report.
        return null;
    }

    @Override
    public void pause()
    {
    }

    @Override
    public void resume()
    {
    }


    // URLStreamHandlerFactory implementation

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol)
    {
        // Both schemes get a handler built from both captured defaults; returning null for any
        // other protocol makes URL fall back to its built-in handler.
        if ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))
        {
            return new CustomURLStreamHandler(mHttpsStreamHandler, mHttpStreamHandler);
        }

        return null;
    }

    // package-private methods

    void postInputStreamClosedEvent(HttpURLConnection connection, BufferInfo bufferInfo, String eventId)
    {
        mHttpUrlConnectionCollector.postInputStreamClosedEvent(connection, bufferInfo, eventId);
    }

    void postCompleteEvent(HttpURLConnection connection, BufferInfo bufferInfo, Exception e, String eventId)
    {
        mHttpUrlConnectionCollector.postCompleteEvent(connection, bufferInfo, e, eventId);
    }

    void postCompleteEvent(Interceptor.Chain chain, Response response, String eventId, Exception e)
    {
        mOkHttpCollector.postCompleteEvent(chain, response, eventId, e);
    }

    /**
     * Overload for the com.squareup.okhttp package; the okhttp3 overload above takes the same
     * route into mOkHttpCollector.
     */
    void postCompleteEvent(com.squareup.okhttp.Interceptor.Chain chain, com.squareup.okhttp.Response response, String eventId, Exception e)
    {
        mOkHttpCollector.postCompleteEvent(chain, response, eventId, e);
    }

    void postBeforeEvent(HttpURLConnection connection, String eventId)
    {
        mHttpUrlConnectionCollector.postBeforeEvent(connection, eventId);
    }

    void postBeforeEvent(com.squareup.okhttp.Interceptor.Chain chain, String eventId)
    {
        mOkHttpCollector.postBeforeEvent(chain, eventId);
    }

    void postBeforeEvent(Interceptor.Chain chain, String eventId)
    {
        mOkHttpCollector.postBeforeEvent(chain, eventId);
    }

    void filterAndPostEvent(NetworkEvent event)
    {
        NetworkEventFilter filter;

        synchronized (mNetworkEventFilterSyncObject) {
            // The filter is copied under the lock and invoked outside it, so a slow filter cannot
            // block a concurrent setNetworkEventFilter.
            filter = this.mNetworkEventFilter;
        }

        if (filter != null) {
            // The filter decides what gets posted: the event reaches the events manager only if
            // the filter calls back mNetworkEventListener.onEvent, so not calling it drops the
            // event.
            filter.filter(new JalvibexNetworkEventImpl(event), mNetworkEventListener);
        } else {
            JalvibexEnvironment.getInstance().getEventsManager().addNetworkEvents(event);
        }
    }

    // private methods

    private URLStreamHandler getStreamHandler(String urlString)
    {
        URLStreamHandler streamHandler = null;

        // The private URL field that holds the handler is named "handler" from Android N on and
        // "streamHandler" before it.
        String fieldName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? "handler" : "streamHandler";
        try
        {
            URL url = new URL(urlString);
            Field handlerField = url.getClass().getDeclaredField(fieldName);
            handlerField.setAccessible(true);
            // Reads the handler that URL's constructor picked for the scheme, before any factory
            // of ours is installed.
            streamHandler = (URLStreamHandler)handlerField.get(url);
        }
        catch (Exception e)
        {
            // Any failure (missing field, denied access, bad URL) is logged and leaves the result
            // null, which keeps initialize() from installing the factory.
            LogWrapper.logException(sLogTag, "Failed to get standard URLStreamHandler for " + urlString, e, Scope.Generation);
        }

        return streamHandler;
    }
}

/*
 * Installed for http and https URLs, it opens each connection through the platform handler for
 * that protocol and returns it wrapped in HttpsConnectionWrapper or HttpConnectionWrapper. Any
 * other kind of connection comes back unwrapped.
 */
package com.jalvibex.library.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.net.ssl.HttpsURLConnection;

/**
 * Opens http and https connections through the platform's own handlers and wraps them, so that
 * their requests are recorded.
 */
class CustomURLStreamHandler extends URLStreamHandler {
    private final URLStreamHandler mHttpsHandler;
    private final URLStreamHandler mHttpHandler;

    CustomURLStreamHandler(URLStreamHandler httpsHandler, URLStreamHandler httpHandler) {
        mHttpsHandler = httpsHandler;
        mHttpHandler = httpHandler;
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return wrap(getPlatformUrl(u).openConnection());
    }

    @Override
    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
        return wrap(getPlatformUrl(u).openConnection(p));
    }

    private URL getPlatformUrl(URL u) throws IOException {
        // Rebuilds the URL around the platform handler so that the connection is opened by that
        // handler rather than by this one again; every protocol other than https uses the http
        // handler.
        return new URL(null, u.toExternalForm(), "https".equalsIgnoreCase(u.getProtocol()) ? mHttpsHandler : mHttpHandler);
    }

    private static URLConnection wrap(URLConnection connection) {
        // HttpsURLConnection is a subclass of HttpURLConnection, so it must be tested first or
        // https connections would get the http wrapper.
        if (connection instanceof HttpsURLConnection) {
            return new HttpsConnectionWrapper((HttpsURLConnection) connection);
        } else if (connection instanceof HttpURLConnection) {
            return new HttpConnectionWrapper((HttpURLConnection) connection);
        }
        return connection;
    }
}

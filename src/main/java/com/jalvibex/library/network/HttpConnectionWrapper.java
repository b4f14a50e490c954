/*
 * Records the request made through an http connection by wrapping it. Setters and configuration
 * getters go straight to the wrapped connection, while calls that need the server's response are
 * bracketed by the helper's events: a before event ahead of the network work, then a complete
 * event after it, or one carrying the exception that ended it, which is then rethrown unchanged.
 * Whether an event is actually posted each time is decided by the helper.
 */
package com.jalvibex.library.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

/**
 * The http twin of HttpsConnectionWrapper: passes every call through to an underlying http
 * connection and posts its events the same way.
 */
class HttpConnectionWrapper extends HttpURLConnection
{
    /**
     * Passed to the helper as its verbose flag and fixed at false.
     */
    private static final boolean sIsVerbose = false;

    private final static String sLogTag = HttpConnectionWrapper.class.getSimpleName();

    private HttpURLConnection mWrappedConnection;
    private final WrappedConnectionHelper mWrappedConnectionHelper;

    HttpConnectionWrapper(HttpURLConnection c)
    {
        // The base class gets no URL; getURL is answered by the wrapped connection instead.
        super(null);

        mWrappedConnection = c;
        // One helper for each wrapper, built over the same connection, posts its events and
        // supplies its streams.
        mWrappedConnectionHelper = new WrappedConnectionHelper(mWrappedConnection, sIsVerbose, sLogTag);
    }

    /**
     * Passes through without posting an event.
     */
    @Override
    public void disconnect()
    {
        mWrappedConnection.disconnect();
    }

    @Override
    public boolean usingProxy()
    {
        return mWrappedConnection.usingProxy();
    }

    @Override
    public void connect() throws IOException
    {
        // Only the before event is posted: connecting yields no response, so completion is
        // reported by a later response call.
        postBeforeEventIfNecessary();

        mWrappedConnection.connect();
    }

/**
 * The body throws no checked exception, so Java's precise rethrow lets catch Exception keep the
 * unchecked-only signature while any runtime failure is still put into the complete event.
 */
@Override
    public InputStream getErrorStream()
    {
        postBeforeEventIfNecessary();
        InputStream returnValue;
        try
        {
            returnValue = mWrappedConnection.getErrorStream();
        }
        catch (Exception e)
        {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        postCompleteEventIfNecessary();
        return returnValue;
    }

    @Override
    public Permission getPermission() throws IOException
    {
        return mWrappedConnection.getPermission();
    }

    @Override
    public String getRequestMethod()
    {
        return mWrappedConnection.getRequestMethod();
    }

    /**
     * Usually the first response call: the wrapped call blocks for the server, and an IOException
     * such as a refused connection goes into the complete event before it propagates.
     */
    @Override
    public int getResponseCode() throws IOException
    {
        postBeforeEventIfNecessary();
        int returnValue;
        try
        {
            returnValue = mWrappedConnection.getResponseCode();
        }
        catch (IOException ioe)
        {
            postCompleteEventIfNecessary(ioe);
            throw ioe;
        }
        postCompleteEventIfNecessary();
        return returnValue;
    }

    /**
     * Same bracketing as getResponseCode, since the message also comes from the status line.
     */
    @Override
    public String getResponseMessage() throws IOException
    {
        postBeforeEventIfNecessary();
        String returnValue;
        try
        {
            returnValue = mWrappedConnection.getResponseMessage();
        }
        catch (IOException ioe)
        {
            postCompleteEventIfNecessary(ioe);
            throw ioe;
        }
        postCompleteEventIfNecessary();
        return returnValue;
    }

    /**
     * Request settings pass through without events; once connected, the wrapped connection's own
     * ProtocolException reaches the caller.
     */
    @Override
    public void setRequestMethod(String method) throws ProtocolException
    {
        mWrappedConnection.setRequestMethod(method);
    }

    /**
     * Reading a header needs the response, so it is bracketed like the status calls.
     */
    @Override
    public String getContentEncoding()
    {
        postBeforeEventIfNecessary();
        String returnValue;
        try
        {
            returnValue = mWrappedConnection.getContentEncoding();
        }
        catch (Exception e)
        {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        postCompleteEventIfNecessary();
        return returnValue;
    }

    @Override
    public boolean getInstanceFollowRedirects()
    {
        return mWrappedConnection.getInstanceFollowRedirects();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects)
    {
        mWrappedConnection.setInstanceFollowRedirects(followRedirects);
    }

    /**
     * The wrapped call returns defaultValue when the header is missing or cannot be parsed as a
     * date.
     */
    @Override
    public long getHeaderFieldDate(String field, long defaultValue)
    {
        postBeforeEventIfNecessary();
        long returnValue;
        try
        {
            returnValue = mWrappedConnection.getHeaderFieldDate(field,defaultValue);
        }
        catch (Exception e)
        {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        postCompleteEventIfNecessary();
        return returnValue;
    }

    /**
     * Streaming modes pass through; they must be set before the output stream is taken.
     */
    @Override
    public void setFixedLengthStreamingMode(long contentLength)
    {
        mWrappedConnection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength)
    {
        mWrappedConnection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength)
    {
        mWrappedConnection.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public boolean getAllowUserInteraction()
    {
        return mWrappedConnection.getAllowUserInteraction();
    }

    /**
     * Content is built from the response body, so this is bracketed too.
     */
    @Override
    public Object getContent() throws IOException
    {
        postBeforeEventIfNecessary();
        Object returnValue;
        try
        {
            returnValue = mWrappedConnection.getContent();
        }
        catch (IOException ioe)
        {
            postCompleteEventIfNecessary(ioe);
            throw ioe;
        }
        postCompleteEventIfNecessary();
        return returnValue;
    }

    /**
     * The overridden signature uses a raw Class array, so the warning is suppressed.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public Object getContent(Class[] types) throws IOException
    {
        postBeforeEventIfNecessary();
        Object returnValue;
        try
        {
            returnValue = mWrappedConnection.getContent(types);
        }
        catch (IOException ioe)
        {
            postCompleteEventIfNecessary(ioe);
            throw ioe;
        }
        postCompleteEventIfNecessary();
        return returnValue;
    }

    /**
     * Returns -1 when the length is unknown, as the wrapped connection reports it.
     */
    @Override
    public int getContentLength()
    {
        postBeforeEventIfNecessary();
        int returnValue;
        try
        {
            returnValue = mWrappedConnection.getContentLength();
        }
        catch (Exception e)
        {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        postCompleteEventIfNecessary();
        return returnValue;
    }

    @Override
    public String getContentType()
    {
        postBeforeEventIfNecessary();
        String returnValue;
        try
        {
            returnValue = mWrappedConnection.getContentType();
        }
        catch (Exception e)
        {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        postCompleteEventIfNecessary();
        return returnValue;
    }

    /**
     * getDate, getExpiration, getLastModified and getIfModifiedSince pass straight through without
     * events, unlike the other header readers.
     */
    @Override
    public long getDate()
    {
        return mWrappedConnection.getDate();
    }

    @Override
    public boolean getDefaultUseCaches()
    {
        return mWrappedConnection.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput()
    {
        return mWrappedConnection.getDoInput();
    }

    @Override
    public boolean getDoOutput()
    {
        return mWrappedConnection.getDoOutput();
    }

    @Override
    public long getExpiration()
    {
        return mWrappedConnection.getExpiration();
    }

    /**
     * Indexed headers go with getHeaderFieldKey and are bracketed the same way.
     */
    @Override
    public String getHeaderField(int pos)
    {
        postBeforeEventIfNecessary();
        String returnValue;
        try
        {
            returnValue = mWrappedConnection.getHeaderField(pos);
        }
        catch (Exception e)
        {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        postCompleteEventIfNecessary();
        return returnValue;
    }

    @Override
    public Map<String, List<String>> getHeaderFields()
    {
        postBeforeEventIfNecessary();
        Map<String, List<String>> returnValue;
        try
        {
            returnValue = mWrappedConnection.getHeaderFields();
        }
        catch (Exception e)
        {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        postCompleteEventIfNecessary();
        return returnValue;
    }

    /**
     * The request's own headers need no response, so no event.
     */
    @Override
    public Map<String, List<String>> getRequestProperties()
    {
        return mWrappedConnection.getRequestProperties();
    }

    @Override
    public void addRequestProperty(String field, String newValue)
    {
        mWrappedConnection.addRequestProperty(field, newValue);
    }

    @Override
    public String getHeaderField(String key)
    {
        postBeforeEventIfNecessary();
        String returnValue;
        try
        {
            returnValue = mWrappedConnection.getHeaderField(key);
        }
        catch (Exception e)
        {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        postCompleteEventIfNecessary();
        return returnValue;
    }

    @Override
    public int getHeaderFieldInt(String field, int defaultValue)
    {
        postBeforeEventIfNecessary();
        int returnValue;
        try
        {
            returnValue = mWrappedConnection.getHeaderFieldInt(field,defaultValue);
        }
        catch (Exception e)
        {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        postCompleteEventIfNecessary();
        return returnValue;
    }

    @Override
    public String getHeaderFieldKey(int posn)
    {
        postBeforeEventIfNecessary();
        String returnValue;
        try
        {
            returnValue = mWrappedConnection.getHeaderFieldKey(posn);
        }
        catch (Exception e)
        {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        postCompleteEventIfNecessary();
        return returnValue;
    }

    @Override
    public long getIfModifiedSince()
    {
        return mWrappedConnection.getIfModifiedSince();
    }

    /**
     * The stream is obtained through the helper rather than from the wrapped connection; this
     * method posts its complete event as soon as the stream is returned, before any of it is read.
     */
    @Override
    public InputStream getInputStream() throws IOException
    {
        postBeforeEventIfNecessary();
        InputStream returnValue;
        try
        {
            returnValue = mWrappedConnectionHelper.getInputStream(mWrappedConnection);
        }
        catch (IOException ioe)
        {
            postCompleteEventIfNecessary(ioe);
            throw ioe;
        }
        postCompleteEventIfNecessary();
        return returnValue;
    }

    @Override
    public long getLastModified()
    {
        return mWrappedConnection.getLastModified();
    }

    /**
     * Only the before event is posted here; no complete event follows from this method, whether
     * the stream opens or not.
     */
    @Override
    public OutputStream getOutputStream() throws IOException
    {
        postBeforeEventIfNecessary();
        return mWrappedConnectionHelper.getOutputStream(mWrappedConnection);
    }

    @Override
    public String getRequestProperty(String field)
    {
        return mWrappedConnection.getRequestProperty(field);
    }

    @Override
    public URL getURL()
    {
        return mWrappedConnection.getURL();
    }

    @Override
    public boolean getUseCaches()
    {
        return mWrappedConnection.getUseCaches();
    }

    @Override
    public void setAllowUserInteraction(boolean newValue)
    {
        mWrappedConnection.setAllowUserInteraction(newValue);
    }

    @Override
    public void setDefaultUseCaches(boolean newValue)
    {
        mWrappedConnection.setDefaultUseCaches(newValue);
    }

    @Override
    public void setDoInput(boolean newValue)
    {
        mWrappedConnection.setDoInput(newValue);
    }

    @Override
    public void setDoOutput(boolean newValue)
    {
        mWrappedConnection.setDoOutput(newValue);
    }

    @Override
    public void setIfModifiedSince(long newValue)
    {
        mWrappedConnection.setIfModifiedSince(newValue);
    }

    @Override
    public void setRequestProperty(String field, String newValue)
    {
        mWrappedConnection.setRequestProperty(field, newValue);
    }

    @Override
    public void setUseCaches(boolean newValue)
    {
        mWrappedConnection.setUseCaches(newValue);
    }

    @Override
    public void setConnectTimeout(int timeoutMillis)
    {
        mWrappedConnection.setConnectTimeout(timeoutMillis);
    }

    @Override
    public int getConnectTimeout()
    {
        return mWrappedConnection.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeoutMillis)
    {
        mWrappedConnection.setReadTimeout(timeoutMillis);
    }

    @Override
    public int getReadTimeout()
    {
        return mWrappedConnection.getReadTimeout();
    }

    /**
     * Shows the wrapped connection, so logs name the real URL.
     */
    @Override
    public String toString()
    {
        return mWrappedConnection.toString();
    }

    /**
     * These forwarders keep each bracketed method short; the helper holds the event state for this
     * connection.
     */
    private void postBeforeEventIfNecessary()
    {
        mWrappedConnectionHelper.postBeforeEventIfNecessary();
    }

    private void postCompleteEventIfNecessary()
    {
        mWrappedConnectionHelper.postCompleteEventIfNecessary();
    }

    /**
     * Carries the exception that ended the call into the complete event.
     */
    private void postCompleteEventIfNecessary(Exception exception)
    {
        mWrappedConnectionHelper.postCompleteEventIfNecessary(exception);
    }
}

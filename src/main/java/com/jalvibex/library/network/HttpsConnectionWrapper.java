/*
 * Subclasses HttpsURLConnection so callers can hold it in place of a real HTTPS connection, while
 * each call is forwarded to the wrapped one. Calls that open or read the response (connect,
 * getResponseCode, header and content getters, the streams) first ask the shared
 * WrappedConnectionHelper to post a before event. The read-type calls then post a complete event,
 * passing the exception when the delegate throws and rethrowing it unchanged. Configuration
 * setters and request-state getters are forwarded with no event. Whether an event actually goes
 * out on each call is decided inside the helper.
 */
package com.jalvibex.library.network;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps and passes through all requests to an underlying https connection.
 */
class HttpsConnectionWrapper extends HttpsURLConnection
{
    /**
     * Handed to the helper at construction; as a compile-time false constant it can only be
     * changed by editing it here.
     */
    private static final boolean sIsVerbose = false;

    /**
     * Passed with sIsVerbose to the helper, so the helper's output is tagged with this class's
     * simple name.
     */
    private final static String sLogTag = HttpsConnectionWrapper.class.getSimpleName();

    /**
     * The real connection: the URL, request properties, timeouts and response all live here, not
     * in the superclass.
     */
    private HttpsURLConnection mWrappedConnection;
    /**
     * One helper per wrapper, built over the same connection, so the before and complete events it
     * posts refer to a single request; it also supplies the input and output streams.
     */
    private final WrappedConnectionHelper mWrappedConnectionHelper;

    /**
     * Initializes the object with an underlying connection.
     * @param c - underlying https connection.
     */
    HttpsConnectionWrapper(HttpsURLConnection c)
    {
        // The superclass gets a null URL and its own connection state is never set up, so getURL
        // and the other overridden methods read from the wrapped connection instead.
        super(null);

        mWrappedConnection = c;
        // Built after the field is assigned so the helper receives the non-null connection c.
        mWrappedConnectionHelper = new WrappedConnectionHelper(mWrappedConnection, sIsVerbose, sLogTag);
    }

    // https connection specific

    @Override
    public String getCipherSuite()
    {
        return mWrappedConnection.getCipherSuite();
    }

    @Override
    public Certificate[] getLocalCertificates()
    {
        return mWrappedConnection.getLocalCertificates();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException
    {
        return mWrappedConnection.getServerCertificates();
    }

    @Override
    public void disconnect()
    {
        // No event is posted here; completion is reported only by the response-reading methods
        // below.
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
        // Only a before event: connect returns nothing to report, so the complete event is left to
        // the first response read such as getResponseCode or getInputStream.
        postBeforeEventIfNecessary();

        mWrappedConnection.connect();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException
    {
        return mWrappedConnection.getPeerPrincipal();
    }

    @Override
    public Principal getLocalPrincipal()
    {
        return mWrappedConnection.getLocalPrincipal();
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier v)
    {
        mWrappedConnection.setHostnameVerifier(v);
    }

    @Override
    public HostnameVerifier getHostnameVerifier()
    {
        return mWrappedConnection.getHostnameVerifier();
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory sf)
    {
        mWrappedConnection.setSSLSocketFactory(sf);
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory()
    {
        return mWrappedConnection.getSSLSocketFactory();
    }

    // http url connection specific

    @Override
    public InputStream getErrorStream()
    {
        // Same bracket as the other response readers: before event, delegate call, then exactly
        // one complete event, carrying the exception if the call failed.
        postBeforeEventIfNecessary();
        InputStream returnValue;
        try
        {
            returnValue = mWrappedConnection.getErrorStream();
        }
        catch (Exception e)
        {
            postCompleteEventIfNecessary(e);
            // Rethrowing a caught Exception compiles without a throws clause because the try block
            // can only throw unchecked exceptions, so the caller sees the original exception type.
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

    @Override
    public int getResponseCode() throws IOException
    {
        // getResponseCode connects if needed and waits for the status line, so a network failure
        // surfaces here as an IOException that is reported in the complete event and then
        // rethrown.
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

    @Override
    public void setRequestMethod(String method) throws ProtocolException
    {
        // As with any HttpURLConnection, this has to happen before the wrapped connection
        // connects; any ProtocolException comes straight from the delegate.
        mWrappedConnection.setRequestMethod(method);
    }

    // url connection specific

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

    @Override
    public long getHeaderFieldDate(String field, long defaultValue)
    {
        postBeforeEventIfNecessary();
        long returnValue;
        try
        {
            // Date parsing and the fallback to defaultValue happen in the delegate; the wrapper
            // only brackets the call with events.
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

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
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

    // connection specific

    @Override
    public boolean getAllowUserInteraction()
    {
        return mWrappedConnection.getAllowUserInteraction();
    }

    @Override
    public Object getContent() throws IOException
    {
        postBeforeEventIfNecessary();
        Object returnValue;
        try
        {
            // getContent reads the body through the wrapped connection's own content handlers, not
            // through the helper's input stream.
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

    @SuppressWarnings("rawtypes")
    @Override
    public Object getContent(Class[] types) throws IOException
    {
        postBeforeEventIfNecessary();
        Object returnValue;
        try
        {
            // The types array is passed unchanged; choosing a matching content type is left to the
            // delegate.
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

    @Override
    public long getDate()
    {
        // Although getDate, getExpiration and getLastModified also read response headers, they are
        // forwarded with no before or complete event.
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

    @Override
    public String getHeaderField(int pos)
    {
        postBeforeEventIfNecessary();
        String returnValue;
        try
        {
            // Out-of-range positions are handled by the delegate, which decides what to return;
            // the event bracket is posted either way.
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
            // The delegate's map is returned as it is, so its mutability and key casing follow the
            // wrapped connection.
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

    @Override
    public Map<String, List<String>> getRequestProperties()
    {
        // Request properties describe the outgoing request, so they are read without any event.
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

    @Override
    public InputStream getInputStream() throws IOException
    {
        postBeforeEventIfNecessary();
        InputStream returnValue;
        try
        {
            // The stream is obtained through the helper rather than directly from the wrapped
            // connection; the complete event is posted once the stream is returned, before any of
            // its bytes are read.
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

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        postBeforeEventIfNecessary();
        // Only a before event: the request body has yet to be written, and an IOException from the
        // helper propagates with no complete event from this method.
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
        // Must be delegated, because the superclass holds the null URL it was constructed with.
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

    @Override
    public String toString()
    {
        // Delegated so that logs and debuggers show the wrapped connection's description rather
        // than one built from the null-URL superclass.
        return mWrappedConnection.toString();
    }

    // private methods

    private void postBeforeEventIfNecessary()
    {
        // These three only forward to the helper; the check behind the IfNecessary suffix lives
        // there.
        mWrappedConnectionHelper.postBeforeEventIfNecessary();
    }

    private void postCompleteEventIfNecessary()
    {
        mWrappedConnectionHelper.postCompleteEventIfNecessary();
    }

    private void postCompleteEventIfNecessary(Exception exception)
    {
        mWrappedConnectionHelper.postCompleteEventIfNecessary(exception);
    }
}

/*
 * Builds network monitoring events from OkHttp interceptor chains for both the okhttp3 API and the
 * older com.squareup.okhttp API, with a parallel overload set for each. An interceptor calls
 * postBeforeEvent before proceeding and postCompleteEvent afterward with the same event id.
 * Completion may first emit a Redirect event, then a Complete or Errors event, or an Errors event
 * built from the exception when no response arrived. Each event carries a decoded URL, method,
 * size, status and a custom part holding a header map and BodyInfo; a body is captured as text
 * only when its media type is supported, it is not content-encoded and it fits within
 * NetworkEventsShared.MAX_BODY_LENGTH. Every finished event is handed to
 * NetworkEventsCollector.getInstance().filterAndPostEvent, and response bodies are read from a
 * cloned buffer so the caller can still consume them.
 */
package com.jalvibex.library.network;

import android.net.Uri;

import com.jalvibex.library.network.data.BodyInfo;
import com.jalvibex.library.network.data.ContentType;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.NoBodyReason;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.StringUtils;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Its only fields are the log tag and the reflection helper cache, so the overload that runs
 * depends only on which OkHttp API the argument types come from.
 */
class OkHttpEventsCollector {

    private static final String sLogTag = OkHttpEventsCollector.class.getSimpleName();

    /**
     * Old-API completion. A null response means chain.proceed threw, so the event is rebuilt from
     * the exception and the chain's request. Otherwise any redirect event is posted first, so it
     * comes before the final event that shares its id.
     */
    void postCompleteEvent(com.squareup.okhttp.Interceptor.Chain chain, com.squareup.okhttp.Response response, String eventId, Exception exception) {
        NetworkEvent event = null;
        if (response == null) {
            event = formEventByException(chain, eventId, exception);
        }
        else {
            postRedirectEventIfNecessary(response, eventId);

            // Non-2xx responses still arrive as responses, so they are typed Errors and carry the
            // status message as error text; only a thrown exception takes the other branch.
            NetworkEventType eventType = response.isSuccessful() ? NetworkEventType.Complete : NetworkEventType.Errors;
            event = new NetworkEvent(eventId, eventType.toString());
            // The old API's contentLength can throw IOException, so the silent helper is used and
            // falls back to 0.
            event.setSize(getBodySizeSilent(response));
            event.url = getUrl(response.request());
            // Holds the header map and the body text. The body is peeked through a cloned buffer,
            // so the response returned to the caller keeps its full body.
            event.custom = getAfterCustom(response);
            event.status = response.code();

            // A response counts as cached only when no network round trip happened; a conditional
            // hit that has both a cache and a network response is not flagged.
            boolean isFromCache = response.networkResponse() == null && response.cacheResponse() != null;
            // Set only when true, so the field keeps its default in every other case.
            if (isFromCache)
                event.is_from_cache = isFromCache;
            if (!response.isSuccessful())
                event.error = response.message();
            if (response.request() != null)
                event.method = response.request().method();
        }

        NetworkEventsCollector.getInstance().filterAndPostEvent(event);
    }

    void postCompleteEvent(Interceptor.Chain chain, okhttp3.Response response, String eventId, Exception exception) {
        NetworkEvent event = null;
        if (response == null) {
            event = formEventByException(chain, eventId, exception);
        }
        else {
            postRedirectEventIfNecessary(response, eventId);

            NetworkEventType eventType = response.isSuccessful() ? NetworkEventType.Complete : NetworkEventType.Errors;
            event = new NetworkEvent(eventId, eventType.toString());
            // okhttp3's ResponseBody.contentLength declares no IOException, so it is read
            // directly; an unknown length of -1 passes through unchanged.
            event.setSize(response.body() == null ? 0 : response.body().contentLength());
            event.url = getUrl(response.request());
            event.custom = getAfterCustom(response);
            event.status = response.code();

            boolean isFromCache = response.networkResponse() == null && response.cacheResponse() != null;
            if (isFromCache)
                event.is_from_cache = isFromCache;
            if (!response.isSuccessful())
                event.error = response.message();
            if (response.request() != null)
                event.method = response.request().method();
        }

        NetworkEventsCollector.getInstance().filterAndPostEvent(event);
    }

    /**
     * Posts the Before event for the old API. The size is the declared request body length, and
     * the custom part copies the request body text by writing the body once into memory.
     */
    void postBeforeEvent(com.squareup.okhttp.Interceptor.Chain chain, String eventId) {
        NetworkEvent event = new NetworkEvent(eventId, NetworkEventType.Before.toString());
        event.url = getUrl(chain.request());
        event.setSize(chain.request().body() == null ? 0 : getBodySizeSilent(chain.request()));
        event.custom = getBeforeCustom(chain);
        event.method = chain.request().method();
        NetworkEventsCollector.getInstance().filterAndPostEvent(event);
    }

    /**
     * Same steps as the old-API overload. The event id given here must be reused for the matching
     * completion so the events can be paired.
     */
    void postBeforeEvent(Interceptor.Chain chain, String eventId) {
        NetworkEvent event = new NetworkEvent(eventId, NetworkEventType.Before.toString());
        event.url = getUrl(chain.request());
        event.setSize(chain.request().body() == null ? 0 : getBodySizeSilent(chain.request()));
        event.custom = getBeforeCustom(chain);
        event.method = chain.request().method();
        NetworkEventsCollector.getInstance().filterAndPostEvent(event);
    }

    /**
     * Returns the URL with percent-escapes decoded, for example %20 becomes a space, or null when
     * the request or its URL is missing.
     */
    private static String getUrl(Request request) {
        return (request == null || request.url() == null) ? null : Uri.decode(request.url().toString());
    }

    private static String getUrl(okhttp3.Request request) {
        return (request == null || request.url() == null) ? null : Uri.decode(request.url().toString());
    }

    private static NetworkEvent formEventByException(com.squareup.okhttp.Interceptor.Chain chain, String eventId, Exception exception) {
        NetworkEvent event = formEventByException(eventId, exception);
        event.url = getUrl(chain.request());
        event.method = chain.request().method();
        return event;
    }

    private static NetworkEvent formEventByException(Interceptor.Chain chain, String eventId, Exception exception) {
        NetworkEvent event = formEventByException(eventId, exception);
        event.url = getUrl(chain.request());
        event.method = chain.request().method();
        return event;
    }

    /**
     * Shared core of the exception overloads: an Errors event with no status or size, whose custom
     * part holds only the exception text.
     */
    private static NetworkEvent formEventByException(String eventId, Exception exception) {
        NetworkEvent result = new NetworkEvent(eventId, NetworkEventType.Errors.toString());

        result.custom = new NetworkEventGeneralCustom();
        result.custom.error = IoUtils.fromExceptionToString(exception);

        return result;
    }

    /**
     * A prior response that has a request means the client followed a redirect. The event reports
     * the final request's URL and method but the prior response's status, e.g. 302. Only the
     * immediately prior hop is checked, so a chain of two redirects still yields one Redirect
     * event.
     */
    private static void postRedirectEventIfNecessary(com.squareup.okhttp.Response response, String eventId) {
        if (response != null && response.priorResponse() != null && response.priorResponse().request() != null) {
            // this is a redirect
            NetworkEvent event = new NetworkEvent(eventId, NetworkEventType.Redirect.toString());

            event.url = getUrl(response.request());
            event.status = response.priorResponse().code();

            if (response.request() != null)
                event.method = response.request().method();

            NetworkEventsCollector.getInstance().filterAndPostEvent(event);
        }
    }

    private static void postRedirectEventIfNecessary(okhttp3.Response response, String eventId) {
        if (response != null && response.priorResponse() != null && response.priorResponse().request() != null) {
            // this is a redirect
            NetworkEvent event = new NetworkEvent(eventId, NetworkEventType.Redirect.toString());

            event.url = getUrl(response.request());
            event.status = response.priorResponse().code();

            if (response.request() != null)
                event.method = response.request().method();

            NetworkEventsCollector.getInstance().filterAndPostEvent(event);
        }
    }

    /**
     * Flattens headers: a name with exactly one value maps to that String, otherwise to the whole
     * List. For example, two Set-Cookie lines map to a two-element list, while one Accept line
     * maps to its string.
     */
    private static Map<String, Object> getHeadersMap(okhttp3.Headers headers) {
        Map<String, Object> headersMap = new HashMap<String, Object>();
        if (headers != null && headers.names() != null) {
            for (String header : headers.names()) {
                List<String> values = headers.values(header);
                headersMap.put(header, (values != null && values.size() == 1) ? values.get(0) : values);
            }
        }
        return headersMap;
    }

    /**
     * Adds the body's content type when the header map lacks that key, because a request can carry
     * its media type only on the body object.
     */
    private static Map<String, Object> getHeadersMap(okhttp3.Request request) {
        Map<String, Object> headersMap = getHeadersMap(request.headers());
        if (!headersMap.containsKey(NetworkEventsShared.CONTENT_TYPE_HEADER_NAME) && request.body() != null) {
            RequestBody body = request.body();
            if (body.contentType() != null)
                headersMap.put(NetworkEventsShared.CONTENT_TYPE_HEADER_NAME, body.contentType().toString());
        }

        return headersMap;
    }

    private static Map<String, Object> getHeadersMap(Request request) {
        Map<String, Object> headersMap = getHeadersMap(request.headers());
        if (!headersMap.containsKey(NetworkEventsShared.CONTENT_TYPE_HEADER_NAME) && request.body() != null) {
            com.squareup.okhttp.RequestBody body = request.body();
            if (body.contentType() != null)
                headersMap.put(NetworkEventsShared.CONTENT_TYPE_HEADER_NAME, body.contentType().toString());
        }

        return headersMap;
    }

    private static Map<String, Object> getHeadersMap(com.squareup.okhttp.Headers headers) {
        Map<String, Object> headersMap = new HashMap<String, Object>();
        if (headers != null && headers.names() != null) {
            for (String header : headers.names()) {
                List<String> values = headers.values(header);
                headersMap.put(header, (values != null && values.size() == 1) ? values.get(0) : values);
            }
        }
        return headersMap;
    }

    private static NetworkEventGeneralCustom getAfterCustom(com.squareup.okhttp.Response response) {
        Map<String, Object> headersMap = getHeadersMap(response.headers());
        NetworkEventGeneralCustom result = new NetworkEventGeneralCustom(headersMap);
        result.setBodyInfo(getBodyInfo(response));
        return result;
    }

    private static NetworkEventGeneralCustom getAfterCustom(okhttp3.Response response) {
        Map<String, Object> headersMap = getHeadersMap(response.headers());
        NetworkEventGeneralCustom result = new NetworkEventGeneralCustom(headersMap);
        result.setBodyInfo(getBodyInfo(response));
        return result;
    }

    /**
     * Checks run in a fixed order and the first match wins: no body or zero length, then a missing
     * or unsupported media type, then a non-identity Content-Encoding, then a declared length over
     * the limit. An unknown length of -1 passes the size check and is bounded later by
     * getBodyString.
     */
    private static BodyInfo getBodyInfo(okhttp3.Response response) {
        BodyInfo bodyInfo = null;

        try {
            if (response.body() == null || response.body().contentLength() == 0) {
                bodyInfo = BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }
            else if (!isSupportedMediaType(response.body().contentType())) {
                bodyInfo = BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }
            else if (isBodyEncoded(response.headers())) {
                bodyInfo = BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
            }
            else if (response.body().contentLength() > NetworkEventsShared.MAX_BODY_LENGTH) {
                bodyInfo = BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }
            else {
                // A media type without a charset parameter leaves this null, and getBodyString
                // then falls back to the platform default.
                Charset responseCharset = response.body().contentType() == null ?
                        null : response.body().contentType().charset();
                bodyInfo = getBodyString(response.body().source(), responseCharset);
            }
        }
        catch (IOException e) {
            // A read failure is logged and reported as CantReadData instead of failing the whole
            // event.
            LogWrapper.logException(sLogTag, "Failed to read response body", e);
            bodyInfo = BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
        }

        return bodyInfo;
    }

    private static BodyInfo getBodyInfo(com.squareup.okhttp.Response response) {
        BodyInfo bodyInfo = null;

        try {

            if (response.body() == null || response.body().contentLength() == 0) {
                bodyInfo = BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }
            else if (!isSupportedMediaType(response.body().contentType())) {
                bodyInfo = BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }
            else if (isBodyEncoded(response.headers())) {
                bodyInfo = BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
            }
            else if (response.body().contentLength() > NetworkEventsShared.MAX_BODY_LENGTH) {
                bodyInfo = BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }
            else {
                Charset responseCharset = response.body().contentType() == null ?
                        null : response.body().contentType().charset();
                bodyInfo = getBodyString(response.body().source(), responseCharset);
            }
        }
        catch (IOException e) {
            LogWrapper.logException(sLogTag, "Failed to read response body", e);
            bodyInfo = BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
        }

        return bodyInfo;
    }

    /**
     * Unlike the response path, the charset is resolved before the encoding and size checks. An
     * unsupported fallback charset therefore returns UnsupportedCharset even for an encoded or
     * oversized body.
     */
    private static BodyInfo getBodyInfo(okhttp3.Request request, String customRequestCharset) {
        BodyInfo reqBodyInfo = null;

        try {
            if (request.body() == null || request.body().contentLength() == 0) {
                reqBodyInfo = BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }
            else if (!isSupportedMediaType(request.body().contentType())) {
                reqBodyInfo = BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }
            else {
                // contentType() is non-null here because isSupportedMediaType rejects null.
                Charset requestBodyCharset = request.body().contentType().charset();
                // Without a charset parameter, the request header value passed in is used. A named
                // but unsupported charset stops capture, and a missing or empty one means the
                // platform default.
                if (requestBodyCharset == null) {
                    if (!StringUtils.isNullOrEmpty(customRequestCharset) && !Charset.isSupported(customRequestCharset)) {
                        LogWrapper.warn(sLogTag, MessageFormat.format("Charset {0} is not supported on Android", customRequestCharset));
                        return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                    }
                    requestBodyCharset = StringUtils.isNullOrEmpty(customRequestCharset) ? Charset.defaultCharset() : Charset.forName(customRequestCharset);
                }

                if (isBodyEncoded(request.headers())) {
                    reqBodyInfo = BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
                }
                else if (request.body().contentLength() > NetworkEventsShared.MAX_BODY_LENGTH) {
                    reqBodyInfo = BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
                }
                else {
                    // The declared length sizes the initial buffer; Math.max clamps the -1 of an
                    // unknown length to 0.
                    ByteArrayOutputStream requestStream = new ByteArrayOutputStream((int)Math.max(request.body().contentLength(), 0));
                    BufferedSink sink = Okio.buffer(Okio.sink(requestStream));
                    try {
                        // The body's bytes are obtained by writing it into memory. The flush moves
                        // the sink's buffered bytes into the byte stream before they are copied.
                        request.body().writeTo(sink);
                        sink.flush();
                        String bodyString = new String(requestStream.toByteArray(), requestBodyCharset);
                        reqBodyInfo = BodyInfo.fromBody(bodyString);
                    }
                    finally {
                        if (requestStream != null)
                            requestStream.close();
                    }
                }
            }
        }
        catch (Exception e) {
            // Catches Exception, not only IOException, so an illegal charset name raised by
            // Charset.isSupported or Charset.forName also ends as CantReadData.
            LogWrapper.logException(sLogTag, "Failed to read response body", e);
            reqBodyInfo = BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
        }

        return reqBodyInfo;
    }

    private static BodyInfo getBodyInfo(Request request, String customRequestCharset) {
        BodyInfo reqBodyInfo = null;

        try {
            if (request.body() == null || request.body().contentLength() == 0) {
                reqBodyInfo = BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }
            else if (!isSupportedMediaType(request.body().contentType())) {
                reqBodyInfo = BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }
            else {
                Charset requestBodyCharset = request.body().contentType().charset();
                if (requestBodyCharset == null) {
                    if (!StringUtils.isNullOrEmpty(customRequestCharset) && !Charset.isSupported(customRequestCharset)) {
                        LogWrapper.warn(sLogTag, MessageFormat.format("Charset {0} is not supported on Android", customRequestCharset));
                        return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                    }
                    requestBodyCharset = StringUtils.isNullOrEmpty(customRequestCharset) ? Charset.defaultCharset() : Charset.forName(customRequestCharset);
                }

                if (isBodyEncoded(request.headers())) {
                    reqBodyInfo = BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
                }
                else if (request.body().contentLength() > NetworkEventsShared.MAX_BODY_LENGTH) {
                    reqBodyInfo = BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
                }
                else {
                    ByteArrayOutputStream requestStream = new ByteArrayOutputStream((int)Math.max(request.body().contentLength(), 0));
                    BufferedSink sink = Okio.buffer(Okio.sink(requestStream));
                    try {
                        request.body().writeTo(sink);
                        sink.flush();
                        String bodyString = new String(requestStream.toByteArray(), requestBodyCharset);
                        reqBodyInfo = BodyInfo.fromBody(bodyString);
                    }
                    finally {
                        if (requestStream != null)
                            requestStream.close();
                    }
                }
            }
        }
        catch (Exception e) {
            LogWrapper.logException(sLogTag, "Failed to read response body", e);
            reqBodyInfo = BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
        }

        return reqBodyInfo;
    }

    /**
     * Caches one NetworkReflectionHelper per package name; every access goes through
     * getReflectionHelper, which locks on this map.
     */
    private static final HashMap<String, NetworkReflectionHelper> sPackageToReflectionHelperMap = new HashMap<String, NetworkReflectionHelper>();

    /**
     * Returns the cached helper for a package or creates and stores one. Holding the map's lock
     * makes the lookup and the insert one step, so concurrent callers share a single instance.
     */
    private static NetworkReflectionHelper getReflectionHelper(String androidBodySourcePackageName) {
        synchronized (sPackageToReflectionHelperMap) {
            NetworkReflectionHelper helper = sPackageToReflectionHelperMap.get(androidBodySourcePackageName);
            if (helper == null) {
                helper = new NetworkReflectionHelper(androidBodySourcePackageName);
                sPackageToReflectionHelperMap.put(androidBodySourcePackageName, helper);
            }
            return helper;
        }
    }

    /**
     * request(MAX + 1) buffers at most one byte past the limit without consuming anything, so more
     * than MAX buffered bytes means the body is too large. Example: with a limit of 100, a
     * 150-byte body buffers 101 bytes and is rejected, while a 60-byte body reaches end of stream,
     * buffers 60 and is read.
     */
    private static BodyInfo getBodyString(BufferedSource source, Charset responseCharset) throws IOException {
        source.request(NetworkEventsShared.MAX_BODY_LENGTH + 1);
        Buffer buffer = source.buffer();
        if (buffer.size() > NetworkEventsShared.MAX_BODY_LENGTH)
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        else {
            responseCharset = responseCharset == null ? Charset.defaultCharset() : responseCharset;
            // Reading from a clone leaves the source's buffer untouched, so the application still
            // receives every byte.
            return BodyInfo.fromBody(buffer.clone().readString(responseCharset));
        }
    }

    /**
     * Reflection variant for a body source whose OkHttp classes are found per package through
     * NetworkReflectionHelper. It unwraps the buffered source and its buffer, then caps reading at
     * MAX + 1 bytes as the typed overload does.
     */
    public static BodyInfo getBodyString(Object androidBodySource, Charset responseCharset) throws Exception {
        Class<?> sourceClass = androidBodySource.getClass();
        NetworkReflectionHelper helper = getReflectionHelper(sourceClass.getPackage().getName());
        Object realBufferedSrc = helper.getBufferedSourceField().get(androidBodySource);
        Object bufferObject = helper.getSourceBufferMethod().invoke(realBufferedSrc);

        Method sourceRequestMethod = helper.getSourceRequestMethod();
        // When the helper finds a request method, the typed overload's non-throwing peek is used.
        // Otherwise require is used, which throws when fewer bytes are available.
        if (sourceRequestMethod != null) {
            sourceRequestMethod.invoke(realBufferedSrc, NetworkEventsShared.MAX_BODY_LENGTH + 1);
            Long bufferSize = (Long) helper.getBufferSizeMethod().invoke(bufferObject);
            if (bufferSize > NetworkEventsShared.MAX_BODY_LENGTH)
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);

            Object clonedBuffer = helper.getBufferCloneMethod().invoke(bufferObject);
            return BodyInfo.fromBody((String) helper.getBufferReadStringMethod().invoke(clonedBuffer, responseCharset));
        }
        else {
            Method sourceRequireMethod = helper.getSourceRequireMethod();
            try {
                sourceRequireMethod.invoke(realBufferedSrc, NetworkEventsShared.MAX_BODY_LENGTH + 1);
            } catch (InvocationTargetException e) {
                // do nothing if EOFException is reported as request is smaller than max body length
                boolean isEOFEx = e.getCause() instanceof EOFException;
                if (!isEOFEx)
                    throw e;
            }

            // Reads exactly the buffered byte count from a clone, leaving the original buffer for
            // the application, and decodes the bytes with the given charset.
            long bufferSize = (Long) helper.getOkBufferSizeMethod().invoke(bufferObject);
            if (bufferSize > NetworkEventsShared.MAX_BODY_LENGTH)
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);

            Object clonedBuffer = helper.getOkBufferCloneMethod().invoke(bufferObject);
            byte[] bytes = (byte[]) helper.getOkBufferReadBytesMethod().invoke(clonedBuffer, bufferSize);
            return BodyInfo.fromBody(new String(bytes, responseCharset));
        }
    }

    /**
     * Matches on the simple class name RealBufferedSource$1, an anonymous class nested in
     * RealBufferedSource; null is never a match.
     */
    public static boolean isAndroidBodySource(Object candidate) {
        return candidate == null ? false : "RealBufferedSource$1".equals(
                StringUtils.getSimpleClassName(candidate.getClass().getName()));
    }

    /**
     * Any Content-Encoding other than identity, compared case-insensitively, e.g. gzip, means the
     * bytes are not plain text.
     */
    private static boolean isBodyEncoded(okhttp3.Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }

    private static boolean isBodyEncoded(com.squareup.okhttp.Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }

    /**
     * A missing media type counts as unsupported; otherwise its type and subtype are checked by
     * NetworkEventsShared.
     */
    private static boolean isSupportedMediaType(MediaType mediaType) {
        return mediaType != null && NetworkEventsShared.isSupportedMediaType(new ContentType(mediaType.type(), mediaType.subtype()));
    }

    private static boolean isSupportedMediaType(okhttp3.MediaType mediaType) {
        return mediaType != null && NetworkEventsShared.isSupportedMediaType(new ContentType(mediaType.type(), mediaType.subtype()));
    }

    /**
     * Builds the Before event's custom part from the request header map and the body text. The
     * request's CHARSET_HEADER_NAME header is the fallback when the content type names no charset.
     */
    private static NetworkEventGeneralCustom getBeforeCustom(com.squareup.okhttp.Interceptor.Chain chain) {
        Map<String, Object> headersMap = getHeadersMap(chain.request());
        NetworkEventGeneralCustom result = new NetworkEventGeneralCustom(headersMap);
        com.squareup.okhttp.Headers requestHeaders = chain.request().headers();
        result.setBodyInfo(getBodyInfo(chain.request(),
                requestHeaders.get(NetworkEventsShared.CHARSET_HEADER_NAME)));
        return result;
    }

    private static NetworkEventGeneralCustom getBeforeCustom(Interceptor.Chain chain) {
        Map<String, Object> headersMap = getHeadersMap(chain.request());
        NetworkEventGeneralCustom result = new NetworkEventGeneralCustom(headersMap);
        okhttp3.Headers requestHeaders = chain.request().headers();
        result.setBodyInfo(getBodyInfo(chain.request(),
                requestHeaders.get(NetworkEventsShared.CHARSET_HEADER_NAME)));
        return result;
    }

    /**
     * Returns the declared length, or 0 when there is no body or the length can't be read; an
     * unknown length of -1 passes through.
     */
    private static long getBodySizeSilent(com.squareup.okhttp.Response response) {
        long result = 0;
        if (response.body() != null) {
            try {
                result = response.body().contentLength();
            }
            catch (IOException ignored) { }
        }
        return result;
    }

    private static long getBodySizeSilent(okhttp3.Request request) {
        long result = 0;
        if (request.body() != null) {
            try {
                result = request.body().contentLength();
            }
            catch (IOException ignored) { }
        }
        return result;
    }

    private static long getBodySizeSilent(Request request) {
        long result = 0;
        if (request.body() != null) {
            try {
                result = request.body().contentLength();
            }
            catch (IOException ignored) { }
        }
        return result;
    }
}

/*
 * Turns HttpURLConnection activity into NetworkEvent records and hands each one to
 * NetworkEventsCollector. postBeforeEvent posts a Before event and keeps a copy of it, plus the
 * request headers, keyed by event id. postCompleteEvent posts a Complete or Errors event, then
 * reposts the stored Before event as a supplement carrying the request body.
 * postInputStreamClosedEvent later reposts the stored Complete event with the response body taken
 * from the captured input buffer. The three maps are shared by all callers, each locked on itself,
 * and entries older than six hours are pruned whenever that map gets a new entry.
 */
package com.jalvibex.library.network;

import android.net.Uri;

import com.jalvibex.library.network.data.BodyInfo;
import com.jalvibex.library.network.data.BufferInfo;
import com.jalvibex.library.network.data.ContentType;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.NoBodyReason;
import com.jalvibex.library.network.data.ObjectWithTimestamp;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;

class HttpUrlConnectionEventsCollector {
    private static final String sLogTag = HttpUrlConnectionEventsCollector.class.getSimpleName();

    /**
     * Entries stamped earlier than now minus this period are dropped on the next insert into the
     * same map, so ids that never see their follow-up call do not pile up.
     */
    private static final long KEEP_EVENT_INFOS_PERIOD_MS = TimeUnit.HOURS.toMillis(6);

    /**
     * Request headers snapshotted at Before time; getRequestBody reads them for Content-Type and
     * charset, and always removes the entry.
     */
    private final HashMap<String, ObjectWithTimestamp<Map<String, Object>>> mEventIdToRequestHeaderInfoMap = new HashMap<>();

    /**
     * Copies of posted Before events waiting for their request-body supplement;
     * postBeforeEventSupplement consumes them.
     */
    private final HashMap<String, ObjectWithTimestamp<NetworkEvent>>        mEventIdToBeforeEventMap = new HashMap<>();
    /**
     * Copies of posted Complete events waiting for their response-body supplement; only the
     * normal-response branch stores here, so an Errors event never gets a stream-close supplement.
     */
    private final HashMap<String, ObjectWithTimestamp<NetworkEvent>>        mEventIdToCompleteEventMap = new HashMap<>();

    void postCompleteEvent(HttpURLConnection connection, BufferInfo outputStreamInfo, Exception exception, String eventId) {
        // A failing getResponseCode yields 0 instead of throwing, and that status goes into the
        // event as is.
        int responseCode = getResponseCodeSilently(connection);
        NetworkEvent networkEvent;

        if (NetworkEventsShared.isResponseNormal(responseCode) && exception == null) {
            // Create Complete type of event
            networkEvent = new NetworkEvent(eventId, NetworkEventType.Complete.toString());
            networkEvent.url = getUrl( connection );
            // Size starts as the declared Content-Length, which HttpURLConnection reports as -1
            // when unknown, and is replaced by the captured body length when a body string exists.
            networkEvent.setSize( connection.getContentLength() );
            networkEvent.status = responseCode;
            networkEvent.method = connection.getRequestMethod();
            networkEvent.custom = getCompleteCustom( connection );

            if (networkEvent.custom.body != null) {
                networkEvent.setSize( networkEvent.custom.body.length() );
            }

            // A separate NetworkEvent built from this one is stored, so the later supplement is a
            // different object from the one posted here.
            putEventToMap( mEventIdToCompleteEventMap, new NetworkEvent(networkEvent), eventId );

            NetworkEventsCollector.getInstance().filterAndPostEvent(networkEvent);
        } else {
            // Create Errors type of event
            networkEvent = new NetworkEvent(eventId, NetworkEventType.Errors.toString());
            networkEvent.url = getUrl( connection );
            networkEvent.status = responseCode;
            networkEvent.method = connection.getRequestMethod();
            networkEvent.custom = getErrorCustom( connection, exception );
            networkEvent.setSize(networkEvent.custom.body == null
                    ? 0
                    : networkEvent.custom.body.length());
            // The event-level error holds the HTTP reason phrase, while custom.error holds
            // exception text or the error-stream body.
            networkEvent.error = getResponseMessageSilently( connection );

            NetworkEventsCollector.getInstance().filterAndPostEvent(networkEvent);
        }

        // Runs after both branches, so the request-body supplement is posted whether the response
        // succeeded or failed.
        postBeforeEventSupplement( connection, outputStreamInfo, eventId );
    }

    void postBeforeEvent(HttpURLConnection connection, String eventId) {
        NetworkEvent networkEvent = new NetworkEvent( eventId, NetworkEventType.Before.toString() );
        networkEvent.url = getUrl( connection );
        networkEvent.method = connection.getRequestMethod();
        NetworkEventGeneralCustom custom = getBeforeCustom( connection );
        networkEvent.setSize( custom.body == null
                ? 0
                : custom.body.length());
        networkEvent.custom = custom;

        // Headers are snapshotted now because getRequestBody, run when the request completes,
        // takes the request Content-Type and charset from this snapshot.
        saveRequestHeaders( eventId, custom );

        putEventToMap( mEventIdToBeforeEventMap, new NetworkEvent(networkEvent), eventId );

        NetworkEventsCollector.getInstance().filterAndPostEvent(networkEvent);
    }

    void postInputStreamClosedEvent(HttpURLConnection connection, BufferInfo inputStreamInfo, String eventId) {
        // The body is built before the lookup, so the work is done even when no Complete event is
        // stored; removing the entry turns a second close for the same id into a warning only.
        BodyInfo clientBodyInfo = getResponseBody( connection, inputStreamInfo );

        ObjectWithTimestamp<NetworkEvent> completeEvent = getEventAndRemoveFromMap( mEventIdToCompleteEventMap, eventId );

        if (completeEvent == null) {
            LogWrapper.warn( sLogTag, "mEventIdToCompleteEventMap does not contain eventId in postInputStreamClosedEvent() method" );
            return;
        }

        completeEvent.Object.isSupplement = true;

        if (completeEvent.Object.custom == null) {
            completeEvent.Object.custom = new NetworkEventGeneralCustom();
        }

        completeEvent.Object.custom.setBodyInfo( clientBodyInfo );

        NetworkEventsCollector.getInstance().filterAndPostEvent( completeEvent.Object );
    }

    private static String getUrl(HttpURLConnection connection) {
        // Percent-escapes in the URL are decoded for display; a connection without a URL gives
        // null.
        return connection.getURL() == null ? null : Uri.decode( connection.getURL().toString() );
    }

    private BodyInfo readErrorStream(HttpURLConnection connection) {
        InputStream errorStream = connection.getErrorStream();
        BodyInfo bodyInfo;

        // Error streams of the platform body-source type are read by the OkHttpEventsCollector
        // helper using the Charset header; any other stream goes through readInputStream with the
        // default charset.
        if (OkHttpEventsCollector.isAndroidBodySource(errorStream)) {
            String charset = connection.getHeaderField(NetworkEventsShared.CHARSET_HEADER_NAME);

            if (!StringUtils.isNullOrEmpty(charset)) {
                // Checking support first turns an unknown charset into a reason instead of an
                // exception from Charset.forName.
                if (!Charset.isSupported(charset)) {
                    bodyInfo = BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                } else {
                    bodyInfo = null;
                }
            } else {
                bodyInfo = null;
            }

            if (bodyInfo == null) {
                // A missing or empty Charset header falls back to the platform default charset.
                Charset charsetToUse = StringUtils.isNullOrEmpty(charset)
                        ? Charset.defaultCharset()
                        : Charset.forName(charset);
                try {
                    bodyInfo = OkHttpEventsCollector.getBodyString(errorStream, charsetToUse);
                } catch (Exception e) {
                    // Any read failure yields null, and getErrorCustom then leaves custom.error
                    // unset.
                    bodyInfo = null;
                }
            }
        } else {
            bodyInfo = readInputStream(errorStream, Charset.defaultCharset());
        }

        return bodyInfo;
    }

    private BodyInfo readInputStream(InputStream inputStream, Charset charset) {
        BodyInfo bodyInfo = null;

        // Only streams that support mark are read, so the content can be rewound for whoever reads
        // it next; otherwise the result is null.
        if (inputStream != null && inputStream.markSupported()) {
            inputStream.mark( NetworkEventsShared.MAX_BODY_LENGTH );

            InputStreamReader inputStreamReader = new InputStreamReader( inputStream, charset );
            // Each read has its own buffer, as connections on other threads read at the same time.
            char[] buffer = new char[8 * 1024];

            StringBuilder bodyBuilder = new StringBuilder();

            int currentCharactersCount = 0;
            // Read at most about half of MAX_BODY_LENGTH characters.
            int maxCharactersCount = NetworkEventsShared.MAX_BODY_LENGTH / 2 - 1;

            try {
                int currentReadCount;

                // The loop ends at the cap, at end of stream (read returns -1), or on a
                // zero-length read.
                while (currentCharactersCount < maxCharactersCount  &&
                        (currentReadCount = inputStreamReader.read( buffer,
                                0,
                                Math.min(buffer.length, maxCharactersCount - currentCharactersCount) )) > 0) {
                    bodyBuilder.append( buffer, 0, currentReadCount );
                    currentCharactersCount += currentReadCount;
                }
            } catch (IOException ex) {
                LogWrapper.logException( sLogTag, "Failed to read error stream for connection", ex );
                // Text read before the failure is kept and a marker line is appended, so the
                // recorded body shows it is truncated.
                if (bodyBuilder.length() > 0) {
                    bodyBuilder.append(StringUtils.getLineSeparator());
                }
                bodyBuilder.append("Jalvibex: Failed to read last part of the error stream.");
            }

            if (inputStream != null) {
                try {
                    // Rewinds to the mark so the next reader starts from the first byte; if the
                    // reader consumed more bytes than the mark limit, reset can fail and is only
                    // logged.
                    inputStream.reset();
                } catch (IOException ex) {
                    LogWrapper.logException( sLogTag, "Failed to reset connection error stream", ex );
                }
            }

            bodyInfo = BodyInfo.fromBody( bodyBuilder.toString() );
        }

        return bodyInfo;
    }

    private void postBeforeEventSupplement(HttpURLConnection connection, BufferInfo outputStreamInfo, String eventId) {
        // getRequestBody removes the saved headers in its finally block, so they are cleared even
        // when no Before event is found below.
        BodyInfo bodyInfo = getRequestBody( eventId, connection, outputStreamInfo );

        ObjectWithTimestamp<NetworkEvent> beforeEvent = getEventAndRemoveFromMap( mEventIdToBeforeEventMap, eventId );

        if (beforeEvent == null) {
            LogWrapper.warn( sLogTag, "mEventIdToBeforeEventMap does not contain eventId in postBeforeEventSupplement() method" );
            return;
        }

        beforeEvent.Object.isSupplement = true;

        if (beforeEvent.Object.custom == null) {
            beforeEvent.Object.custom = new NetworkEventGeneralCustom();
        }

        beforeEvent.Object.custom.setBodyInfo( bodyInfo );

        NetworkEventsCollector.getInstance().filterAndPostEvent( beforeEvent.Object );
    }

    private ObjectWithTimestamp<NetworkEvent> getEventAndRemoveFromMap(HashMap<String, ObjectWithTimestamp<NetworkEvent>> eventIdToEventMap,
                                                                       String eventId) {
        // Get and remove happen under one lock so two threads cannot both receive the same stored
        // event.
        synchronized (eventIdToEventMap) {
            ObjectWithTimestamp<NetworkEvent> event = eventIdToEventMap.get( eventId );

            eventIdToEventMap.remove( eventId );

            return event;
        }
    }

    private void putEventToMap(HashMap<String, ObjectWithTimestamp<NetworkEvent>> eventIdToEventMap,
                               NetworkEvent networkEvent,
                               String eventId) {
        synchronized (eventIdToEventMap) {
            eventIdToEventMap.put( eventId, new ObjectWithTimestamp<>( System.currentTimeMillis(), networkEvent ) );

            // Pruning runs inside the same lock and walks the whole map on every insert.
            removeOldValuesFromMap(eventIdToEventMap, KEEP_EVENT_INFOS_PERIOD_MS);
        }
    }

    private void saveRequestHeaders(final String eventId, final NetworkEventGeneralCustom custom) {
        synchronized (mEventIdToRequestHeaderInfoMap) {
            // Keeps a reference to the headers map built for the Before event, not a separate
            // copy.
            ObjectWithTimestamp<Map<String, Object>> requestHeaderInfo = new ObjectWithTimestamp<>(System.currentTimeMillis(), custom.headers);
            mEventIdToRequestHeaderInfoMap.put( eventId, requestHeaderInfo );

            removeOldValuesFromMap( mEventIdToRequestHeaderInfoMap, KEEP_EVENT_INFOS_PERIOD_MS );
        }
    }

    /**
     * Callers hold the map's lock. Example: with the six-hour period, an entry stamped seven hours
     * ago has Timestamp below now minus six hours and is removed, while one stamped five hours ago
     * stays.
     */
    private void removeOldValuesFromMap(Map<String, ? extends ObjectWithTimestamp<? extends Object>> eventIdToObjectMap, long keepPeriodMs) {
        long currentTime = System.currentTimeMillis();

        Iterator<? extends ObjectWithTimestamp<? extends Object>> iterator = eventIdToObjectMap.values().iterator();

        while (iterator.hasNext()) {
            if (iterator.next().Timestamp < currentTime - keepPeriodMs) {
                iterator.remove();
            }
        }
    }

    private NetworkEventGeneralCustom getErrorCustom(HttpURLConnection connection, Exception exception) {
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom( getHeadersMap(connection, NetworkEventType.Complete));
        // Exception text takes precedence; the error stream is read only when the request failed
        // by status code.
        if (exception != null) {
            custom.error = IoUtils.fromExceptionToString(exception);
        } else {
            BodyInfo bodyInfo = readErrorStream(connection);

            if (bodyInfo != null && bodyInfo.Body != null) {
                custom.error = bodyInfo.Body;
            }
        }

        // Error logging happen in getResponseBody in case of an error
        BodyInfo responseBodyInfo = getResponseBody(connection, null);

        // Body info is not set when the response has no content type
        if (responseBodyInfo.NoBodyReason != NoBodyReason.NoContentType) {
            custom.setBodyInfo(responseBodyInfo);
        }

        return custom;
    }

    private BodyInfo getRequestBody(String eventId,
                                    HttpURLConnection connection, BufferInfo outputStreamInfo) {
        try {
            // Checks run in order and the first match decides the reason: no output or no buffer
            // gives None, an overflowed buffer gives SizeTooLarge, and an empty buffer gives None.
            if (!connection.getDoOutput() || outputStreamInfo == null) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }

            if (outputStreamInfo.IsExceeded) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }

            if (outputStreamInfo.Buffer == null || outputStreamInfo.Buffer.length == 0) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }

            Map<String, Object> headerInfo;

            synchronized (mEventIdToRequestHeaderInfoMap) {
                // A missing snapshot means postBeforeEvent did not run for this id, or its entry
                // was pruned or already consumed.
                if (!mEventIdToRequestHeaderInfoMap.containsKey(eventId)) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
                }

                // Only the reference is taken under the lock; the lookups below run outside it.
                headerInfo = mEventIdToRequestHeaderInfoMap.get(eventId).Object;
            }

            String contentTypeString = (String)headerInfo.get( NetworkEventsShared.CONTENT_TYPE_HEADER_NAME );

            if (contentTypeString == null) {
                // Without a request Content-Type, the type is guessed from the first bytes of the
                // connection's input stream; a failure or unknown type leaves null.
                contentTypeString = guessContentTypeFromStreamSilently(connection);
            }

            if (contentTypeString == null) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.NoContentType);
            }

            MediaType contentType = NetworkEventsShared.parseMediaTypeSilently( contentTypeString );

            // An unparseable type and an unsupported one both give UnsupportedContentType.
            if (contentType == null || !NetworkEventsShared.isSupportedMediaType(new ContentType(contentType.type(), contentType.subtype()))) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }

            String charset = (String)headerInfo.get( NetworkEventsShared.CHARSET_HEADER_NAME );

            if (!StringUtils.isNullOrEmpty(charset)) {
                if (!Charset.isSupported(charset)) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                }
            }

            // The charset passed on may be null or empty when the snapshot had no Charset header.
            return BodyInfo.fromBody( StringUtils.convertToString(outputStreamInfo.Buffer, charset) );
        } finally {
            // The finally block runs on every return path, so the snapshot is consumed by the
            // first call for the id.
            synchronized (mEventIdToRequestHeaderInfoMap) {
                mEventIdToRequestHeaderInfoMap.remove(eventId);
            }
        }
    }

    private static int getResponseCodeSilently(HttpURLConnection connection) {
        int responseCode;

        try {
            responseCode = connection.getResponseCode();
        } catch (IOException ex) {
            responseCode = 0;
        }

        return responseCode;
    }

    private static String getResponseMessageSilently(HttpURLConnection connection) {
        String message;

        try {
            message = connection.getResponseMessage();
        } catch (IOException ex) {
            message = null;
        }

        return message;
    }

    private static NetworkEventGeneralCustom getBeforeCustom(HttpURLConnection connection) {
        return new NetworkEventGeneralCustom( getHeadersMap(connection, NetworkEventType.Before));
    }

    private NetworkEventGeneralCustom getCompleteCustom(HttpURLConnection connection) {
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom( getHeadersMap(connection, NetworkEventType.Complete));
        custom.setBodyInfo(getResponseBody(connection, null));
        return custom;
    }

    private BodyInfo getResponseBody(BufferInfo inputStreamInfo, Charset charset) {
        // This overload decodes the captured input buffer: overflow gives SizeTooLarge, no bytes
        // gives None, otherwise the bytes are decoded with the given charset.
        if (inputStreamInfo.IsExceeded) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        if (inputStreamInfo.Buffer == null || inputStreamInfo.Buffer.length == 0) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.None);
        }

        return BodyInfo.fromBody( new String( inputStreamInfo.Buffer, charset ) );
    }

    private BodyInfo getResponseBody(HttpURLConnection connection, BufferInfo inputStreamInfo) {
        // A declared length of 0 means no body; an unknown length (-1) continues to the
        // content-type checks.
        if (!connection.getDoInput() || connection.getContentLength() == 0) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.None);
        }

        String contentTypeString = connection.getContentType();

        if (contentTypeString == null) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.NoContentType);
        }

        MediaType contentType = NetworkEventsShared.parseMediaTypeSilently( contentTypeString );

        // A null parsed type is passed through as null and decided by isSupportedMediaType.
        if (!NetworkEventsShared.isSupportedMediaType(contentType == null ? null : new ContentType(contentType.type(), contentType.subtype()))) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
        }

        // A declared length above the limit is rejected before any read; an unknown length of -1
        // passes this check.
        if (connection.getContentLength() > NetworkEventsShared.MAX_BODY_LENGTH) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        try {
            // A charset parameter in Content-Type wins, for example "application/json;
            // charset=utf-8" gives UTF-8 without looking at the Charset header.
            Charset charset = contentType.charset();

            if (charset == null) {
                String charsetString = connection.getHeaderField(NetworkEventsShared.CHARSET_HEADER_NAME);

                if (!StringUtils.isNullOrEmpty(charsetString)) {
                    if (!Charset.isSupported(charsetString)) {
                        return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                    }
                }

                charset = StringUtils.isNullOrEmpty(charsetString)
                        ? Charset.defaultCharset()
                        : Charset.forName(charsetString);
            }

            if (inputStreamInfo != null) {
                return getResponseBody( inputStreamInfo, charset );
            }

            // With no captured buffer, the body is read from getContent; any exception here,
            // including from the content handler, falls through to CantReadData.
            Object responseContent = connection.getContent();

            if (OkHttpEventsCollector.isAndroidBodySource(responseContent)) {
                return OkHttpEventsCollector.getBodyString( responseContent, charset );
            }

            if (responseContent instanceof InputStream) {
                BodyInfo bodyInfo = readInputStream((InputStream)responseContent, charset);

                if (bodyInfo != null) {
                    return bodyInfo;
                }
            }
        } catch (Exception ex) {
            LogWrapper.logException(sLogTag, "Failed to get json representation of HttpURLConnection content.", ex);
        }

        // Also reached when the content is neither a body source nor a mark-supporting stream.
        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }

    private static Map<String, Object> getHeadersMap(HttpURLConnection connection, NetworkEventType eventType) {
        Map<String, Object> headers = new HashMap<>();
        Map<String, List<String>> headerFields;

        // Before events record the request properties the client set; every other type records the
        // response header fields.
        if (eventType == NetworkEventType.Before) {
            headerFields = connection.getRequestProperties();
        } else {
            headerFields = connection.getHeaderFields();
        }

        if (headerFields != null) {
            for (Map.Entry<String, List<String>> pair : headerFields.entrySet()) {
                String key;

                // HttpURLConnection lists the response status line under a null key, so it gets a
                // readable name here.
                if (pair.getKey() == null && eventType == NetworkEventType.Complete) {
                    key = "Http-Status-Line(null)";
                } else {
                    key = pair.getKey();
                }

                List<String> values = pair.getValue();
                // A one-element list is flattened to its String; empty or multi-value lists stay
                // lists, and a null list stays null.
                boolean isSingleValue = values != null && values.size() == 1;
                Object value = isSingleValue ? pair.getValue().get( 0 ) : pair.getValue();

                headers.put( key, value );
            }
        }

        return headers;
    }

    private static String guessContentTypeFromStreamSilently(HttpURLConnection httpUrlConnection) {
        String contentType;

        try {
            // guessContentTypeFromStream returns null when the stream does not support mark or the
            // leading bytes match no known type; getInputStream throwing, for example on an error
            // status, is logged and gives null.
            contentType = URLConnection.guessContentTypeFromStream(httpUrlConnection.getInputStream());
        } catch (IOException ex) {
            contentType = null;
            LogWrapper.logException( sLogTag, "Failed to get connection input stream", ex );
        }

        return contentType;
    }
}

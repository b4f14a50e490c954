/*
 * Reports one HTTP connection to the network event collector as up to three events, before,
 * complete and input-closed, each posted at most once under one random id. The stream wrappers
 * copy every byte read or written into a capped buffer. The output buffer travels with the
 * complete event and the input buffer with the input-closed event. Post methods are synchronized
 * on the helper so racing callers post only once, while the buffers use their own locks in
 * capture.
 */
package com.jalvibex.library.network;

import com.jalvibex.library.network.data.BufferInfo;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.UUID;

/**
 * Posts the events of one wrapped connection, each once, and keeps the first bytes of its request
 * and response bodies. It is always handed the real connection, never the wrapper.
 */
class WrappedConnectionHelper {
    private final HttpURLConnection mConnection;
    /**
     * One id per helper, so the collector can match the three events of a connection.
     */
    private final String mEventId = UUID.randomUUID().toString();
    private final BufferInfo mOutputBufferInfo = new BufferInfo();
    private final BufferInfo mInputBufferInfo = new BufferInfo();
    /**
     * Flags are set before posting and never reset, so repeated calls do nothing.
     */
    private boolean mIsBeforeEventPosted;
    private boolean mIsCompleteEventPosted;
    private boolean mIsInputClosedEventPosted;

    WrappedConnectionHelper(HttpURLConnection wrapped, boolean isVerbose, String logTag) {
        mConnection = wrapped;
    }

    synchronized void postBeforeEventIfNecessary() {
        if (!mIsBeforeEventPosted) {
            mIsBeforeEventPosted = true;
            NetworkEventsCollector.getInstance().postBeforeEvent(mConnection, mEventId);
        }
    }

    void postCompleteEventIfNecessary() {
        postCompleteEventIfNecessary(null);
    }

    /**
     * If two threads race here, only the first posts, and its exception is the one reported.
     */
    synchronized void postCompleteEventIfNecessary(Exception exception) {
        if (!mIsCompleteEventPosted) {
            mIsCompleteEventPosted = true;
            NetworkEventsCollector.getInstance().postCompleteEvent(mConnection, mOutputBufferInfo, exception, mEventId);
        }
    }

    InputStream getInputStream(HttpURLConnection connection) throws IOException {
        return new FilterInputStream(connection.getInputStream()) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b >= 0) {
                    capture(mInputBufferInfo, new byte[]{(byte) b}, 0, 1);
                }
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int count = super.read(b, off, len);
                // count is -1 at end of stream and 0 when len is 0; neither holds data.
                if (count > 0) {
                    capture(mInputBufferInfo, b, off, count);
                }
                return count;
            }

            @Override
            public void close() throws IOException {
                // The closed event follows a successful close; if close throws, no event is
                // posted.
                super.close();
                postInputStreamClosedEventIfNecessary();
            }
        };
    }

    OutputStream getOutputStream(HttpURLConnection connection) throws IOException {
        return new FilterOutputStream(connection.getOutputStream()) {
            @Override
            public void write(int b) throws IOException {
                out.write(b);
                capture(mOutputBufferInfo, new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Calling out directly skips FilterOutputStream's loop that would route each byte
                // through write(int).
                out.write(b, off, len);
                capture(mOutputBufferInfo, b, off, len);
            }
        };
    }

    private synchronized void postInputStreamClosedEventIfNecessary() {
        if (!mIsInputClosedEventPosted) {
            mIsInputClosedEventPosted = true;
            NetworkEventsCollector.getInstance().postInputStreamClosedEvent(mConnection, mInputBufferInfo, mEventId);
        }
    }

    /**
     * Keeps at most MAX_BODY_LENGTH bytes; past that the buffer is marked as exceeded.
     */
    private static void capture(BufferInfo bufferInfo, byte[] bytes, int offset, int count) {
        synchronized (bufferInfo) {
            if (bufferInfo.IsExceeded) {
                return;
            }
            int size = bufferInfo.Buffer == null ? 0 : bufferInfo.Buffer.length;
            // A write that would cross the limit is dropped whole, not trimmed, and every later
            // write is ignored; the bytes already kept remain.
            if (size + count > NetworkEventsShared.MAX_BODY_LENGTH) {
                bufferInfo.IsExceeded = true;
                return;
            }
            // Each capture copies the whole buffer: with 10 bytes kept and a 5-byte read, a new
            // 15-byte array replaces the old one.
            ByteArrayOutputStream stream = new ByteArrayOutputStream(size + count);
            if (size > 0) {
                stream.write(bufferInfo.Buffer, 0, size);
            }
            stream.write(bytes, offset, count);
            bufferInfo.Buffer = stream.toByteArray();
        }
    }
}

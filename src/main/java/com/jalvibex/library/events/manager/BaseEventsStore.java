/*
 * Common state for event stores that buffer events and write them to files on the environment's
 * storage worker. Subclasses implement file handling and JSON assembly. This base holds the
 * current output stream, an optional upper timestamp bound for filtering events, and a flag that
 * keeps a second write task from being queued until it is set true again. Closing can be tracked
 * through a future that callers wait on.
 */
package com.jalvibex.library.events.manager;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.LogWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Future;

abstract class BaseEventsStore {
    protected volatile String mEventsFilePath;
    protected OutputStream mOutputStream;
    /**
     * Null means no upper bound; otherwise isActual keeps events at or below it, for example a
     * bound of 1000 keeps 1000 and drops 1001.
     */
    protected volatile Long mMaxTimestamp;
    protected final Object mEventsSyncObject = new Object();

    /**
     * Starts true so the first submit queues a task; submitWriteEventsTask sets it false, and no
     * further task is queued until something sets it true again.
     */
    protected volatile boolean mAreEventsCopied = true;

    protected volatile Future mCloseFileFuture;

    /**
     * Four bytes (32 bits / 8), room for one int.
     */
    protected final ByteBuffer mWorkerThreadBuffer = ByteBuffer.allocate(Integer.SIZE / java.lang.Byte.SIZE);

    /**
     * Marks position 0 of the worker buffer so it can later be reset to the start.
     */
    protected BaseEventsStore() {
        ((Buffer) mWorkerThreadBuffer).mark();
    }

    public void setMaxTimestamp(long maxTimestamp) {
        mMaxTimestamp = maxTimestamp;
    }

    protected boolean isActual(Event event) {
        return mMaxTimestamp == null || event.timestamp <= mMaxTimestamp;
    }

    protected void closeFileInternal() {
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (IOException e) {
                LogWrapper.logException(getClass().getSimpleName(), "Couldn't close events file", e);
            }
            // The stream is dropped even if close threw, so a later call does not try to close it
            // again.
            mOutputStream = null;
        }
    }

    protected void waitForCloseFileFuture(String logTag) {
        // Copied to a local so the volatile field cannot change between the null check and get.
        Future closeFileFuture = mCloseFileFuture;
        if (closeFileFuture != null) {
            try {
                closeFileFuture.get();
            } catch (Exception e) {
                // A failed close task is only logged, not rethrown.
                LogWrapper.logException(logTag, "mCloseFileFuture failed", e);
            }
        }
    }

    protected void submitWriteEventsTask() {
        if (mAreEventsCopied) {
            JalvibexEnvironment.getInstance().getStorageWorker().submit(new Runnable() {
                @Override
                public void run() {
                    writeEventsToFiles();
                }
            });
            mAreEventsCopied = false;
        }
    }

    protected abstract void writeEventsToFiles();
    public abstract void setEventsFilePath(String eventsFilePath, long startFragmentTimestamp, boolean isFirstFragment);
    public abstract void closeEventsFile();
    public abstract String getEventsJson(List<String> eventsFilesPaths, long timestampToIgnoreEventsBefore) throws IOException;
    public abstract void writeEventsToFile(List<String> eventFilesPaths, long timestampToIgnoreEventsBefore, String outputFileName) throws IOException;
}

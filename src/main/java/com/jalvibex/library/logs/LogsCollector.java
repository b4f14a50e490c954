/*
 * Runs logcat in long format into a file and forwards its new records through a LogcatFileObserver
 * while the collector is active. resume records the start time and queues startLogcatListening on
 * the storage worker, which creates the file, then starts the observer and the logcat process
 * under mSyncObject. pause cancels a queued start, kills the process and stops the observer.
 */
package com.jalvibex.library.logs;

import android.os.FileObserver;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.events.EventsCollector;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.LogWrapper;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Future;

public class LogsCollector implements EventsCollector {
    private static final String sLogTag = LogsCollector.class.getSimpleName();

    private LogcatFileObserver mLogcatFileObserver;
    private Process mLogcatProcess;
    /**
     * Handed to the observer when it is created; records dated earlier are not delivered.
     */
    private volatile long mStartTimestamp;
    private volatile boolean mIsActive;
    private final Object mSyncObject = new Object();
    /**
     * Non-null while a start is queued or running; it keeps resume from queuing a second one.
     */
    private Future<?> mStartLogcatListeningFuture;

    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        return null;
    }

    @Override
    public void pause() {
        synchronized (mSyncObject) {
            if (mStartLogcatListeningFuture != null) {
                // false lets a start already running finish; it then finds mIsActive false under
                // the lock and starts nothing.
                mStartLogcatListeningFuture.cancel(false);
                mStartLogcatListeningFuture = null;
            }

            mIsActive = false;

            if (mLogcatProcess != null) {
                mLogcatProcess.destroy();
                mLogcatProcess = null;
            }

            if (mLogcatFileObserver != null) {
                mLogcatFileObserver.stopWatching();
            }
        }
    }

    public void finishCurrentBunchProcessing() {
        if (mLogcatFileObserver != null) {
            final Future handleEventFuture = mLogcatFileObserver.getHandleEventFuture();

            if (handleEventFuture != null) {
                try {
                    // Blocks the caller until the observer's most recent onEvent has handed its
                    // events over.
                    handleEventFuture.get();
                } catch (Exception e) {
                    // It's not critical for Jalvibex
                }
            }
        }
    }

    @Override
    public void resume() {
        synchronized (mSyncObject) {
            mIsActive = true;
            mStartTimestamp = System.currentTimeMillis();

            // With a running process or a pending start, only the active flag and timestamp
            // change.
            if (mLogcatProcess == null && mStartLogcatListeningFuture == null) {
                mStartLogcatListeningFuture = JalvibexEnvironment.getInstance().getStorageWorker().submit(
                    new Runnable() {
                        @Override
                        public void run() {
                            startLogcatListening();
                        }
                    }
                );
            }
        }
    }

    private void startLogcatListening() {
        final String logcatFilePath = JalvibexEnvironment.getInstance().getResourceStore().getLogcatFilePath();
        final File logcatFile = new File(logcatFilePath);

        // A failure is only logged; the observer and logcat are still started with this path.
        if (!FileUtils.createNewFileSilently(logcatFile, true)) {
            LogWrapper.warn(sLogTag, "Failed to create logcat file with path [" + logcatFilePath + "]", Scope.Generation);
        }

        synchronized (mSyncObject) {
            try {
                // A pause and a resume while a start waits here queue a second start: only the
                // first of them starts logcat.
                if (mIsActive && mLogcatProcess == null) {
                    // An observer left by a start whose logcat failed stops before it is replaced.
                    if (mLogcatFileObserver != null) {
                        mLogcatFileObserver.stopWatching();
                    }

                    // The observer watches before logcat launches, so its first writes already
                    // raise MODIFY events.
                    mLogcatFileObserver = new LogcatFileObserver(logcatFilePath, FileObserver.MODIFY, mStartTimestamp);
                    mLogcatFileObserver.setRemoveTimestampFromMessage(true);
                    mLogcatFileObserver.startWatching();

                    final char logcatLevel = JalvibexEnvironment.getInstance().getGeneralSettings().getMinLogcatLogLevel().getLogcatSymbol();

                    mLogcatProcess = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "long", "-f", logcatFilePath, "*:" + logcatLevel});
                }
            } catch (Exception e) {
                LogWrapper.logException(sLogTag, "Failed to start Logcat process", e, Scope.Generation);
            }

            // Cleared on failure too, so a later resume can queue a new start.
            mStartLogcatListeningFuture = null;
        }
    }
}

/*
 * Installs a process-wide default uncaught-exception handler. It reports each crash as a
 * timestamped CrashInfo to an optional listener and then, by default, hands it on to the handler
 * that was default before. The constructor installs a handler only if the current default is not
 * already one of these handlers. A second CrashManager created while one is installed therefore
 * keeps mExceptionHandler null and has no handler for onUncaughtException to call. The installed
 * handler is an inner object, so it reads the listener of the CrashManager that created it.
 */
package com.jalvibex.library.crashes;

import com.jalvibex.library.data.CrashInfo;

import java.lang.Thread.UncaughtExceptionHandler;

public class CrashManager {
    private static final boolean sIsVerbose = false;
    private static final String sLogTag = CrashManager.class.getSimpleName();

    private Listener mListener;
    private CustomExceptionHandler mExceptionHandler;

    public CrashManager() {
        UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(currentHandler instanceof CrashManager.CustomExceptionHandler)) {
            mExceptionHandler = new CustomExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(mExceptionHandler);
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void onUncaughtException(Thread thread, Throwable throwable, boolean notifyDefaultHandler) {
        // Lets callers report a throwable through the same path as a real crash, choosing whether
        // the previous handler also sees it.
        mExceptionHandler.uncaughtException(thread, throwable, notifyDefaultHandler);
    }

    private class CustomExceptionHandler implements UncaughtExceptionHandler {
        private UncaughtExceptionHandler defaultHandler;

        public CustomExceptionHandler() {
            // This runs before setDefaultUncaughtExceptionHandler in the outer constructor, so it
            // captures the previous default rather than this handler itself.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Crashes delivered by the runtime are always handed on to the previous handler.
            uncaughtException(t, e, true);
        }

        public void uncaughtException(Thread t, Throwable e, boolean notifyDefaultHandler) {
            if (mListener != null) {
                // The listener is called first, with a timestamp taken at handling time, so the
                // crash is reported before the previous handler runs.
                CrashInfo crashInfo = new CrashInfo(t, e);
                crashInfo.timestamp = System.currentTimeMillis();
                mListener.onException(crashInfo);
            }

            // Passing false records the throwable without handing it on to the previous handler,
            // as does a process that had none.
            if (notifyDefaultHandler && defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            }
        }
    }

    public interface Listener {
        void onException(CrashInfo crashInfo);
    }
}

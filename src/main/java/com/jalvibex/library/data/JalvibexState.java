/*
 * Keeps the timestamps in volatile fields, so any thread reads the latest value without locking.
 */
package com.jalvibex.library.data;

/**
 * Timestamps of app window and dialog changes, read by the frame-skip strategies from the capture
 * thread. A timestamp of 0 means the change never happened.
 */
public class JalvibexState {
    private volatile long mLastAppGoToForegroundTimestamp;
    private volatile long mLastAppWindowFocusedTimestamp;
    private volatile long mLastCloseDialogTimestamp;
    private volatile long mCloseNotOnlyDialogTimestamp;
    /**
     * Starts true, so a first setAppWindowHasFocus(true) records no timestamp; only a false
     * followed by a true does.
     */
    private volatile boolean mAppWindowHasFocus = true;
    private volatile NotOnlyDialogClosedListener mNotOnlyDialogClosedListener;

    public long getLastAppGoToForegroundTimestamp() { return mLastAppGoToForegroundTimestamp; }
    public void setLastAppGoToForegroundTimestamp(long timestamp) { mLastAppGoToForegroundTimestamp = timestamp; }

    public long getLastAppWindowFocusedTimestamp() { return mLastAppWindowFocusedTimestamp; }

    /**
     * The focused timestamp is taken only when focus comes back.
     */
    public void setAppWindowHasFocus(boolean hasFocus) {
        // For example, calls with false and then true stamp the time once; a second true in a row
        // leaves that stamp unchanged.
        if (hasFocus && !mAppWindowHasFocus) {
            mLastAppWindowFocusedTimestamp = System.currentTimeMillis();
        }
        mAppWindowHasFocus = hasFocus;
    }

    public long getLastCloseDialogTimestamp() { return mLastCloseDialogTimestamp; }
    public void updateCloseDialogTimestamp() { mLastCloseDialogTimestamp = System.currentTimeMillis(); }

    public long getCloseNotOnlyDialogTimestamp() { return mCloseNotOnlyDialogTimestamp; }

    public void updateCloseNotOnlyDialogTimestamp() {
        // The timestamp is written before the listener runs, so the listener already sees the new
        // value.
        mCloseNotOnlyDialogTimestamp = System.currentTimeMillis();
        // Read once into a local, so a listener cleared on another thread between the check and
        // the call cannot cause a null dereference.
        NotOnlyDialogClosedListener listener = mNotOnlyDialogClosedListener;
        if (listener != null) {
            listener.onNotOnlyDialogClosed();
        }
    }

    public void setNotOnlyDialogClosedListener(NotOnlyDialogClosedListener listener) {
        mNotOnlyDialogClosedListener = listener;
    }
}

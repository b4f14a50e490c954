package com.jalvibex.library.data;

/**
 * Told when a dialog closes while another one stays open.
 */
public interface NotOnlyDialogClosedListener {
    void onNotOnlyDialogClosed();
}

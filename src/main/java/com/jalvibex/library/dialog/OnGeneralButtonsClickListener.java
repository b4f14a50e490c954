/*
 * Callbacks for a dialog's positive and negative buttons, one per click.
 */
package com.jalvibex.library.dialog;

public interface OnGeneralButtonsClickListener {
    void onPositiveButtonClick();

    void onNegativeButtonClick();
}

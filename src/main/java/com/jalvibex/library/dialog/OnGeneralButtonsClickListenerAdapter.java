/*
 * A no-op OnGeneralButtonsClickListener, so subclasses override only the button callbacks they
 * need.
 */
package com.jalvibex.library.dialog;

public class OnGeneralButtonsClickListenerAdapter implements OnGeneralButtonsClickListener {
    @Override
    public void onPositiveButtonClick() {

    }

    @Override
    public void onNegativeButtonClick() {

    }
}

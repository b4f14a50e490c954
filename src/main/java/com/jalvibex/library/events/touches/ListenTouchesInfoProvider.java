/*
 * Supplies each activity's touch overlay view, so forwarding skips that window.
 */
package com.jalvibex.library.events.touches;

import android.app.Activity;
import android.view.View;

public interface ListenTouchesInfoProvider {
    View getListenTouchesDialogView(Activity activity);
}

package com.tallevik.util.progression;

import android.app.ProgressDialog;

/**
 * A progress dialog shown by {@link UiProgressionUtil}, and how it ended: by timing out or by the
 * user cancelling it.
 */
public class ProgressDialogData {
    private ProgressDialog progressDialog;
    private boolean systemTimeout;
    private boolean userCancelled;

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    public boolean isSystemTimeout() {
        return systemTimeout;
    }

    void setSystemTimeout(boolean systemTimeout) {
        this.systemTimeout = systemTimeout;
    }

    public boolean isUserCancelled() {
        return userCancelled;
    }

    void setUserCancelled(boolean userCancelled) {
        this.userCancelled = userCancelled;
    }
}

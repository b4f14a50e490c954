/*
 * A non-instantiable static factory for a two-button retry dialog. The positive button maps to
 * retry and the negative button to cancel; closing by tapping outside calls neither callback. A
 * null listener leaves both buttons just closing the dialog.
 */
package com.jalvibex.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.jalvibex.library.R;
import com.jalvibex.library.task.concrete.PrepareAndSendBundleTask;

public class Dialogs {
    private Dialogs() { }

    public interface RetryCancelDialogListener {
        /**
         * Receives the class of the task to run again; the dialog built here always passes
         * PrepareAndSendBundleTask.
         */
        void onRetryButtonClick(Class<? extends AsyncTask<?, ?, ?>> taskClass);

        void onCancelButtonClick();
    }

    public static Dialog createRetryDialog(Context context, int titleRes, int descRes, final RetryCancelDialogListener dialogListener) {
        DialogWithNButtons dialog = new DialogWithNButtons(context, DialogWithNButtons.Type.TwoButtons);
        dialog.setTitle(titleRes);
        dialog.setDescription(descRes);
        dialog.setNegativeButtonText(R.string.jalvibex_retry_dialog_negative_button);
        dialog.setPositiveButtonText(R.string.jalvibex_retry_dialog_positive_button);
        // The adapter base lets this anonymous listener override both callbacks while tolerating a
        // null dialogListener.
        dialog.setOnClickListener(new OnGeneralButtonsClickListenerAdapter() {
            @Override
            public void onPositiveButtonClick() {
                if (dialogListener != null) {
                    dialogListener.onRetryButtonClick(PrepareAndSendBundleTask.class);
                }
            }

            @Override
            public void onNegativeButtonClick() {
                if (dialogListener != null) {
                    dialogListener.onCancelButtonClick();
                }
            }
        });

        return dialog;
    }
}

package com.tallevik.util.progression;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class UiProgressionUtil {
    /**
     * Shows a spinning progress dialog and records it in data. If it is still showing after
     * maxMillis it is dismissed as timed out; if the user cancels it, data says so.
     */
    public static ProgressDialog showProgressionDialog(Context context, final ProgressDialogData data, int progressDrawable, int maxMillis) {
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setIndeterminateDrawable(context.getResources().getDrawable(progressDrawable));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                data.setUserCancelled(true);
            }
        });
        data.setProgressDialog(dialog);
        dialog.show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    data.setSystemTimeout(true);
                    dialog.dismiss();
                }
            }
        }, maxMillis);
        return dialog;
    }

    public static void hideProgressDialog(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}

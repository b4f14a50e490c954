package com.tallevik.common.asyntask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.libraries.refreshlayout.SwipeRefreshActivity;

import lombok.Builder;

/**
 * An AsyncTask that hands each step to its callback and carries one result object, set by the
 * background step (or before execute) and read after it. Like any AsyncTask it runs once.
 */
public class TallevikAsyncTask<T> extends AsyncTask<Object, Object, Object> {
    private final Activity activity;
    private ProgressDialog dialog;
    /** Whether the task drives the spinner of its SwipeRefreshActivity while it runs. */
    private boolean showSwipeProgress;
    private OnAsyncTaskListener<T> callback;
    private T object;

    public TallevikAsyncTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Raw on purpose: callers assign the result to any TallevikAsyncTask&lt;X&gt; and pass listeners of
     * any type.
     */
    @Builder
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static TallevikAsyncTask create(Activity activity, ProgressDialog dialog, boolean showSwipeProgress, OnAsyncTaskListener callback) {
        TallevikAsyncTask task = new TallevikAsyncTask(activity);
        task.dialog = dialog;
        task.showSwipeProgress = showSwipeProgress;
        task.callback = callback;
        return task;
    }

    public void setCallback(OnAsyncTaskListener<T> callback) {
        this.callback = callback;
    }

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }

    public void executeIfNotCancelled() {
        if (!isCancelled()) {
            execute();
        }
    }

    @Override
    protected void onPreExecute() {
        if (showSwipeProgress && activity instanceof SwipeRefreshActivity) {
            ((SwipeRefreshActivity) activity).showSwipeProgress();
        }
        callback.onAsyncTaskPreExecute(this);
    }

    @Override
    protected Object doInBackground(Object... params) {
        callback.onAsyncTaskDoInBackground(this);
        return object;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        callback.onAsyncTaskProgressUpdate(this);
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onAsyncTaskPostExecute(this);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (showSwipeProgress && activity instanceof SwipeRefreshActivity) {
            ((SwipeRefreshActivity) activity).hideSwipeProgress();
        }
    }
}

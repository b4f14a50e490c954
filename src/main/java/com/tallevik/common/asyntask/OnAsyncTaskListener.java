package com.tallevik.common.asyntask;

/**
 * The steps of a {@link TallevikAsyncTask}. Pre-execute, progress and post-execute run on the main
 * thread; do-in-background runs on a worker thread.
 */
public interface OnAsyncTaskListener<T> {
    void onAsyncTaskPreExecute(TallevikAsyncTask<T> task);

    void onAsyncTaskDoInBackground(TallevikAsyncTask<T> task);

    void onAsyncTaskProgressUpdate(TallevikAsyncTask<T> task);

    void onAsyncTaskPostExecute(TallevikAsyncTask<T> task);
}

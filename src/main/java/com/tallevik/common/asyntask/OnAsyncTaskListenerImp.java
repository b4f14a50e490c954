package com.tallevik.common.asyntask;

/**
 * An {@link OnAsyncTaskListener} whose steps do nothing, so callers override only the ones they need.
 */
public abstract class OnAsyncTaskListenerImp<T> implements OnAsyncTaskListener<T> {
    @Override
    public void onAsyncTaskPreExecute(TallevikAsyncTask<T> task) {
    }

    @Override
    public void onAsyncTaskDoInBackground(TallevikAsyncTask<T> task) {
    }

    @Override
    public void onAsyncTaskProgressUpdate(TallevikAsyncTask<T> task) {
    }

    @Override
    public void onAsyncTaskPostExecute(TallevikAsyncTask<T> task) {
    }
}

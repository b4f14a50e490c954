package com.jalvibex.library.task;

/**
 * The outcome of a background task: a result or the exception that ended it.
 */
public class AsyncTaskResult<T> {
    private T mResult;
    private Exception mError;

    public AsyncTaskResult(T result) {
        mResult = result;
    }

    public AsyncTaskResult(Exception error) {
        mError = error;
    }

    public boolean hasError() {
        return mError != null;
    }

    public Exception getError() {
        return mError;
    }
}

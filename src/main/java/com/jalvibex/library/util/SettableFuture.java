/*
 * Gives a one-shot future: set stores the value and opens a latch, and get blocks on that latch
 * until it opens. Cancelling is not supported, so cancel and isCancelled both return false.
 */
package com.jalvibex.library.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future that is completed by calling set.
 */
public class SettableFuture<T> implements Future<T> {
    /**
     * A count of 1: the first set opens it, and later sets overwrite the value while the latch
     * stays open.
     */
    private final CountDownLatch mLatch = new CountDownLatch(1);
    /**
     * Volatile, so a value overwritten by a later set is visible to any reading thread.
     */
    private volatile T mValue;

    public void set(T value) {
        // The value must be stored before countDown, or a waiting get could wake and return the
        // old value.
        mValue = value;
        mLatch.countDown();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return mLatch.getCount() == 0;
    }

    @Override
    public T get() throws InterruptedException {
        mLatch.await();
        return mValue;
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        // await returns false on timeout, which becomes a TimeoutException; a null that was set
        // comes back as null, not as a timeout.
        if (!mLatch.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return mValue;
    }
}

/*
 * Produces a growing sequence of timeout values, optionally preceded by a zero. Each next() call
 * scales the value by the factor and advances an index, until count-1 steps have run; after that
 * the last value repeats. reset() restarts the sequence from the start value.
 */
package com.jalvibex.library.util;

public class Timeouts {
    private int mCount;

    private long mStartValue;

    private float mFactor;

    private boolean mFirstZero;

    private int mCurrentIndex;

    private long mCurrentValue;

    public Timeouts(long startValue, int count, float factor, boolean firstZero){
        mStartValue = startValue;
        mCount = count;
        mFactor = factor;
        mFirstZero = firstZero;

        reset();
    }

    public void reset(){
        mCurrentIndex = 0;

        mCurrentValue = mStartValue;
    }

    public long current(){
        return mCurrentValue;
    }

    public long next(){
        if(isFinished()){
            return mCurrentValue;
        }

        if(mFirstZero){
            mCurrentValue = getNextValueWithFirstZero();
        } else {
            // The first step keeps the start value. The compound assignment truncates the float
            // product to long; for example, start 100 and factor 1.5 give 100, 150, 225.
            mCurrentValue *= (mCurrentIndex == 0) ? 1 : mFactor;
        }

        ++mCurrentIndex;

        return mCurrentValue;
    }

    private long getNextValueWithFirstZero(){
        switch (mCurrentIndex){
            case 0: return 0;

            case 1: return mStartValue;

            // Unlike the plain path, this rounds the product; for example, start 100 and factor 2
            // give 0, 100, 200.
            default: return Math.round(mCurrentValue * mFactor);
        }
    }

    public boolean isFinished(){
        // With count 4, three next() calls bring the index to 3, and the sequence is finished.
        return (mCurrentIndex >= mCount - 1);
    }
}

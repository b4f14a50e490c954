/*
 * Holds video recording parameters. Most of them are fixed at construction through the Builder,
 * while the frame size and the paddings stay mutable and are supplied later through setFrameSize.
 * getVideoAttrs packs format, codec name, frame rate, size and padding into a new VideoAttrs data
 * object. getStandardFrameDuration works out one frame's length from the frame rate. Until
 * setFrameSize is called, the size is 0×0 and both paddings are 0, so any attributes produced
 * before then carry those zeros.
 */
package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.VideoAttrs;
import com.jalvibex.library.util.SizeCompat;
import com.jalvibex.library.util.TimeConstants;

import java.util.concurrent.TimeUnit;

public class VideoSettings {
    /**
     * Each constant carries its own string, and toString returns that string instead of the
     * constant name, so Mpeg4 yields "mpeg4"; getVideoAttrs writes this string into the codec
     * field.
     */
    public enum Codec {
        H264("H264"),
        Mpeg4("mpeg4");

        private final String mStringValue;

        Codec(String stringValue) {
            mStringValue = stringValue;
        }

        @Override
        public String toString() {
            return mStringValue;
        }
    }

    private final int mMaxFragmentDurationSec;
    private final String mFileExtension;

    private final int mKeyFrameFrequency;
    private final int mFrameRate;
    // In milliseconds
    private final int mMaxPeriodBetweenFramesMs;

    /**
     * The 0×0 starting value means getFrameSize and getVideoAttrs never get a null size, even
     * before setFrameSize has run.
     */
    private SizeCompat mFrameSize = new SizeCompat(0, 0);

    private final int mMaxFinalVideoDurationSec;

    private final Codec mCodec;

    private final boolean mIsVideoRecordingPossible;

    /**
     * The paddings are not final because they are replaced together with the frame size in
     * setFrameSize.
     */
    private int mVerticalPadding;
    private int mHorizontalPadding;

    public VideoSettings(int maxFragmentDurationSec,
                         int maxFinalVideoDurationSec,
                         String fileExtension,
                         int keyFrameFrequency,
                         int frameRate,
                         int maxPeriodBetweenFramesMs,
                         Codec codec,
                         boolean isVideoRecordingPossible) {
        mMaxFragmentDurationSec = maxFragmentDurationSec;
        mMaxFinalVideoDurationSec = maxFinalVideoDurationSec;
        mFileExtension = fileExtension;
        mKeyFrameFrequency = keyFrameFrequency;
        mFrameRate = frameRate;
        mMaxPeriodBetweenFramesMs = maxPeriodBetweenFramesMs;
        mCodec = codec;
        mIsVideoRecordingPossible = isVideoRecordingPossible;
    }

    public int getMaxFragmentDurationSec() {
        return mMaxFragmentDurationSec;
    }

    public int getMaxFinalVideoDurationSec() {
        return mMaxFinalVideoDurationSec;
    }

    public String getFileExtension() {
        return mFileExtension;
    }

    public int getKeyFrameFrequency() {
        return mKeyFrameFrequency;
    }

    public int getFrameRate() {
        return mFrameRate;
    }

    public int getMaxPeriodBetweenFramesMs() {
        return mMaxPeriodBetweenFramesMs;
    }

    public SizeCompat getFrameSize() {
        return mFrameSize;
    }

    /**
     * The height padding becomes the vertical padding and the width padding becomes the horizontal
     * padding. All three values are replaced in one call, so passing the two padding arguments the
     * wrong way round swaps vpadding and hpadding in the attributes.
     */
    public void setFrameSize(SizeCompat frameSize, int heightPadding, int widthPadding) {
        mFrameSize = frameSize;
        mVerticalPadding = heightPadding;
        mHorizontalPadding = widthPadding;
    }

    /**
     * Each call builds a fresh VideoAttrs from the current fields. Reading mCodec.toString()
     * requires a codec, and a Builder that never called withCodec leaves it null.
     */
    public VideoAttrs getVideoAttrs() {
        VideoAttrs attrs = new VideoAttrs();
        attrs.format = mFileExtension;
        attrs.codec = mCodec.toString();
        attrs.frame_rate = mFrameRate;
        attrs.width = mFrameSize.getWidth();
        attrs.height = mFrameSize.getHeight();
        attrs.vpadding = mVerticalPadding;
        attrs.hpadding = mHorizontalPadding;
        
        return attrs;
    }

    public long getStandardFrameDuration(TimeUnit unit) {
        // The frame length is worked out in float, rounded up to whole microseconds and then
        // converted, and the conversion truncates. For example, at 30 fps one million microseconds
        // divided by 30 is 33333.33, which rounds up to 33334 µs and converts to 33 ms. A frame
        // rate of 0 gives infinity, which Math.round turns into Long.MAX_VALUE microseconds.
        return unit.convert(Math.round(Math.ceil((float) TimeConstants.MICROSECONDS_IN_SECOND / (float) getFrameRate())), TimeUnit.MICROSECONDS);
    }

    public Codec getCodec() {
        return mCodec;
    }

    public boolean isVideoRecordingPossible() {
        return mIsVideoRecordingPossible;
    }

    /**
     * The public fields can be set directly or through the chained with-methods. Fields left unset
     * reach the constructor as 0, null or false.
     */
    public static class Builder {
        public int MaxFinalVideoDurationSec;
        public int MaxFragmentDurationSec;
        public String FileExtension;
        public int KeyFrameFrequency;
        public int FrameRate;
        public int MaxPeriodBetweenFramesMs;
        public Codec Codec;
        public boolean IsVideoRecordingPossible;

        public Builder withMaxFinalVideoDurationSec(int durationSec) {
            MaxFinalVideoDurationSec = durationSec;
            return this;
        }

        public Builder withMaxFragmentDurationSec(int durationSec) {
            MaxFragmentDurationSec = durationSec;
            return this;
        }

        public Builder withFileExtension(String fileExtension) {
            FileExtension = fileExtension;
            return this;
        }

        public Builder withKeyFrameFrequency(int keyFrameFrequency) {
            KeyFrameFrequency = keyFrameFrequency;
            return this;
        }

        public Builder withFrameRate(int frameRate) {
            FrameRate = frameRate;
            return this;
        }

        public Builder withMaxPeriodBetweenFramesMs(int maxPeriodBetweenFramesMs) {
            MaxPeriodBetweenFramesMs = maxPeriodBetweenFramesMs;
            return this;
        }

        public Builder withCodec(Codec codec) {
            Codec = codec;
            return this;
        }

        public Builder withVideoRecordingPossible(boolean isVideoRecordingPossible) {
            IsVideoRecordingPossible = isVideoRecordingPossible;
            return this;
        }

        public VideoSettings build() {
            // The two duration arguments are both ints and the constructor takes the fragment
            // duration first. This call keeps that order; swapping them would not be caught at
            // compile time.
            return new VideoSettings(MaxFragmentDurationSec,
                    MaxFinalVideoDurationSec,
                    FileExtension,
                    KeyFrameFrequency,
                    FrameRate,
                    MaxPeriodBetweenFramesMs,
                    Codec,
                    IsVideoRecordingPossible);
        }
    }
}

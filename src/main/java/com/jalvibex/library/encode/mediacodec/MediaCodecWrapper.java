/*
 * Call order: initialize once, set the output path, then encode frames with rising timestamps;
 * flush ends one fragment and restarts the encoder, and close ends the last fragment and releases
 * it. encode keeps its own copy of each frame, and queueFrame always encodes that copy, so frames
 * repeated for gaps and fragment ends need no new input. Samples reach the muxer only after the
 * encoder reports its output format and a path is set, and the muxer is created on the first such
 * sample.
 */
package com.jalvibex.library.encode.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.VideoSettings;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.LogWrapper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Encodes RGBA frames (width * 4 bytes a row) with MediaCodec and writes them with MediaMuxer into
 * one MP4 file a fragment. Each fragment is a whole encoder session: flush ends the current file
 * and starts the next one. Timestamps are in microseconds; each file starts at 0.
 */
public class MediaCodecWrapper {
    private static final String sLogTag = MediaCodecWrapper.class.getSimpleName();
    /**
     * Ten milliseconds per dequeue attempt; queueFrame keeps retrying with it until an input
     * buffer frees up.
     */
    private static final long DEQUEUE_TIMEOUT_US = 10000;

    private VideoSettings mSettings;
    private int mWidth;
    private int mHeight;
    private String mMimeType;
    private int mColorFormat;
    private long mFrameDurationUs;
    private long mMaxPeriodBetweenFramesUs;
    private Scope mLogScope = Scope.Fragment;

    private MediaCodec mCodec;
    private MediaMuxer mMuxer;
    private MediaFormat mOutputFormat;
    private int mTrackIndex = -1;
    private String mOutputFilePath;
    /**
     * Timestamp of the first frame queued in the current session, subtracted from every
     * presentation time so each file starts at 0; -1 until a frame is queued.
     */
    private long mFirstPtsUs = -1;
    /**
     * Stays -1 until the session's first real frame, which is what hasData tests.
     */
    private long mLastPtsUs = -1;
    private ByteBuffer mPreviousFrameBuffer;
    /**
     * Reused YUV output of 1.5 bytes a pixel, e.g. 640x480 gives 460800 bytes.
     */
    private byte[] mYuvFrame;

    public void setLogScope(Scope scope) {
        mLogScope = scope;
    }

    public void initialize(VideoSettings settings) throws IOException, JalvibexException {
        mSettings = settings;
        mWidth = settings.getFrameSize().getWidth();
        mHeight = settings.getFrameSize().getHeight();
        if (mWidth <= 0 || mHeight <= 0) {
            throw new JalvibexException("Frame size is not set");
        }
        // Any codec other than H264 is encoded as MPEG-4.
        mMimeType = settings.getCodec() == VideoSettings.Codec.H264 ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_VIDEO_MPEG4;
        mColorFormat = chooseColorFormat(mMimeType);
        mFrameDurationUs = settings.getStandardFrameDuration(TimeUnit.MICROSECONDS);
        // Converted from milliseconds to the microseconds used for every timestamp here.
        mMaxPeriodBetweenFramesUs = settings.getMaxPeriodBetweenFramesMs() * 1000L;
        mPreviousFrameBuffer = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
        mYuvFrame = new byte[mWidth * mHeight * 3 / 2];
        startCodec();
    }

    public void setOutputFilePath(String path) {
        mOutputFilePath = path;
    }

    public String getOutputFilePath() {
        return mOutputFilePath;
    }

    public boolean hasData() {
        return mLastPtsUs >= 0;
    }

    /**
     * The last frame encoded, width * height * 4 bytes.
     */
    public ByteBuffer getPreviousFrameBuffer() {
        mPreviousFrameBuffer.rewind();
        return mPreviousFrameBuffer;
    }

    /**
     * The buffer's position is ignored. A gap longer than the maximum period between frames is
     * filled by repeating the previous frame.
     */
    public void encode(ByteBuffer rgbaFrame, long ptsUs) {
        // Frames not later than the last one are dropped, e.g. a second frame at the same ptsUs,
        // so timestamps handed to the encoder always rise.
        if (hasData() && ptsUs <= mLastPtsUs) {
            return;
        }
        if (hasData() && mMaxPeriodBetweenFramesUs > 0) {
            // The gap is filled before the copy below, so the repeats still show the previous
            // frame. Example: last at 0, maximum period 500000, new frame at 1200000 gives repeats
            // at 500000 and 1000000, then the new frame.
            for (long repeatUs = mLastPtsUs + mMaxPeriodBetweenFramesUs; repeatUs < ptsUs; repeatUs += mMaxPeriodBetweenFramesUs) {
                queueFrame(repeatUs, false);
            }
        }
        // Passing the buffer from getPreviousFrameBuffer skips the copy, which would otherwise
        // read and write the same buffer.
        if (rgbaFrame != mPreviousFrameBuffer) {
            ByteBuffer source = rgbaFrame.duplicate();
            source.position(0);
            // Exactly width * height * 4 bytes are copied; a smaller source makes setting its
            // limit throw.
            source.limit(mPreviousFrameBuffer.capacity());
            mPreviousFrameBuffer.clear();
            mPreviousFrameBuffer.put(source);
        }
        queueFrame(ptsUs, false);
    }

    /**
     * Repeats one frame at the frame rate from startUs for durationUs.
     */
    public void addFramesToEnd(ByteBuffer frame, long startUs, long durationUs) {
        // Example: start 0, duration 100000 and frame duration 33333 queue frames at 0, 33333,
        // 66666 and 99999. Each goes through encode, so one not later than the last frame is
        // dropped.
        for (long ptsUs = startUs; ptsUs < startUs + durationUs; ptsUs += mFrameDurationUs) {
            encode(frame, ptsUs);
        }
    }

    /**
     * Ends the current file at endPtsUs and starts a new encoder session, whose first frame is
     * one frame later; that start is returned.
     */
    public long flush(long endPtsUs) {
        finish(endPtsUs);
        try {
            startCodec();
        } catch (IOException e) {
            LogWrapper.logException(sLogTag, "Failed to restart the encoder", e, mLogScope);
        }
        // Example: endPtsUs 1000000 with a 33333 us frame duration returns 1033333.
        return endPtsUs + mFrameDurationUs;
    }

    /**
     * Ends the file at endPtsUs and releases the encoder; returns the end of the stream.
     */
    public long close(long endPtsUs) {
        // Taken before finish changes mLastPtsUs, so the returned end is never before the last
        // frame encoded: last 2000000 with endPtsUs 1500000 returns 2000000.
        long endUs = Math.max(endPtsUs, mLastPtsUs);
        finish(endPtsUs);
        if (mCodec != null) {
            mCodec.release();
            mCodec = null;
        }
        return endUs;
    }

    private void startCodec() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(mMimeType, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
        // Roughly one bit for every eight pixels of each frame, at least 250000: 720x1280 at 30
        // fps gives 3456000, while 320x240 at 10 fps gives 96000 and so gets 250000.
        format.setInteger(MediaFormat.KEY_BIT_RATE, Math.max(250000, mWidth * mHeight * mSettings.getFrameRate() / 8));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mSettings.getFrameRate());
        // The interval is in seconds: a key frame every 60 frames at 30 fps gives 2.
        format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, mSettings.getKeyFrameFrequency() / (float) mSettings.getFrameRate());
        mCodec = MediaCodec.createEncoderByType(mMimeType);
        mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mCodec.start();
        // Resets per session, so the next file gets its own format, track and timestamps starting
        // at 0.
        mOutputFormat = null;
        mTrackIndex = -1;
        mFirstPtsUs = -1;
        mLastPtsUs = -1;
    }

    /**
     * Repeats the last frame at endPtsUs when it ends earlier, then drains the encoder into the
     * file and closes it.
     */
    private void finish(long endPtsUs) {
        if (mCodec == null) {
            return;
        }
        try {
            // Repeats the last frame at endPtsUs so the file lasts until then, not just until its
            // last real frame.
            if (hasData() && mLastPtsUs < endPtsUs) {
                queueFrame(endPtsUs, false);
            }
            // The end-of-stream timestamp must be later than the last frame: after a repeat at
            // 1000000 it becomes 1000001. With no data yet it is endPtsUs.
            queueFrame(Math.max(endPtsUs, mLastPtsUs + 1), true);
            // Waits for end of stream so every encoded sample reaches the muxer before the muxer
            // is stopped.
            drain(true);
            mCodec.stop();
        } catch (Exception e) {
            LogWrapper.logException(sLogTag, "Failed to finish the video file [" + mOutputFilePath + "]", e, mLogScope);
        } finally {
            // Runs even when encoding failed, so the file is closed and the next session creates
            // its own muxer. With no sample written there is no muxer and no file.
            if (mMuxer != null) {
                try {
                    mMuxer.stop();
                } catch (Exception e) {
                    LogWrapper.logException(sLogTag, "Failed to stop the muxer", e, mLogScope);
                }
                mMuxer.release();
                mMuxer = null;
            }
        }
    }

    private void queueFrame(long ptsUs, boolean endOfStream) {
        int index = mCodec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
        // The encoder may hold every input buffer until its output is taken, so output is drained
        // between attempts.
        while (index < 0) {
            drain(false);
            index = mCodec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
        }
        if (mFirstPtsUs < 0) {
            mFirstPtsUs = ptsUs;
        }
        if (endOfStream) {
            // End of stream carries no data, only its timestamp relative to the session start.
            mCodec.queueInputBuffer(index, 0, 0, ptsUs - mFirstPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return;
        }
        // Always converts the stored previous frame, never the caller's buffer, which is why
        // repeats need no input.
        toYuv(mPreviousFrameBuffer, mYuvFrame);
        ByteBuffer input = mCodec.getInputBuffer(index);
        input.clear();
        input.put(mYuvFrame);
        mCodec.queueInputBuffer(index, 0, mYuvFrame.length, ptsUs - mFirstPtsUs, 0);
        mLastPtsUs = ptsUs;
        // A non-blocking drain after each frame keeps output buffers free for the encoder.
        drain(false);
    }

    private void drain(boolean untilEndOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int index = mCodec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Outside the end-of-stream wait there is nothing more to take now; during it,
                // polling goes on.
                if (!untilEndOfStream) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Kept for startMuxerIfNecessary, which adds the muxer's track from it.
                mOutputFormat = mCodec.getOutputFormat();
            } else if (index >= 0) {
                ByteBuffer output = mCodec.getOutputBuffer(index);
                // Codec config data is not written as a sample, since the muxer takes it from the
                // output format. A sample that arrives before the muxer can start is released
                // unwritten.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && startMuxerIfNecessary()) {
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    mMuxer.writeSampleData(mTrackIndex, output, info);
                }
                mCodec.releaseOutputBuffer(index, false);
                // The end-of-stream buffer is the last one of the session.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private boolean startMuxerIfNecessary() {
        // Needs both the encoder's output format and a path. When creation fails the muxer stays
        // null and this returns false, so the next sample tries again.
        if (mMuxer == null && mOutputFormat != null && mOutputFilePath != null) {
            try {
                mMuxer = new MediaMuxer(mOutputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                mTrackIndex = mMuxer.addTrack(mOutputFormat);
                mMuxer.start();
            } catch (IOException e) {
                LogWrapper.logException(sLogTag, "Failed to create the video file [" + mOutputFilePath + "]", e, mLogScope);
                mMuxer = null;
            }
        }
        return mMuxer != null;
    }

    /**
     * RGBA to YUV 4:2:0, planar or semi-planar as the encoder takes it (BT.601).
     */
    private void toYuv(ByteBuffer rgba, byte[] yuv) {
        // The Y plane takes the first width * height bytes. Planar U and V follow as two
        // quarter-size planes; semi-planar interleaves them, stepping by 2. For a 4x2 frame,
        // planar U is at 8 and 9 and V at 10 and 11.
        int frameSize = mWidth * mHeight;
        boolean semiPlanar = mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        int uIndex = frameSize;
        int vIndex = semiPlanar ? frameSize + 1 : frameSize + frameSize / 4;
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                int p = (y * mWidth + x) * 4;
                int r = rgba.get(p) & 0xff;
                int g = rgba.get(p + 1) & 0xff;
                int b = rgba.get(p + 2) & 0xff;
                // Limited range, e.g. white (255, 255, 255) gives 235 and black gives 16. The
                // fourth byte of each pixel is ignored.
                yuv[y * mWidth + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // One U and V pair for each 2x2 block, taken from its top-left pixel.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uIndex] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[vIndex] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    uIndex += semiPlanar ? 2 : 1;
                    vIndex += semiPlanar ? 2 : 1;
                }
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }

    /**
     * Takes the first encoder for the type, in list order, that offers planar or semi-planar
     * input; which of the two comes first is that codec's own order.
     */
    private static int chooseColorFormat(String mimeType) throws JalvibexException {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    for (int format : info.getCapabilitiesForType(type).colorFormats) {
                        if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                                || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                            return format;
                        }
                    }
                }
            }
        }
        throw new JalvibexException("No encoder for " + mimeType);
    }
}

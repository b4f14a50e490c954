package com.jalvibex.library.data;

/**
 * One recorded fragment: its start, its duration once known, and whether it holds video or only
 * events.
 */
public class VideoInfoItem {
    public long TimestampMs;
    public Long DurationMs;
    public boolean HasVideo;

    public VideoInfoItem(long timestampMs, boolean hasVideo) {
        TimestampMs = timestampMs;
        HasVideo = hasVideo;
    }

    public long getEndTimestamp() {
        return TimestampMs + (DurationMs == null ? 0 : DurationMs);
    }
}

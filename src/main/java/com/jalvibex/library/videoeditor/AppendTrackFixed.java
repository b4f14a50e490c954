package com.jalvibex.library.videoeditor;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.IOException;

/**
 * AppendTrack whose sync samples also count the tracks that have no sync sample table. Such a
 * track has only sync samples, while AppendTrack drops them, or drops the whole table when the
 * first track has none.
 */
public class AppendTrackFixed extends AppendTrack {
    private final Track[] mTracks;

    public AppendTrackFixed(Track... tracks) throws IOException {
        super(tracks);
        mTracks = tracks;
    }

    /**
     * 1-based sample numbers over the appended tracks, or null when every sample is a sync sample.
     */
    @Override
    public long[] getSyncSamples() {
        int count = 0;
        boolean allSync = true;
        for (Track track : mTracks) {
            long[] syncSamples = track.getSyncSamples();
            allSync &= syncSamples == null;
            count += syncSamples != null ? syncSamples.length : track.getSamples().size();
        }
        if (allSync) {
            return null;
        }

        long[] result = new long[count];
        int index = 0;
        long offset = 0;
        for (Track track : mTracks) {
            long[] syncSamples = track.getSyncSamples();
            int size = track.getSamples().size();
            if (syncSamples != null) {
                for (long sample : syncSamples) {
                    result[index++] = offset + sample;
                }
            } else {
                for (int i = 1; i <= size; i++) {
                    result[index++] = offset + i;
                }
            }
            offset += size;
        }
        return result;
    }
}

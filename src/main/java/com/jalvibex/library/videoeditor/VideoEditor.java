/*
 * Builds, merges, trims and retimes MP4 recordings with the mp4parser library, mostly for a list
 * of recorded fragments on a shared millisecond timeline. In the main path, fragments are filtered
 * by their metadata and loaded. Only the newest ones that fill the requested length are kept, gaps
 * between them are padded with encoded black placeholder tracks, and all are appended into one
 * video track that is then cropped from the front at a key frame. The resulting span is reported
 * as start and end timestamps, taken from the written video or, when no video track exists, from
 * fragment metadata alone. Loaded tracks are closed in finally blocks after writing, and the
 * instance caches one placeholder bitmap.
 */
package com.jalvibex.library.videoeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.VideoSettings;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.encode.mediacodec.MediaCodecWrapper;
import com.jalvibex.library.serverapi.data.TimeStamps;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.LogWrapper;
import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.authoring.Edit;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VideoEditor {

    /**
     * Tag passed to every LogWrapper call in this class.
     */
    private static final String sLogTag = VideoEditor.class.getSimpleName();

    /**
     * Black frame reused for all placeholder encodes, created lazily by getPlaceholderBitmap.
     */
    private Bitmap mPlaceholderBitmap;

    /**
     * Retimes the first video track of inputPath by rewriting its edit list. The output file is
     * written only when that track has an edit list, and the return value says whether it was
     * written.
     */
    public boolean changeDuration(String inputPath,
                                  String outputPath,
                                  final long durationMs) throws IOException {
        boolean hasChanges = false;

        Movie movie = MovieCreator.build(inputPath);
        try {
            Track videoTrack = getFirstVideoTrack(movie);
            if (changeDuration(videoTrack, durationMs)) {
                writeMovie(movie, outputPath);
                hasChanges = true;
            }
        } finally {
            closeMovie(movie);
        }
        return hasChanges;
    }

    /**
     * Appends the first video track of every readable input, in order, into resultFileName, with
     * no length limit and no placeholder padding.
     */
    public void merge(final String[] inputFiles, String resultFileName) throws IOException {
        Movie result = merge(inputFiles);
        try {
            writeMovie(result, resultFileName);
        } finally {
            closeMovie(result);
        }
    }

    /**
     * Throws JalvibexException when the input has no video track.
     */
    public void trimFromStart(String inputPath, String resultPath, long durationToTrimMs)
            throws IOException, JalvibexException {
        // Tracks are closed through sourceMovie, since the trimmed result wraps the same video
        // track.
        Movie sourceMovie =  MovieCreator.build(inputPath);
        try {
            Movie result = trimFromStart(sourceMovie, durationToTrimMs);

            if (result == null) {
                throw new JalvibexException("No video tracks found in movie with path [".concat(inputPath).concat("]"));
            }

            writeMovie(result, resultPath);
        } finally {
            closeMovie(sourceMovie);
        }
    }

    /**
     * Merges the usable fragments, trims the merged video from the front down to the target length
     * and returns the span it covers. The target is maxDurationMs plus any placeholder padding.
     * When no video track results, the span comes from fragment metadata and nothing is written to
     * resultPath.
     */
    public MovieInfo mergeAndTrimFromStart(String[] inputPaths,
                                           String resultPath,
                                           long maxDurationMs,
                                           CompositeVideoInfo compositeVideoInfo) throws IOException,
            JalvibexException {

        MovieInfo result;
        String[] pathsToUse = getPathsToUse(inputPaths, compositeVideoInfo);
        MergedMovie mergedMovie = merge(pathsToUse, maxDurationMs, compositeVideoInfo);

        Track videoTrack = getFirstVideoTrack(mergedMovie.Movie);
        if (videoTrack == null) {

            // A warning is logged only when the list is empty or its first fragment claims to have
            // video. A missing track is expected when the first fragment has none.
            if (!isCorrectCase(videoTrack, pathsToUse, compositeVideoInfo)) {
                LogWrapper.warn(sLogTag, "No video tracks found in merged movie for paths: " +
                        Arrays.toString(inputPaths), Scope.Generation);
            }

            result = getMovieInfoWithoutVideo(pathsToUse, maxDurationMs, compositeVideoInfo);

        } else {

            long targetVideoLength = getTrackDurationMs(videoTrack);
            Movie movie = mergedMovie.Movie;

            // For example, a merged video of 12000 ms with a target of 10000 ms asks for 2000 ms
            // to be trimmed. The crop starts at a key frame, so less may be cut.
            if (mergedMovie.NewTargetLength < targetVideoLength) {
                long durationToTrimMs = targetVideoLength - mergedMovie.NewTargetLength;
                movie = trimFromStart(movie, durationToTrimMs);
            }

            long startTimestamp;
            try {
                writeMovie(movie, resultPath);

                // The start is measured back from the last fragment's end by the duration actually
                // written, so a cut at an earlier key frame still gives a consistent span.
                startTimestamp = mergedMovie.EndTimestamp - getMovieDurationMs(movie);
            } finally {
                // Tracks are closed only after writeMovie, since the builder reads their samples
                // while writing, and also when writing fails.
                closeMovie(movie);
            }

            result = new MovieInfo(startTimestamp, mergedMovie.EndTimestamp, mergedMovie.FragmentPaths, true);
        }

        return result;
    }

    /**
     * False only when there is no video track and the fragment list is empty or its first fragment
     * is marked as having video. Any other combination counts as expected.
     */
    private boolean isCorrectCase(Track videoTrack, String[] inputPaths, CompositeVideoInfo compositeVideoInfo) {
        return !(videoTrack == null
                && (inputPaths.length == 0
                    || compositeVideoInfo.get(inputPaths[0]).HasVideo)
        );
    }

    /**
     * Close failures are swallowed so that one failing track does not keep the rest open.
     */
    private void closeMovie(Movie movie) {
        List<Track> tracks = movie.getTracks();
        for (Track track : tracks) {
            try {
                track.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Builds timing for fragments that have no video track. Fragments are counted from the newest
     * until their durations reach maxDurationMs, and the gaps between them widen the span. For
     * example, A with end 5000 and duration 5000, then B starting at 7000, ending at 11000 with
     * duration 4000, and max 20000 give end 11000 and start 11000 - 9000 - 2000 = 0.
     */
    private MovieInfo getMovieInfoWithoutVideo(String[] inputPaths, long maxDurationMs, CompositeVideoInfo compositeVideoInfo) {
        // An empty list yields a zero span with no fragments.
        if (inputPaths.length == 0) {
            return new MovieInfo(0, 0, new ArrayList<String>(), false);
        }

        List<String> fragmentPaths = new ArrayList<>();
        long startTimestamp;
        long endTimestamp = compositeVideoInfo.get(inputPaths[inputPaths.length - 1]).getEndTimestamp();
        long durationMs;
        long gapsMs = 0;
        long currentTimestamp = 0;
        long movieDuration = 0;
        for (int i = inputPaths.length - 1; i >= 0; --i) {
            VideoInfoItem videoInfoItem = compositeVideoInfo.get(inputPaths[i]);
            movieDuration += videoInfoItem.DurationMs;
            fragmentPaths.add(0, inputPaths[i]);

            if (i != inputPaths.length - 1) {
                // The gap runs from this fragment's end to the start of the fragment after it. An
                // overlap makes it negative and shrinks the span.
                long gap = currentTimestamp - videoInfoItem.getEndTimestamp();
                gapsMs += gap;
            }
            currentTimestamp = videoInfoItem.TimestampMs;

            // The fragment that makes the total reach maxDurationMs is still included before the
            // loop stops.
            if (!(movieDuration < maxDurationMs) ) {
                break;
            }
        }
        // The counted duration is capped at maxDurationMs, while the gaps are always added in
        // full.
        if (maxDurationMs < movieDuration) {
            durationMs = maxDurationMs;
        } else {
            durationMs = movieDuration;
        }

        startTimestamp = endTimestamp - durationMs - gapsMs;
        return new MovieInfo(startTimestamp, endTimestamp, fragmentPaths, false);
    }

    /**
     * Keeps, in order, only the paths that have metadata with a known duration. A path with no
     * metadata entry is dropped silently, while a null duration is logged.
     */
    private String[] getPathsToUse(String[] inputPaths, CompositeVideoInfo compositeVideoInfo) {
        List<String> videoInfoPaths = new ArrayList<>();
        for (String fragmentPath : inputPaths) {
            if (compositeVideoInfo.containsKey(fragmentPath)) {
                VideoInfoItem item = compositeVideoInfo.get(fragmentPath);
                if (item.DurationMs != null) {
                    videoInfoPaths.add(fragmentPath);
                } else {
                    LogWrapper.warn(sLogTag, "Video fragment with null Duration: [" + fragmentPath + "]", Scope.Generation);
                }
            }
        }
        return removeFragmentsBeforeBackground(videoInfoPaths.toArray(new String[videoInfoPaths.size()]), compositeVideoInfo);
    }

    /**
     * Walks backwards from the newest fragment. At the first pair whose gap exceeds the allowed
     * background time, every fragment up to and including the earlier one is cut. For example,
     * with a 30 s limit, a fragment ending at 60000 and the next starting at 100000 leave a 40000
     * ms gap, so only the later fragments stay.
     */
    private String[] removeFragmentsBeforeBackground(String[] inputPaths, CompositeVideoInfo videoInfo) {
        // With fewer than two fragments there is no gap to check.
        if (inputPaths.length < 2) {
            return inputPaths;
        }

        VideoInfoItem after = videoInfo.get(inputPaths[inputPaths.length - 1]);
        for (int i = inputPaths.length - 2; i >= 0; --i) {
            VideoInfoItem before = videoInfo.get(inputPaths[i]);

            // The setting is in seconds; multiplying by 1000 compares it with the millisecond
            // timestamps.
            long maxInBackgroundMs = JalvibexEnvironment.getInstance().getGeneralSettings().getMaxAppInBackgroundSec() * 1000L;
            if (after.TimestampMs - before.getEndTimestamp() > maxInBackgroundMs) {
                return Arrays.copyOfRange(inputPaths, i + 1, inputPaths.length);
            }
            after = before;
        }
        return inputPaths;
    }

    /**
     * Returns null when the movie has no video track. The result holds only the video track,
     * cropped from a key frame. It is left whole when no key frame falls within durationToTrimMs.
     */
    private Movie trimFromStart(Movie movie, long durationToTrimMs) throws IOException {
        Movie result = null;

        Track videoTrack = getFirstVideoTrack(movie);
        if (videoTrack != null) {

            // -1 means no key frame starts at or before durationToTrimMs.
            long lastSyncSampleIndex = getLastSyncSampleIndex(videoTrack, durationToTrimMs);

            if (lastSyncSampleIndex >= 0) {
                long totalSampleCount = videoTrack.getSampleDurations().length;
                // The crop keeps samples from the key frame to the end, so the result may be
                // longer than requested, but it starts decodable.
                videoTrack = new CroppedTrack(videoTrack, lastSyncSampleIndex, totalSampleCount);
            }

            result = new Movie();
            result.addTrack(videoTrack);
        }

        return result;
    }

    /**
     * Loads each input, takes its first video track, keeps the newest tracks that fill
     * maxDurationMs, pads gaps and appends the kept tracks into a single video track. Null
     * composite info disables padding and gives a start timestamp of 0. An empty input yields an
     * empty movie with end 0 and no fragment paths.
     */
    private MergedMovie merge(final String[] inputFiles,
                              long maxDurationMs,
                              CompositeVideoInfo compositeVideoInfo) throws IOException {

        MergedMovie result;
        if (inputFiles.length == 0) {
            result = new MergedMovie(new Movie(), maxDurationMs);

        } else {

            List<Movie> inMovies = new ArrayList<>();
            for (int i = 0; i < inputFiles.length; i++) {
                // File.length() is 0 both for empty and for missing files, so either is skipped
                // here. A null keeps inMovies aligned with inputFiles.
                if (new File(inputFiles[i]).length() == 0) {
                    LogWrapper.info(sLogTag, "File with path [" + inputFiles[i] + "] does not exist or has zero length.");
                    inMovies.add(null);
                } else {
                    try {
                        inMovies.add(MovieCreator.build(inputFiles[i]));
                    } catch (Exception exc) {
                        // An unreadable file is logged and skipped like a missing one, so one bad
                        // fragment does not stop the merge.
                        LogWrapper.warn(sLogTag, "Incorrect movie with path [".concat(inputFiles[i]).concat("]"), Scope.Generation);
                        inMovies.add(null);
                    }
                }
            }

            List<TrackInfo> tracks = new ArrayList<>(inMovies.size());
            for (int movieIndex = 0; movieIndex < inMovies.size(); movieIndex++) {
                if (inMovies.get(movieIndex) == null) {
                    continue;
                }

                boolean hasVideoTrack = false;
                for (Track track : inMovies.get(movieIndex).getTracks()) {
                    // Only the first video track of a file is used. A second one is logged and
                    // ends the scan of that file.
                    if (track.getHandler().equals("vide")) {
                        if (hasVideoTrack) {
                            LogWrapper.warn(sLogTag, "Found more than 1 track in movie with path [".concat(inputFiles[movieIndex]).concat("]"), Scope.Generation);
                            break;
                        } else {
                            tracks.add(new TrackInfo(inputFiles[movieIndex], track, false));
                            hasVideoTrack = true;
                        }
                    }
                }
            }

            tracks = removeRedundantTracks(tracks, maxDurationMs);

            // Taken before padding, so the list names real fragments only, and the placeholder
            // files are left out.
            List<String> fragmentPaths = getFragmentPaths(tracks);

            // The tracks of a file share its handle: a file none of whose tracks is merged is
            // closed here, the others when the merged movie is closed.
            for (int movieIndex = 0; movieIndex < inMovies.size(); movieIndex++) {
                if (inMovies.get(movieIndex) != null && !fragmentPaths.contains(inputFiles[movieIndex])) {
                    closeMovie(inMovies.get(movieIndex));
                }
            }

            // The returned value includes the padding, so the later trim keeps the real video.
            maxDurationMs = addRedundantFramesIfNecessary(tracks, compositeVideoInfo, maxDurationMs);

            Movie resultMovie = new Movie();
            if (tracks.size() > 0) {
                resultMovie.addTrack(new AppendTrackFixed(getTracks(tracks)));

                // Placeholders are always inserted before a real track, so the last entry is a
                // real fragment and its metadata exists.
                TrackInfo lastTrack = tracks.get(tracks.size() - 1);
                long startTs = compositeVideoInfo != null ? compositeVideoInfo.get(lastTrack.Path).TimestampMs : 0;
                long endTs = startTs + getTrackDurationMs(lastTrack.Track);
                result = new MergedMovie(resultMovie, maxDurationMs, endTs, fragmentPaths);
            } else {
                result = new MergedMovie(resultMovie, maxDurationMs);
            }
        }

        return result;
    }

    /**
     * Copies the tracks in list order, which is the order AppendTrackFixed plays them in.
     */
    private Track[] getTracks(List<TrackInfo> tracks) {
        Track[] result = new Track[tracks.size()];
        for (int i = 0; i < tracks.size(); ++i) {
            result[i] = tracks.get(i).Track;
        }
        return result;
    }

    /**
     * Builds a new list, so later inserts into tracks do not appear in it.
     */
    private List<String> getFragmentPaths(List<TrackInfo> tracks) {

        List<String> result = new ArrayList<>(tracks.size());
        for (int i = 0; i < tracks.size(); ++i) {
            result.add(tracks.get(i).Path);
        }

        return result;
    }

    /**
     * Fills each gap of more than one frame between consecutive real fragments with an encoded
     * black placeholder track. Returns maxDurationMs grown by the padding, so the later trim does
     * not cut real video to make room for it.
     */
    private long addRedundantFramesIfNecessary(List<TrackInfo> tracks,
                                               CompositeVideoInfo compositeVideoInfo,
                                               long maxDurationMs)
            throws IOException {

        VideoSettings settings = JalvibexEnvironment.getInstance().getVideoSettings();
        // One frame's duration in microseconds, the unit of the gap check and of the encoder's
        // frame duration.
        long frameTs = settings.getStandardFrameDuration(TimeUnit.MICROSECONDS);

        TrackInfo prevTrack = null;

        // i indexes the list as it grows; placeholderIndex numbers the placeholder files so that
        // each gap gets its own path.
        int i = 0;
        int placeholderIndex = 0;
        while (i < tracks.size()) {
            TrackInfo currTrack = tracks.get(i);

            // missing and placeholder tracks keep the previous track as reference
            if (currTrack == null || currTrack.IsPlaceholder) {
                ++i;
                continue;
            }

            try {

                // Padding needs a previous real track and its metadata, including a known duration
                // for the end timestamp.
                boolean needAddBlackFrames = prevTrack != null
                        && compositeVideoInfo != null
                        && compositeVideoInfo.get(prevTrack.Path).DurationMs != null;

                if (!needAddBlackFrames) {
                    prevTrack = currTrack;
                    ++i;
                    continue;
                }

                // The recorded timestamps are in ms; multiplying by 1000 turns them into µs to
                // match frameTs. For example, a previous end at 10000 ms and a current start at
                // 12500 ms give a 2,500,000 µs gap and add 2500 to maxDurationMs.
                long prevEndTs = 1000 * compositeVideoInfo.get(prevTrack.Path).getEndTimestamp();
                long currStartTs = 1000 * compositeVideoInfo.get(currTrack.Path).TimestampMs;

                // if we have time between tracks more than 1 frame
                if ((currStartTs - prevEndTs) > frameTs) {

                    String framesFilePart = settings.getFileExtension();
                    String framesFilePath = JalvibexEnvironment.getInstance().getResourceStore().getPlaceholderPath(framesFilePart, placeholderIndex);
                    // An old placeholder at the same index is removed before encoding into that
                    // path.
                    FileUtils.deleteFile(framesFilePath);

                    long framesDuration = 0;

                    MediaCodecWrapper mediaCodecVideoSaver = null;
                    try {

                        mediaCodecVideoSaver = new MediaCodecWrapper();
                        mediaCodecVideoSaver.setLogScope(Scope.Generation);
                        mediaCodecVideoSaver.initialize(settings);
                        mediaCodecVideoSaver.setOutputFilePath(framesFilePath);

                        // ARGB_8888 stores 4 bytes per pixel, so the buffer holds exactly one
                        // frame, for example 1280 × 720 × 4 = 3,686,400 bytes.
                        int bmpSizeBytes = settings.getFrameSize().getWidth() * settings.getFrameSize().getHeight() * 4;
                        Bitmap placeholderBitmap = getPlaceholderBitmap(settings);

                        ByteBuffer pixelsBuffer = ByteBuffer.allocateDirect(bmpSizeBytes);
                        placeholderBitmap.copyPixelsToBuffer(pixelsBuffer);

                        framesDuration = currStartTs - prevEndTs;
                        // One black frame is written that lasts the whole gap.
                        mediaCodecVideoSaver.addFramesToEnd(pixelsBuffer, 0, framesDuration);

                    } finally {
                        if (mediaCodecVideoSaver != null) {
                            // The wrapper is closed even when encoding fails, with the duration
                            // reached so far (0 if nothing was encoded).
                            mediaCodecVideoSaver.close(framesDuration);
                        }
                    }

                    maxDurationMs += (framesDuration / 1000);

                    Movie movieWithPlaceholders = MovieCreator.build(framesFilePath);
                    Track trackFrames = getFirstVideoTrack(movieWithPlaceholders);

                    // Inserted before the current track. The following ++i points i back at the
                    // current track, and the ++i at the end of the loop moves past it.
                    tracks.add(i, new TrackInfo(framesFilePath, trackFrames, true));

                    ++placeholderIndex;
                    ++i;
                }

            } catch (Exception e) {
                // A failed placeholder is logged and that gap stays unfilled. The current track
                // still becomes the reference for the next gap.
                LogWrapper.logException(sLogTag, "Couldn't add frames to the end of [" + currTrack.Path + "]", e, Scope.Generation);
            }

            prevTrack = currTrack;
            ++i;
        }

        return maxDurationMs;
    }

    /**
     * Walking from the newest track backwards, keeps the shortest tail whose total duration
     * reaches maxDurationMs. For example, durations 4000, 3000, 5000 with max 7000 keep the last
     * two. If the total never reaches it, all tracks stay. The result is a subList view, so later
     * inserts go through to the backing list.
     */
    private List<TrackInfo> removeRedundantTracks(List<TrackInfo> tracks, long maxDurationMs) {
        List<TrackInfo> result = tracks;

        long sumDurationMs = 0;
        for (int i = tracks.size() - 1; i >= 0; --i) {
            // Durations here come from sample timing, not from edit lists.
            sumDurationMs += getTrackDurationMs(tracks.get(i).Track);

            if (sumDurationMs >= maxDurationMs) {
                result = tracks.subList(i, tracks.size());
                break;
            }
        }

        return result;
    }

    /**
     * Unlimited length and no metadata mean that no track is dropped and no gap is padded.
     */
    private Movie merge(final String[] inputFiles) throws IOException {
        MergedMovie mergedMovie = merge(inputFiles, Long.MAX_VALUE, null);
        return mergedMovie.Movie;
    }

    /**
     * Walks the samples in order, adding up their start times in ms. It returns the index of the
     * last sync sample that starts at or before maxTimestampToTrimMs. For example, 40 ms samples
     * with sync numbers 1 and 26 give indices 0 and 25. Sample 25 starts at 1000 ms, so a limit of
     * 1000 returns 25 and a limit of 999 returns 0.
     */
    private long getLastSyncSampleIndex(Track videoTrack, long maxTimestampToTrimMs) {

        long[] durations = videoTrack.getSampleDurations();
        long[] syncSamplesIndices = videoTrack.getSyncSamples();

        // sync sample numbers start at 1, sample duration indices start at 0. A track without a
        // sync sample table (null) has only sync samples.
        HashSet<Long> indicesSet = new HashSet<>();
        for (long index : syncSamplesIndices != null ? syncSamplesIndices : new long[0]) {
            indicesSet.add(index - 1);
        }

        long lastSampleIndex = -1;
        long currentSampleIndex = 0;
        double currentDurationMs = 0;

        while (currentSampleIndex < durations.length) {

            // The check runs before the sample is examined, so a sample starting exactly at the
            // limit still counts.
            if (currentDurationMs > maxTimestampToTrimMs) {
                break;
            }

            if (syncSamplesIndices == null || indicesSet.contains(currentSampleIndex)) {
                lastSampleIndex = currentSampleIndex;
            }

            currentDurationMs += 1000 * getDurationInSeconds(durations[(int) currentSampleIndex], videoTrack);
            currentSampleIndex++;
        }

        return lastSampleIndex;
    }

    /**
     * Video tracks carry the "vide" handler. Returns null when the movie has none.
     */
    private Track getFirstVideoTrack(Movie movie) {
        List<Track> tracks = movie.getTracks();
        Track videoTrack = null;

        for (Track track : tracks) {
            if ("vide".equals(track.getHandler())) {
                videoTrack = track;
                break;
            }
        }
        return videoTrack;
    }

    /**
     * Sample durations are in track timescale ticks, so dividing by the timescale gives seconds.
     * For example, 3000 ticks at 90000 give about 0.0333 s.
     */
    private double getDurationInSeconds(long durationTs, Track videoTrack) {
        long timescale = videoTrack.getTrackMetaData().getTimescale();
        return (double) durationTs / (double) timescale;
    }

    /**
     * With useEdits, the first edit's segment duration, in seconds, is used. Otherwise the sample
     * duration in ticks is scaled, for example 450000 ticks at timescale 90000 give 5000 ms.
     */
    private long getTrackDurationMs(Track t, boolean useEdits)
    {
        if (useEdits && !CollectionUtils.isNullOrEmpty(t.getEdits())) {
            return Math.round(t.getEdits().get(0).getSegmentDuration() * 1000);
        } else {
            return Math.round((double) t.getDuration() / (double) t.getTrackMetaData().getTimescale() * 1000);
        }
    }

    private long getTrackDurationMs(Track t)
    {
        return getTrackDurationMs(t, false);
    }

    /**
     * An empty movie counts as 0 ms.
     */
    private long getMovieDurationMs(Movie m) {
        Track videoTrack = getFirstVideoTrack(m);
        return videoTrack == null ? 0 : getTrackDurationMs(videoTrack);
    }

    private void writeMovie(Movie movie, String resultPath) throws IOException {
        // RandomAccessFile in "rw" mode does not truncate, so an older, longer file at resultPath
        // would leave stale bytes after the new data.
        FileUtils.deleteFileOrThrow(resultPath);

        BasicContainer container = (BasicContainer) new DefaultMp4Builder().build(movie);

        FileChannel fileChannel = null;
        try {
            fileChannel = new RandomAccessFile(resultPath, "rw").getChannel();
            container.writeContainer(fileChannel);

        } finally {
            if (fileChannel != null)
            {
                fileChannel.close();
            }
        }
    }

    /**
     * When the edit list changes, the movie is written to fragmentPath and read back, and the
     * returned track comes from the reloaded file. Otherwise the original track is returned
     * unchanged.
     */
    private Track changeDurationAndReload(Movie movie, String fragmentPath, long durationMs) throws IOException {

        Track videoTrack = getFirstVideoTrack(movie);
        if (changeDuration(videoTrack, durationMs)) {
            writeMovie(movie, fragmentPath);
            movie = MovieCreator.build(fragmentPath);
            videoTrack = getFirstVideoTrack(movie);
        }
        return videoTrack;
    }

    /**
     * Only a track that already has an edit list is changed. Its edits are replaced by one edit
     * from media time 0 lasting durationMs, given in seconds, that keeps the old timescale and
     * rate. Returns false otherwise, and then nothing is written.
     */
    private boolean changeDuration(Track videoTrack, long durationMs) {
        boolean result = false;

        if (videoTrack == null) {
            return false;
        }

        if (!CollectionUtils.isNullOrEmpty(videoTrack.getEdits())) {
            Edit edit = videoTrack.getEdits().get(0);
            // For example, durationMs 7500 becomes a 7.5 s segment. Edits after the first are
            // dropped.
            Edit newEdit = new Edit(0,
                    edit.getTimeScale(),
                    edit.getMediaRate(),
                    durationMs / 1000.0);

            videoTrack.getEdits().clear();
            videoTrack.getEdits().add(newEdit);
            result = true;
        }

        return result;
    }

    /**
     * The bitmap is created once, at the frame size given by the first call's settings, filled
     * black, and returned on later calls.
     */
    private Bitmap getPlaceholderBitmap(VideoSettings videoSettings) {
        if (mPlaceholderBitmap == null) {
            mPlaceholderBitmap = Bitmap.createBitmap(
                    videoSettings.getFrameSize().getWidth(),
                    videoSettings.getFrameSize().getHeight(),
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(mPlaceholderBitmap);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);

            canvas.drawRect(0, 0, mPlaceholderBitmap.getWidth(), mPlaceholderBitmap.getHeight(), paint);
        }
        return mPlaceholderBitmap;
    }

    /**
     * A loaded track paired with its source path. IsPlaceholder marks encoded black padding, which
     * is skipped as a reference for gaps.
     */
    private static class TrackInfo
    {
        public TrackInfo(String path, Track track, boolean isPlaceholder) {
            Path = path;
            Track = track;
            IsPlaceholder = isPlaceholder;
        }

        public String Path;
        public Track Track;
        public boolean IsPlaceholder;
    }


    /**
     * Result of the internal merge. NewTargetLength is the length to trim to, grown by padding,
     * and EndTimestamp is the end of the last real fragment in ms. The two-argument constructor
     * gives end 0 and no fragment paths.
     */
    private static class MergedMovie {
        public MergedMovie(Movie movie, long newTargetLength) {
            this(movie, newTargetLength, 0, new ArrayList<String>());
        }

        public MergedMovie(Movie movie, long newTargetLength, long endTimestamp, List<String> fragmentPaths) {
            Movie = movie;
            NewTargetLength = newTargetLength;
            EndTimestamp = endTimestamp;
            FragmentPaths = fragmentPaths;
        }

        public Movie Movie;
        public long NewTargetLength;
        public long EndTimestamp;
        public List<String> FragmentPaths;
    }

    /**
     * Public result of mergeAndTrimFromStart. HasVideo is false when the span was computed from
     * fragment metadata without a video track.
     */
    public static class MovieInfo {

        public MovieInfo(long startTimestamp, long endTimestamp, List<String> fragmentPaths, boolean hasVideo) {
            StartTimestamp = startTimestamp;
            EndTimestamp = endTimestamp;
            FragmentPaths = fragmentPaths;
            HasVideo = hasVideo;
        }

        public long StartTimestamp;
        public long EndTimestamp;
        public List<String> FragmentPaths;
        public boolean HasVideo;

        /**
         * Carries over only the start and end; the fragment paths and the video flag are not
         * included.
         */
        public TimeStamps toTimestamps() {
            TimeStamps timeStamps = new TimeStamps();

            timeStamps.start = StartTimestamp;
            timeStamps.end = EndTimestamp;

            return timeStamps;
        }
    }
}

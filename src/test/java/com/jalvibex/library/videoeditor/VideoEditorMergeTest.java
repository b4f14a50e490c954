/*
 * Checks VideoEditor's merging and trimming against small MP4 fragments that the test writes into
 * a temporary folder. Each test first calls initialize to reset the SDK and get the current
 * PersistentCompositeVideoInfo. Then fragment registers a VideoInfoItem for each file path and
 * writes the file through writeVideo, which builds a one-track movie of TestTrack frames with
 * DefaultMp4Builder. Results are read back with MovieCreator, and openFiles counts the descriptors
 * into the temporary folder that the process still holds, to show the editor released the files it
 * read.
 */
package com.jalvibex.library.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.SubSampleInformationBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.SdkTestSupport;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.VideoInfoItem;

import org.junit.After;
import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoEditorMergeTest {
    /**
     * Each test gets a fresh folder that is deleted after it, and openFiles compares descriptor
     * targets against its root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() throws Exception {
        // Runs after every test, so environment state set up by initialize does not carry into the
        // next test.
        SdkTestSupport.reset();
    }

    @Test
    public void fragmentsAfterAnEventsOnlyOneMergeInOrderAndTrimFromAKeyFrame() throws Exception {
        PersistentCompositeVideoInfo info = initialize();

        // 30 frames of 1/30 s each: one second a fragment, key frames at 0 and 0.5 s in the first
        String older = fragment(info, 0, 30, null);
        // A fragment with no frames gets only an empty file and an item registered with false, and
        // the expected FragmentPaths below leave it out.
        String eventsOnly = fragment(info, 1000, 0, null);
        // Sync sample numbers are 1-based: sample 1 starts at 0 ms and sample 16 at 15 × 1/30 s =
        // 500 ms.
        String first = fragment(info, 2000, 30, new long[]{1, 16});
        String second = fragment(info, 3000, 30, null);
        String result = new File(tmp.getRoot(), "final.mp4").getPath();

        // Keeping 1400 ms of the 2000 ms held by first and second means cutting 600 ms from the
        // front of first.
        VideoEditor.MovieInfo movie = new VideoEditor().mergeAndTrimFromStart(
                new String[]{older, eventsOnly, first, second}, result, 1400, info);

        assertTrue(movie.HasVideo);
        // the older fragment is not needed for 1400 ms, and its file is closed as well
        assertEquals(Arrays.asList(first, second), movie.FragmentPaths);
        assertEquals(0, openFiles());
        // The end is the last fragment's 3000 ms timestamp plus its 1000 ms duration.
        assertEquals(4000, movie.EndTimestamp);
        // 600 ms to cut: the cut goes back to the key frame at 500 ms, leaving 1500 ms
        assertEquals(2500, movie.StartTimestamp);
        // The 60 frames of the two kept fragments, less the 15 frames before the 500 ms key frame,
        // leave 45.
        assertEquals(45, MovieCreator.build(result).getTracks().get(0).getSamples().size());
    }

    @Test
    public void editsCloseTheFilesTheyRead() throws Exception {
        PersistentCompositeVideoInfo info = initialize();
        // no sync sample table: every frame is a key frame
        String first = fragment(info, 1000, 30, null);
        String second = fragment(info, 2000, 30, null);
        String merged = new File(tmp.getRoot(), "merged.mp4").getPath();
        String trimmed = new File(tmp.getRoot(), "trimmed.mp4").getPath();
        VideoEditor editor = new VideoEditor();

        // Two 30-frame fragments merge into 60 frames, or 2000 ms.
        editor.merge(new String[]{first, second}, merged);
        // 400 ms is 12 frames of 1/30 s, so frames 0 to 11 go and 48 remain, which the last
        // assertion checks.
        editor.trimFromStart(merged, trimmed, 400);
        // The changed output is not inspected here; only its file handling counts, through
        // openFiles.
        editor.changeDuration(trimmed, new File(tmp.getRoot(), "changed.mp4").getPath(), 400);
        assertEquals(0, openFiles());
        // the cut falls on the frame that starts at 400 ms
        assertEquals(48, MovieCreator.build(trimmed).getTracks().get(0).getSamples().size());
    }

    private PersistentCompositeVideoInfo initialize() throws Exception {
        // Resetting here as well as in tearDown means the test does not depend on how the previous
        // test ended.
        SdkTestSupport.reset();
        HashMap<String, Object> options = new HashMap<>();
        options.put("VideoEnabled", false);
        // The environment is initialized on the Robolectric application with VideoEnabled set to
        // false, and the video info is read only after that.
        JalvibexEnvironment.getInstance().initialize(RuntimeEnvironment.getApplication(), options);
        return JalvibexEnvironment.getInstance().getCurrentVideoInfo();
    }

    /** How many files of the test folder the process holds open. */
    private int openFiles() {
        int count = 0;
        // Lists /proc/self/fd, where each entry is a symbolic link to an opened path, so the count
        // works only where that Linux procfs directory exists.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // Only descriptors pointing into the temporary folder count, so files the runner
                // or Robolectric keep open are ignored.
                count += Files.readSymbolicLink(fd.toPath()).startsWith(tmp.getRoot().toPath()) ? 1 : 0;
            } catch (IOException ignored) {
                // closed while listed
            }
        }
        return count;
    }

    private String fragment(PersistentCompositeVideoInfo info, long timestampMs, int frames, long[] syncSamples) throws IOException {
        // The timestamp in the name gives each fragment of a test its own file.
        File file = new File(tmp.getRoot(), "videoFragment_" + timestampMs + ".mp4");
        // The item is flagged by whether the fragment has frames, and DurationMs is one second to
        // match 30 frames of 1/30 s.
        VideoInfoItem item = new VideoInfoItem(timestampMs, frames > 0);
        item.DurationMs = 1000L;
        // Registering under the file path lets the editor find the item for each path it is given.
        info.put(file.getPath(), item);
        if (frames == 0) {
            file.createNewFile();
        } else {
            writeVideo(file, frames, syncSamples);
        }
        return file.getPath();
    }

    /** Writes an MP4 of frames of 1/30 s, as screen capture writes its fragments. */
    public static void writeVideo(File file, int frames, long[] syncSamples) throws IOException {
        Movie movie = new Movie();
        movie.addTrack(new TestTrack(frames, syncSamples));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The builder writes the movie's boxes into the file channel, and try-with-resources
            // closes the stream so files written by the test are not counted as open.
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }

    /** A video track of small fake frames at 30 frames a second. */
    private static class TestTrack extends AbstractTrack {
        /**
         * Each sample is five bytes: a 0,0,0,1 start code followed by the frame index, so no two
         * frames are equal.
         */
        private final List<Sample> mSamples = new ArrayList<>();
        /**
         * Each duration is 3000 ticks of the 90000 timescale, which is 1/30 s.
         */
        private final long[] mDurations;
        /**
         * Null means no sync sample table, which MP4 reads as every sample being a sync sample;
         * otherwise it holds 1-based sample numbers.
         */
        private final long[] mSyncSamples;
        private final SampleDescriptionBox mStsd = new SampleDescriptionBox();
        private final TrackMetaData mMetaData = new TrackMetaData();

        TestTrack(int frames, long[] syncSamples) {
            super("test");
            mDurations = new long[frames];
            Arrays.fill(mDurations, 3000);
            for (int i = 0; i < frames; i++) {
                mSamples.add(new SampleImpl(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, (byte) i})));
            }
            mSyncSamples = syncSamples;
            // A 16×16 visual sample entry gives the builder a video sample description that
            // matches the track metadata below.
            VisualSampleEntry entry = new VisualSampleEntry(VisualSampleEntry.TYPE3);
            entry.setWidth(16);
            entry.setHeight(16);
            mStsd.addBox(entry);
            // 90000 ticks a second with 3000-tick durations gives 30 frames a second.
            mMetaData.setTimescale(90000);
            mMetaData.setWidth(16);
            mMetaData.setHeight(16);
        }

        @Override
        public SampleDescriptionBox getSampleDescriptionBox() {
            return mStsd;
        }

        @Override
        public long[] getSampleDurations() {
            return mDurations;
        }

        @Override
        public long[] getSyncSamples() {
            // Returns the array as given, which may be null.
            return mSyncSamples;
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return mMetaData;
        }

        @Override
        public String getHandler() {
            // The vide handler type makes the track a video track in the written file.
            return "vide";
        }

        @Override
        public List<Sample> getSamples() {
            return mSamples;
        }

        @Override
        public SubSampleInformationBox getSubsampleInformationBox() {
            return null;
        }

        @Override
        public void close() {
        }
    }
}

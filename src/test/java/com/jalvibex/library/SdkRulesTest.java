/*
 * Checks single SDK rules under Robolectric: the events manager's time windows and trace merging,
 * logcat record parsing, the start of logcat watching, secure field masking, the touches poll and
 * crash hand-off. Most tests register a fragment with openFragment, feed events, and read back
 * what a write method produces through SdkTestSupport.written, which drains the storage worker
 * first. The SDK keeps its state in process-wide singletons, so tearDown clears them after every
 * test.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalvibex.library.crashes.CrashManager;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.events.manager.EventsManager;
import com.jalvibex.library.events.touches.TouchesCollector;
import com.jalvibex.library.logs.LogcatFileObserver;
import com.jalvibex.library.logs.LogsCollector;
import com.jalvibex.library.privacy.SecureViewsArea;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.tallevik.mobile.TestSupport;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the recording jobs rest on: the events store's time windows, logcat parsing, which
 * secure fields are masked, and what a crash hands on.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    /**
     * Threads that reach the default uncaught-exception handler installed in
     * crashIsHandedOnOnlyWhenUncaught; SdkTestSupport.reset removes that handler afterwards.
     */
    private final List<Thread> mUncaught = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // Stops the timer and storage workers and clears the singletons, so the next test builds a
        // new environment instead of inheriting this one's fragments and queued writes.
        SdkTestSupport.reset();
    }

    /**
     * Initializes the environment, builds the fragment path for start, registers it in the current
     * video info and points the events manager's file at it. The registration matters: written
     * lists its fragments from the video info entries, so an unregistered fragment would never be
     * read back.
     */
    private EventsManager openFragment(long start) {
        JalvibexEnvironment env = JalvibexEnvironment.getInstance();
        env.initialize(RuntimeEnvironment.getApplication(), null);
        String fragment = env.getResourceStore().getVideoFragmentPath(start, "mp4", false);
        env.getCurrentVideoInfo().put(fragment, new VideoInfoItem(start, false));
        env.getEventsManager().setEventsFilePath(fragment, start, true);
        return env.getEventsManager();
    }

    @Test
    public void eventsStoreKeepsTheFragmentWindow() throws Exception {
        // Queued before openFragment runs, so no fragment is open yet; its timestamp 5 is asserted
        // below to come out as 1000, the first fragment's start.
        JalvibexEnvironment.getInstance().getEventsManager().addSystemEvent(new GeneralEvent(5).withName("early"), true);
        EventsManager events = openFragment(1000);

        events.addLog(new LogEvent(900).withMessage("before the cutoff"));
        events.addLog(new LogEvent(1500).withMessage("in the window"));
        // Caps the window at 2000, so the 2500 log that follows falls outside it.
        events.setMaxTimestamp(2000);
        events.addLog(new LogEvent(2500).withMessage("after the fragment ended"));
        // Three trace samples: 800 lies before the fragment start 1000, and 1800 repeats the value
        // set at 1700.
        events.addSystemTrace("network", new TraceEvent(800).withValue("wifi"));
        events.addSystemTrace("network", new TraceEvent(1700).withValue("not_reachable"));
        events.addSystemTrace("network", new TraceEvent(1800).withValue("not_reachable"));

        // Read from the fragment start, as the bundle reads it.
        String logs = SdkTestSupport.written((generation, fragments, cutoff, output) ->
                events.writeLogsToFile(generation, fragments, 1000, output)).toString();
        // With cutoff 1000 and maximum 2000, 900 falls before the window and 2500 after it,
        // leaving only 1500.
        assertFalse(logs, logs.contains("before the cutoff"));
        assertTrue(logs, logs.contains("in the window"));
        assertFalse(logs, logs.contains("after the fragment ended"));

        // The trace value in effect at the fragment start is moved to the start.
        String traces = SdkTestSupport.written((generation, fragments, cutoff, output) ->
                events.writeSystemTracesToFile(generation, fragments, 1000, output)).toString();
        // Traced: wifi at 800 was in effect at 1000 and is moved there; not_reachable at 1700
        // stays; the repeat at 1800 adds no entry, since the array closes right after 1700.
        assertTrue(traces, traces.contains("{\"name\":\"network\",\"type\":\"string\",\"events\":[{\"value\":\"wifi\",\"timestamp\":1000},{\"value\":\"not_reachable\",\"timestamp\":1700}]}"));

        // An event queued before any fragment was open takes the first fragment's start.
        String systemEvents = SdkTestSupport.written(events::writeSystemEventsToFile).toString();
        assertTrue(systemEvents, systemEvents.contains("{\"name\":\"early\",\"timestamp\":1000}"));
    }

    @Test
    public void generationFolderKeepsItsNumberPastAThousand() throws Exception {
        // Stored before initialize so the environment starts on generation 1000, the first
        // four-digit number; the listing below must find the file under the same folder name the
        // path was built with.
        new JalvibexPreferences(RuntimeEnvironment.getApplication()).putCurrentGeneration(1000);
        JalvibexEnvironment env = JalvibexEnvironment.getInstance();
        env.initialize(RuntimeEnvironment.getApplication(), null);
        String fragment = env.getResourceStore().getVideoFragmentPath(5000, "mp4", false);
        FileUtils.touch(new File(fragment));
        assertEquals(Collections.singletonList(fragment), Arrays.asList(env.getResourceStore().getVideoFragmentFiles(1000, "mp4")));
    }

    @Test
    public void logcatRecordsAreParsedOnceWithTheirLevel() throws Exception {
        EventsManager events = openFragment(1000);
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        // Passed to the observer as its start; the first record, dated a minute earlier, is
        // asserted below to be left out.
        long now = System.currentTimeMillis();
        File logcat = File.createTempFile("logcat", ".txt");
        // Three records, each a bracketed header, message lines and a blank line: one from before
        // now, a warning with two message lines, and one with a hexadecimal thread id and a
        // lowercase level.
        FileUtils.write(logcat, "[ " + format.format(new Date(now - 60000)) + "  1: 2 E/Old ]\nbefore watching\n\n"
                + "[ " + format.format(new Date(now + 1000)) + "  1234: 5678 W/First ]\nfirst line\nsecond line\n\n"
                + "[ " + format.format(new Date(now + 2000)) + "  1234:0x1a2b d/Second ]\nsecond record\n\n", StandardCharsets.UTF_8);

        LogcatFileObserver observer = new LogcatFileObserver(logcat.getPath(), 0, now);
        // Strips the date from the header line: the header written as the date, two spaces and
        // 1234: 5678 W/First comes back as [ 1234: 5678 W/First ].
        observer.setRemoveTimestampFromMessage(true);
        observer.onEvent(0, null);
        // A second event with no new data; the count of three below shows records already read are
        // not added again.
        observer.onEvent(0, null);
        FileUtils.write(logcat, "[ " + format.format(new Date(now + 3000)) + "  1234: 5678 I/Third ]\nthird record\n\n", StandardCharsets.UTF_8, true);
        observer.onEvent(0, null);

        JSONArray logs = SdkTestSupport.written(events::writeLogsToFile).getJSONArray("logs");
        // First, Second and Third; Old predates the start time.
        assertEquals(3, logs.length());
        assertEquals(5, logs.getJSONObject(0).getInt("level"));
        assertEquals("[ 1234: 5678 W/First ]\nfirst line\nsecond line", logs.getJSONObject(0).getString("message"));
        assertEquals(now + 1000, logs.getJSONObject(0).getLong("timestamp"));
        assertEquals(3, logs.getJSONObject(1).getInt("level"));
        // The first line of the message is the header, so the record text is the second.
        assertEquals("third record", logs.getJSONObject(2).getString("message").split("\n")[1]);
        assertEquals(4, logs.getJSONObject(2).getInt("level"));
    }

    @Test
    public void logcatIsWatchedOnceAfterAPauseDuringItsStart() throws Exception {
        EventsManager events = openFragment(1000);
        LogsCollector collector = new LogsCollector();
        // The collector's private lock, reached by reflection; renaming that field breaks this
        // test.
        Field lock = LogsCollector.class.getDeclaredField("mSyncObject");
        lock.setAccessible(true);
        // While this block holds the lock, the start begun by resume stays blocked in
        // startLogcatListening; leaving the block lets it and whatever waits behind it run.
        synchronized (lock.get(collector)) {
            collector.resume();
            // Its start waits for the lock while the app pauses and resumes.
            TestSupport.idleUntil(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> thread.getKey().getState() == Thread.State.BLOCKED
                    && Arrays.toString(thread.getValue()).contains("startLogcatListening")));
            // Called only after the start thread is seen BLOCKED, so the pause and the second
            // resume land in the middle of the start.
            collector.pause();
            collector.resume();
        }
        SdkTestSupport.flushStorage();

        // Dated one second ahead, so the record is newer than the moment watching began, as older
        // records are dropped.
        String header = new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis() + 1000));
        File logcat = new File(JalvibexEnvironment.getInstance().getResourceStore().getLogcatFilePath());
        FileUtils.write(logcat, "[ " + header + "  1234: 5678 I/Tag ]\nonce\n\n", StandardCharsets.UTF_8, true);
        TestSupport.idleUntil(() -> SdkTestSupport.written(events::writeLogsToFile).toString().contains("once"));
        Thread.sleep(500);
        assertEquals(1, SdkTestSupport.written(events::writeLogsToFile).getJSONArray("logs").length());
    }

    @Test
    public void secureFieldsAreMaskedByTheirInputType() throws Exception {
        JalvibexEnvironment env = JalvibexEnvironment.getInstance();
        env.initialize(RuntimeEnvironment.getApplication(), null);
        env.setActivityLifecycleInfoProvider(new com.jalvibex.library.events.ActivityLifecycleHandler());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        // A password field and a URI field, both registered as secure below, so the two masking
        // rules can be told apart.
        EditText password = field(activity, layout, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText address = field(activity, layout, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        activity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();
        env.getSecureViewsManager().addSecureView(password);
        env.getSecureViewsManager().addSecureView(address);

        // A password field is masked only once it has had focus; any other secure field always.
        int[] location = new int[2];
        address.getLocationOnScreen(location);
        // Before any focus only the URI field is masked, and its state's top equals its top on
        // screen.
        assertEquals(Collections.singletonList(location[1]), tops(env));
        password.requestFocus();
        // Requests a layout pass after the focus, which the idle below runs; the next query then
        // finds two masked states.
        password.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, tops(env).size());
        // The layout measured the keyboard, which is hidden: no time shown is kept.
        assertFalse(env.getSecureViewsManager().isKeyboardWasShownInPeriod(0));
    }

    private static EditText field(Activity activity, LinearLayout layout, int inputType) {
        EditText field = new EditText(activity);
        field.setInputType(inputType);
        layout.addView(field, new LinearLayout.LayoutParams(200, 50));
        return field;
    }

    /**
     * Top coordinates of the masked view states the manager reports for the last 150 ms, in the
     * order it returns them.
     */
    private static List<Integer> tops(JalvibexEnvironment env) {
        long now = System.currentTimeMillis();
        SecureViewsArea area = env.getSecureViewsManager().getViewStatesForPeriod(now - 150, now, 1);
        List<Integer> tops = new ArrayList<>();
        for (int i = 0; i < area.States.size(); i++) {
            tops.add(area.States.get(i).Coordinates.top);
        }
        return tops;
    }

    @Test
    public void touchesPollWithoutSystemTraces() throws Exception {
        JalvibexEnvironment.getInstance().initialize(RuntimeEnvironment.getApplication(), null);
        new TouchesCollector();
        // A few 100 ms ticks run on the UI thread with no system traces generator set.
        Thread.sleep(350);
        // After 350 ms about three 100 ms ticks are due; idle runs them, and the test passes if
        // none throws while no system traces generator is set.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void crashIsHandedOnOnlyWhenUncaught() {
        // Installed before the crash manager is created; it records which thread reached it.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> mUncaught.add(thread));
        CrashManager crashManager = new CrashManager();
        List<CrashInfo> crashes = new ArrayList<>();
        crashManager.setListener(crashes::add);

        Thread thread = new Thread("worker");
        crashManager.onUncaughtException(thread, new IllegalStateException("handled"), false);
        // A crash passed with false reaches the listener, as crashes.get(0) shows below, but not
        // the default handler.
        assertTrue(mUncaught.isEmpty());
        crashManager.onUncaughtException(thread, new IllegalStateException("fatal"), true);
        assertEquals(Collections.singletonList(thread), mUncaught);

        CrashInfo crash = crashes.get(0);
        assertEquals("worker", crash.thread);
        assertEquals("java.lang.IllegalStateException", crash.exception);
        assertEquals("handled", crash.message);
        assertTrue(crash.stacktrace.contains("SdkRulesTest.crashIsHandedOnOnlyWhenUncaught"));
        assertTrue(crash.timestamp > 0);
    }
}

/*
 * Runs whole report flows against a local backend: setUp starts SdkBackendServer on a free port
 * with a file of accepted app tokens and an empty store folder, each test launches the SDK at it
 * and drives the report screens, and the store is inspected afterwards. awaitIssue waits for issue
 * i1, checks its status and that manifest.json lists exactly the other zip entries, then waits for
 * the send queue to empty. Tests that restart the app call SdkTestSupport.reset and launch again,
 * and a restarted server reuses mPort so the endpoint still reaches it.
 */
package com.jalvibex.library.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.tallevik.mobile.TestSupport.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;
import com.jalvibex.backend.SdkBackendServer;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.R;
import com.jalvibex.library.SdkTestSupport;
import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.serverapi.data.Manifest;
import com.jalvibex.library.serverapi.data.Stream;
import com.jalvibex.library.videoeditor.VideoEditorMergeTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The SDK's report jobs, from its launch to what the backend replacement receives.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkReportJobsTest {
    /**
     * The only token written to the accepted-apps file; rejectedAppTokenStopsSending launches with
     * another.
     */
    private static final String TOKEN = "test-app";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File mApps;
    private File mStore;
    private SdkBackendServer mServer;
    private int mPort;
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clears state left by an earlier test class before this test's server starts.
        SdkTestSupport.reset();
        mApps = tmp.newFile("apps");
        Files.write(mApps.toPath(), (TOKEN + "\n").getBytes(StandardCharsets.UTF_8));
        mStore = tmp.newFolder("store");
        // Port 0 lets the server pick a free port, read back into mPort so later servers can bind
        // the same one.
        mServer = new SdkBackendServer(0, mApps, mStore).start();
        mPort = mServer.getPort();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        SdkTestSupport.reset();
    }

    @Test
    public void shakeAnnotateAndSendDeliversBundleWithExactManifest() throws Exception {
        SensorManager sensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Added before launch, so the sensor manager already has it when the SDK starts.
        shadowOf(sensors).addSensor(accelerometer);
        launch(TOKEN);
        awaitSession();
        seedScreenshot();
        seedVideo();

        // A single reading of 40 along x counts as the shake; startReport then checks that it
        // opened SendBundleActivity.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{40, 0, 0}).build());
        SendBundleActivity report = startReport(shadowOf(mApp).getNextStartedActivity());

        report.findViewById(R.id.jalvibex_report_screenshot).performClick();
        // The screenshot tap starts the editor for a result; its intent is kept to pass the result
        // back.
        Intent editIntent = shadowOf(report).getNextStartedActivityForResult().intent;
        EditScreenshotActivity edit = Robolectric.buildActivity(EditScreenshotActivity.class, editIntent).setup().visible().get();
        View canvas = ((ViewGroup) edit.findViewById(R.id.jalvibex_report_canvas)).getChildAt(0);
        // One stroke from (5,5) through (30,30) to (60,40), with event times 0, 10 and 20 ms,
        // drawn on the canvas view.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 30, 30, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 40, 0));
        edit.findViewById(R.id.jalvibex_report_done).performClick();
        // Robolectric does not deliver the editor's result by itself, so its code and intent are
        // handed to the report by hand.
        shadowOf(report).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        ((EditText) report.findViewById(R.id.jalvibex_report_description)).setText("The list is empty");
        ((EditText) report.findViewById(R.id.jalvibex_report_email)).setText("tester@example.com");
        report.findViewById(R.id.jalvibex_report_send).performClick();

        // The issue must reach completed; its request carries the Bug type and the description,
        // and its zip both the annotated screenshot and the final video.
        File issue = awaitIssue("completed");
        String request = read(new File(issue, "issue.json"));
        assertTrue(request, request.contains("\"type\":\"Bug\"") && request.contains("The list is empty"));
        Set<String> files = zipEntries(new File(issue, "bundle.zip"));
        assertTrue(files.contains(ResourceStore.getAnnotatedScreenshotFileName()));
        assertTrue(files.contains(ResourceStore.getFinalVideoFileName("mp4")));
    }

    @Test
    public void discardRemovesTheGenerationAndSendsNothing() throws Exception {
        launch(TOKEN);
        awaitSession();
        // the next run records into generation 1234, a number that formats with a separator
        JalvibexEnvironment.getInstance().getPreferences().putCurrentGeneration(1234);
        // Only the in-memory state is dropped; the stored generation is read by the next launch.
        SdkTestSupport.reset();
        launch(TOKEN);
        // Read back rather than assumed, and its folder is awaited before the report opens.
        int generation = JalvibexEnvironment.getInstance().getResourceStore().getCurrentBundleGeneration();
        final File folder = generationFolder(generation);
        idleUntil(folder::isDirectory);

        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification's content intent is unwrapped to the Intent it carries, which
        // opens the report the way a tap would.
        Intent fromNotification = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        SendBundleActivity report = startReport(fromNotification);
        // Taken before the discard, to show later that the next generation gets a different bundle
        // id.
        String bundleId = JalvibexEnvironment.getInstance().getCurrentVideoInfo().getBundleId();
        report.findViewById(R.id.jalvibex_report_discard).performClick();
        // Discarding asks for confirmation; the dialog's positive button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();

        // the queue is stored once the folder is gone
        idleUntil(() -> !folder.exists() && JalvibexEnvironment.getInstance().getPreferences().getGenerationInfosToSend() != null);
        assertTrue(report.isFinishing());
        // Generation 1234 becomes 1235 once the discard is done.
        assertEquals(generation + 1, JalvibexEnvironment.getInstance().getResourceStore().getCurrentBundleGeneration());
        // the next generation goes into a bundle of its own, kept over a restart
        assertNotEquals(bundleId, JalvibexEnvironment.getInstance().getPreferences().getCurrentVideoInfo().getBundleId());
        assertTrue(JalvibexEnvironment.getInstance().getPreferences().getGenerationInfosToSend().isEmpty());
        assertEquals(0, mStore.list().length);
    }

    @Test
    public void reportWaitsWhileServerIsDownAndGoesWithRenewedSession() throws Exception {
        launch(TOKEN);
        awaitSession();
        // Kept to show later that the request went out under a renewed session, not this one.
        String firstToken = JalvibexEnvironment.getInstance().getPreferences().getServerSession().access_token;
        mServer.stop();

        // Opened directly by intent, since this test needs no shake or notification.
        SendBundleActivity report = startReport(new Intent(mApp, SendBundleActivity.class));
        report.findViewById(R.id.jalvibex_report_send).performClick();
        // The send is attempted with the server stopped, so after 1.5 s of idling nothing has
        // reached the store.
        idleFor(1500);
        assertEquals(0, mStore.list().length);

        // The app restarts and fails again: the report stays queued over the next restart.
        SdkTestSupport.reset();
        launch(TOKEN);
        idleFor(1500);
        assertEquals(1, JalvibexEnvironment.getInstance().getPreferences().getGenerationInfosToSend().size());

        // A new server knows no session: the client renews its own and sends.
        mServer = new SdkBackendServer(mPort, mApps, mStore).start();
        // Same port and store, so the client's endpoint reaches it and the issue still lands as
        // i1.
        File issue = awaitIssue("completed");
        String request = read(new File(issue, "issue.json"));
        assertFalse(request.contains(firstToken));
    }

    @Test
    public void crashOfOneRunIsSentAsCrashReportByTheNext() throws Exception {
        launch(TOKEN);
        awaitSession();
        // Stopped before the crash, so this run cannot send the crash report itself.
        mServer.stop();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        // Java runs the uncaught handler on the dying thread before it ends, so join returns after
        // the SDK has handled the crash.
        crashing.join();

        SdkTestSupport.reset();
        // The server comes back before the next launch, which finds the crash and sends it.
        mServer = new SdkBackendServer(mPort, mApps, mStore).start();
        launch(TOKEN);

        File issue = awaitIssue("completed");
        assertTrue(read(new File(issue, "issue.json")).contains("\"type\":\"Crash\""));
        try (ZipFile zip = new ZipFile(new File(issue, "bundle.zip"))) {
            // The exception message from the previous run is inside the bundle's crash.json.
            assertTrue(read(zip, "crash.json").contains("boom"));
        }
    }

    @Test
    public void rejectedAppTokenStopsSending() throws Exception {
        launch("unknown-app");
        // The server answers the unknown token and the client marks its stored session invalid.
        idleUntil(() -> {
            com.jalvibex.library.serverapi.data.CreateSessionResponse s = JalvibexEnvironment.getInstance().getPreferences().getServerSession();
            return s != null && s.isInvalid;
        });

        SendBundleActivity report = startReport(new Intent(mApp, SendBundleActivity.class));
        report.findViewById(R.id.jalvibex_report_send).performClick();
        // With an invalid session nothing goes out: 3 s later the store is empty and the report is
        // still queued.
        idleFor(3000);
        assertEquals(0, mStore.list().length);
        assertEquals(1, JalvibexEnvironment.getInstance().getPreferences().getGenerationInfosToSend().size());
    }

    @Test
    public void fragmentsToMergeStopAtTheFinalVideoLength() throws Exception {
        // the store alone, with no recording of its own
        JalvibexEnvironment env = JalvibexEnvironment.getInstance();
        // An empty options map and no launch, so only the resource store and video settings are
        // used.
        env.initialize(mApp, new HashMap<String, Object>());
        long now = System.currentTimeMillis();
        // three fragments of half the final length each: the oldest is not needed
        for (long timestamp : new long[]{now - 3000, now - 2000, now - 1000}) {
            File file = new File(env.getResourceStore().getVideoFragmentPath(timestamp, "mp4", false));
            file.getParentFile().mkdirs();
            // Left empty: only the recorded durations give the fragments' lengths here.
            file.createNewFile();
            VideoInfoItem item = new VideoInfoItem(timestamp, false);
            // Half the maximum final length in ms: with a maximum of D seconds each fragment lasts
            // D times 500 ms, so the two newest together make D seconds and the oldest is not
            // needed.
            item.DurationMs = env.getVideoSettings().getMaxFinalVideoDurationSec() * 500L;
            env.getCurrentVideoInfo().put(file.getPath(), item);
        }
        String[] files = env.getResourceStore().getVideoFragmentFiles(env.getResourceStore().getCurrentBundleGeneration(), "mp4");
        assertEquals(2, files.length);
        // The kept files start with the older of the two, named with an underscore and its
        // timestamp.
        assertTrue(files[0], files[0].endsWith("_" + (now - 2000) + ".mp4"));
    }

    @Test
    public void sessionAnsweredWithAnHttpErrorFailsWithThatError() throws Exception {
        // the server knows no such path and answers 404
        launch(TOKEN, "http://127.0.0.1:" + mPort + "/v2/");
        // Waits until the session task exists, then get blocks for its result.
        idleUntil(() -> SendBundleManager.getInstance().getCreateSessionTask() != null);
        Exception error = SendBundleManager.getInstance().getCreateSessionTask().get().getError();
        // The failure must carry the HTTP status, not just a generic error.
        assertTrue(String.valueOf(error), error.getMessage().contains("404"));
    }

    private void launch(String token) {
        launch(token, "http://127.0.0.1:" + mPort + "/");
    }

    // The SDK is launched from the first activity's onCreate, as the facade asks.
    private void launch(String token, String endpoint) {
        // Created but not started, so launch runs in the state an onCreate call would see; start,
        // resume and visible follow it.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", endpoint);
        options.put("VideoEnabled", false);
        Jalvibex.launch(controller.get(), token, options);
        controller.start().resume().visible();
        // Runs the tasks the launch posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    private SendBundleActivity startReport(Intent intent) {
        // Fails with the started class name if the intent opens anything else.
        assertEquals(SendBundleActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SendBundleActivity.class, intent).setup().visible().get();
    }

    /** A frame as screen capture keeps it when video is recorded. */
    private void seedScreenshot() {
        Bitmap frame = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        JalvibexEnvironment.getInstance().getResourceStore().setInitialScreenshot(frame);
        // The flag marks that a screenshot exists, next to the bitmap itself.
        JalvibexEnvironment.getInstance().getPreferences().putHaveScreenshot(true);
    }

    /** Two one-second video fragments just before the recording, as screen capture leaves them. */
    private void seedVideo() throws IOException {
        JalvibexEnvironment env = JalvibexEnvironment.getInstance();
        long now = System.currentTimeMillis();
        for (long timestamp : new long[]{now - 2000, now - 1000}) {
            File file = new File(env.getResourceStore().getVideoFragmentPath(timestamp, "mp4", false));
            file.getParentFile().mkdirs();
            // Each fragment is a real encoded video written by VideoEditorMergeTest.writeVideo,
            // registered with a 1000 ms duration.
            VideoEditorMergeTest.writeVideo(file, 30, null);
            VideoInfoItem item = new VideoInfoItem(timestamp, true);
            item.DurationMs = 1000L;
            env.getCurrentVideoInfo().put(file.getPath(), item);
        }
    }

    private void awaitSession() throws Exception {
        idleUntil(() -> JalvibexEnvironment.getInstance().getPreferences().getServerSession() != null);
    }

    /**
     * Waits for an issue with the given recording status, then checks that its bundle's
     * manifest.json lists exactly the other files of the zip.
     */
    private File awaitIssue(String status) throws Exception {
        final File issue = new File(mStore, "i1");
        // Waits for a non-empty status file before reading the issue.
        idleUntil(() -> new File(issue, "status").length() > 0);  // the server writes it after creating it
        assertEquals(status, read(new File(issue, "status")));

        try (ZipFile zip = new ZipFile(new File(issue, "bundle.zip"))) {
            Manifest manifest = new Gson().fromJson(read(zip, "manifest.json"), Manifest.class);
            Set<String> listed = new HashSet<>();
            for (Stream stream : manifest.files) {
                listed.add(stream.filename);
            }
            Set<String> zipped = zipEntries(new File(issue, "bundle.zip"));
            // manifest.json does not list itself, so it is left out of the comparison; an extra or
            // missing file on either side fails.
            zipped.remove("manifest.json");
            assertEquals(zipped, listed);
        }
        // Sent generations leave the queue.
        idleUntil(() -> JalvibexEnvironment.getInstance().getPreferences().getGenerationInfosToSend().isEmpty());
        return issue;
    }

    private File generationFolder(int generation) {
        // The generation folder is the parent of that generation's bundle path.
        return new File(JalvibexEnvironment.getInstance().getResourceStore().getBundlePath(generation, null)).getParentFile();
    }

    private static Set<String> zipEntries(File file) throws IOException {
        Set<String> names = new HashSet<>();
        try (ZipFile zip = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                // Names include any directory entries of the zip.
                names.add(e.nextElement().getName());
            }
        }
        return names;
    }

    private static String read(ZipFile zip, String name) throws IOException {
        // A missing entry makes getEntry return null, and getInputStream then throws.
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Unlike a single idle, keeps running the main looper every 50 ms until the time is up, so
     * tasks that background work posts late are run too; 1500 ms gives about 30 rounds.
     */
    private static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}

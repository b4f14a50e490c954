/*
 * Robolectric tests launch the SDK through SdkTestSupport and check what each recorder writes:
 * traces, screen events, logs, touches on the overlay dialog, network calls, exceptions stored per
 * generation, and secure-view masking. Network calls are seen through the connection wrapper and
 * both OkHttp interceptors. SdkTestSupport.reset runs before and after every test. written(...)
 * feeds one EventsManager writer and returns the JSON it produced, which assertions search as text
 * or walk as arrays. Where output shows up only later, tests idle until it appears.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.encode.mediacodec.VideoUtilities;
import com.jalvibex.library.events.ActivityLifecycleHandler;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.events.manager.EventsManager;
import com.jalvibex.library.events.touches.ListenTouchesDialog;
import com.jalvibex.library.network.OkHttpInterceptor;
import com.jalvibex.library.network.OldOkHttpInterceptor;
import com.jalvibex.library.privacy.SecureViewsArea;
import com.jalvibex.library.privacy.SecureViewsAreaType;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Okio;

import static com.tallevik.mobile.TestSupport.idleUntil;
import static com.jalvibex.library.SdkTestSupport.written;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK launched from a screen as the app does, recording events only (Robolectric gives no
 * screen video), and what the events manager writes into the current generation's files.
 */
@RunWith(RobolectricTestRunner.class)
public class JalvibexTest {
    // a fresh SDK each test, also after a screen of the app launched it
    @Before
    @After
    public void tearDown() throws Exception {
        // As both @Before and @After, this resets state on each side of every test.
        SdkTestSupport.reset();
    }

    @Test
    public void launchSetsUpEventsOnlyRecording() throws Exception {
        // Logging before launch must do nothing harmful, and in particular must install no
        // uncaught-exception handler.
        Jalvibex.log("before launch", JalvibexLogLevel.Info);
        Jalvibex.logException(new IllegalStateException("before launch"));
        assertNull(Thread.getDefaultUncaughtExceptionHandler());

        // Launch installs that handler and records that video is off, as
        // NoVideoReason.UserDisabled.
        SdkTestSupport.launch();
        JalvibexEnvironment env = JalvibexEnvironment.getInstance();
        assertNotNull(env.getPreferences().getAppId());
        assertNotNull(env.getBuildUUID());
        assertTrue(env.getActivityLifecycleInfoProvider() instanceof ActivityLifecycleHandler);
        assertNotNull(env.getSystemTracesGenerator());
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler());
        assertEquals(JalvibexEnvironment.NoVideoReason.UserDisabled, env.getNoVideoReason());

        // The first video fragment is an empty file under capture/0, the first generation, and is
        // marked as having no video.
        Map.Entry<String, VideoInfoItem> fragment = env.getCurrentVideoInfo().getEntries().iterator().next();
        assertFalse(fragment.getValue().HasVideo);
        assertEquals(0, new File(fragment.getKey()).length());
        assertTrue(fragment.getKey().contains("/capture/0/videoFragment_"));

        // The fragment starts with the app and capture state the lifecycle handler gives.
        String traces = written(env.getEventsManager()::writeSystemTracesToFile).toString();
        // Traces are matched on the JSON text with their first event value: the app is in the
        // foreground and capture is active.
        assertTrue(traces, traces.contains("{\"name\":\"app_state\",\"type\":\"string\",\"events\":[{\"value\":\"foreground\""));
        assertTrue(traces, traces.contains("{\"name\":\"capture\",\"type\":\"string\",\"events\":[{\"value\":\"active\""));
    }

    @Test
    public void recordsScreensTouchesLogsAndSystemTraces() throws Exception {
        // Opening SecondActivity after launch makes the SDK show its touch overlay dialog, which
        // the test then feeds directly.
        SdkTestSupport.launch();
        EventsManager events = JalvibexEnvironment.getInstance().getEventsManager();
        Robolectric.buildActivity(SdkTestSupport.SecondActivity.class).setup();

        ListenTouchesDialog overlay = (ListenTouchesDialog) ShadowDialog.getLatestDialog();
        // A down and an up at the same point, 50 ms apart, make one touch whose begin and end
        // events share an id.
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 90, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 60, 90, 0));

        // Warning level is written as 5 in the log JSON.
        Jalvibex.log("hello from the app", JalvibexLogLevel.Warning);
        // The appended logcat-style entry is dated one second ahead of now. It is expected back as
        // a level 6 message holding its header and first line.
        String header = new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis() + 1000));
        File logcat = new File(JalvibexEnvironment.getInstance().getResourceStore().getLogcatFilePath());
        FileUtils.write(logcat, "[ " + header + "  1234:0x1f E/Tag ]\nlogcat says hi\n\n", StandardCharsets.UTF_8, true);

        // Log reading and memory traces arrive later, so the test idles until both appear before
        // it reads any output.
        idleUntil(() -> written(events::writeLogsToFile).toString().contains("logcat says hi")
                && written(events::writeSystemTracesToFile).toString().contains("ram_mem_system_free"));

        JSONArray logs = written(events::writeLogsToFile).getJSONArray("logs");
        String logsText = logs.toString();
        assertTrue(logsText, logsText.contains("{\"level\":5,\"message\":\"hello from the app\""));
        assertTrue(logsText, logsText.contains("\"level\":6,\"message\":\"[ 1234:0x1f E\\/Tag ]\\nlogcat says hi\""));

        // Resuming SecondActivity is recorded as an ActivityResumed system event with the class
        // name, and the same name appears as a trace value.
        String screens = written(events::writeSystemEventsToFile).toString();
        assertTrue(screens, screens.contains("\"name\":\"ActivityResumed\",\"params\":{\"name\":\"com.jalvibex.library.SdkTestSupport$SecondActivity\"}"));
        String traces = written(events::writeSystemTracesToFile).toString();
        assertTrue(traces, traces.contains("\"value\":\"com.jalvibex.library.SdkTestSupport$SecondActivity\""));

        JSONArray touches = written(events::writeTouchEventsJson).getJSONArray("events");
        assertEquals(2, touches.length());
        JSONObject begin = touches.getJSONObject(0);
        JSONObject end = touches.getJSONObject(1);
        assertEquals("begin", begin.getString("type"));
        assertEquals("end", end.getString("type"));
        assertEquals(begin.getString("id"), end.getString("id"));
        // Touch positions are written in density-independent units: overlay offset plus event
        // position, divided by the normalized density and rounded. For example, offset 0, x 60 and
        // density 2 give 30.
        float density = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getNormalizedDisplayDensity(overlay.getContext());
        assertEquals(Math.round((overlay.getLocationOnScreen()[0] + 60) / density), begin.getInt("x"));
        assertEquals(Math.round((overlay.getLocationOnScreen()[1] + 90) / density), begin.getInt("y"));
    }

    @Test
    public void touchesReachAPopupUnderTheOverlay() throws Exception {
        SdkTestSupport.launch();
        Activity activity = Robolectric.buildActivity(SdkTestSupport.SecondActivity.class).setup().get();
        ListenTouchesDialog overlay = (ListenTouchesDialog) ShadowDialog.getLatestDialog();
        List<MotionEvent> received = new ArrayList<>();
        View content = new View(activity);
        content.setOnTouchListener((view, event) -> received.add(MotionEvent.obtain(event)));
        // The overlay's content sits below a status bar.
        overlay.getWindow().getDecorView().setPadding(0, 40, 0, 0);
        // The popup is placed at 20, 30 in the activity's window; idling the main looper lays it
        // out before its position is read.
        new PopupWindow(content, 100, 100).showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, 20, 30);
        shadowOf(Looper.getMainLooper()).idle();

        // A touch at the popup's middle, in the overlay's own coordinates.
        int[] popup = new int[2];
        // The down event is placed at the popup's middle relative to the overlay. Receiving it
        // once at 50, 50 shows the overlay mapped its local point through the screen into the
        // popup, despite the 40 px padding.
        content.getLocationOnScreen(popup);
        int[] offset = overlay.getLocationOnScreen();
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, popup[0] + 50 - offset[0], popup[1] + 50 - offset[1], 0));
        assertEquals(1, received.size());
        assertEquals(50, received.get(0).getX(), 0.5);
        assertEquals(50, received.get(0).getY(), 0.5);
    }

    @Test
    public void recordsNetworkRequestsWithBodies() throws Exception {
        SdkTestSupport.launch();
        // Port 0 lets the system pick a free port; the handler echoes the request body inside a
        // got field.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] request = IOUtils.toByteArray(exchange.getRequestBody());
            byte[] response = ("{\"got\":" + new String(request, StandardCharsets.UTF_8) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // An empty Charset header leaves the default charset.
            exchange.getResponseHeaders().add("Charset", "");
            exchange.sendResponseHeaders(200, response.length);
            exchange.getResponseBody().write(response);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // A plain HttpURLConnection POST with no interceptor added; it must still show up in
            // the recorded network events below.
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "/url").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write("{\"a\":1}".getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, connection.getResponseCode());
            assertEquals("{\"got\":{\"a\":1}}", IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8));
            connection.getInputStream().close();

            // OkHttp 3 is recorded through OkHttpInterceptor on the client builder, and OkHttp 2
            // through OldOkHttpInterceptor on its interceptor list.
            OkHttpClient okHttp3 = new OkHttpClient.Builder().addInterceptor(new OkHttpInterceptor()).build();
            assertEquals("{\"got\":{\"b\":2}}", okHttp3.newCall(new Request.Builder().url(base + "/ok3")
                    .post(RequestBody.create(MediaType.parse("application/json"), "{\"b\":2}")).build()).execute().body().string());

            com.squareup.okhttp.OkHttpClient okHttp2 = new com.squareup.okhttp.OkHttpClient();
            okHttp2.interceptors().add(new OldOkHttpInterceptor());
            assertEquals("{\"got\":{\"c\":3}}", okHttp2.newCall(new com.squareup.okhttp.Request.Builder().url(base + "/ok2")
                    .post(com.squareup.okhttp.RequestBody.create(com.squareup.okhttp.MediaType.parse("application/json"), "{\"c\":3}"))
                    .build()).execute().body().string());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
        // On a device the platform's own HTTP stack hands out error bodies as okio streams; an
        // error with an empty Charset header is still posted.
        HttpURLConnection deviceStack = new HttpURLConnection(new URL(base + "/device")) {
            // The stub never opens a socket: it reports 500, an empty Charset header, and an error
            // body served as an okio-buffered stream.
            @Override public void connect() {}
            @Override public void disconnect() {}
            @Override public boolean usingProxy() { return false; }
            @Override public int getResponseCode() { return 500; }
            @Override public String getHeaderField(String name) { return "Charset".equals(name) ? "" : null; }
            @Override public InputStream getErrorStream() {
                return Okio.buffer(Okio.source(new ByteArrayInputStream("{\"e\":1}".getBytes(StandardCharsets.UTF_8)))).inputStream();
            }
        };
        // The wrapper class is not public, so it is built by reflection around the stub; its
        // getResponseCode passes the stub's 500 through and leaves an errors event for that URL.
        Constructor<?> wrap = Class.forName("com.jalvibex.library.network.HttpConnectionWrapper").getDeclaredConstructor(HttpURLConnection.class);
        wrap.setAccessible(true);
        assertEquals(500, ((HttpURLConnection) wrap.newInstance(deviceStack)).getResponseCode());

        // Each echoed request needs a before event with method and request body and a complete
        // event with status and response body, paired by id.
        JSONArray network = written(JalvibexEnvironment.getInstance().getEventsManager()::writeNetworkEventsJson).getJSONArray("events");
        assertEquals(500, find(network, base + "/device", "errors").getInt("status"));
        String[][] expected = {{"/url", "{\"a\":1}", "{\"got\":{\"a\":1}}"}, {"/ok3", "{\"b\":2}", "{\"got\":{\"b\":2}}"}, {"/ok2", "{\"c\":3}", "{\"got\":{\"c\":3}}"}};
        for (String[] request : expected) {
            JSONObject before = find(network, base + request[0], "before");
            JSONObject complete = find(network, base + request[0], "complete");
            assertEquals("POST", before.getString("method"));
            assertEquals(request[1], before.getJSONObject("custom").getString("body"));
            assertEquals(200, complete.getInt("status"));
            assertEquals(request[2], complete.getJSONObject("custom").getString("body"));
            assertEquals(before.getString("id"), complete.getString("id"));
        }
    }

    @Test
    public void recordsHandledExceptionAndCrashInTheirGenerations() throws Exception {
        // launch returns the launching activity, used later to find the capture activity it
        // started.
        Activity activity = SdkTestSupport.launch();
        ResourceStore store = JalvibexEnvironment.getInstance().getResourceStore();

        // A handled exception closes generation 0: after the flush, bundle 0 holds a NonFatal
        // issue and the current generation is 1.
        Jalvibex.logException(new IllegalStateException("handled"));
        SdkTestSupport.flushStorage();
        SendBundleInfo handled = store.getBundleInfo(0, StorageType.Internal);
        assertEquals(CreateIssueRequest.Type.NonFatal, handled.Type);
        assertEquals("handled", handled.CrashInfo.message);
        assertEquals(1, store.getCurrentBundleGeneration());

        // Recording goes on in the next generation.
        SdkTestSupport.startCapture(shadowOf(activity).getNextStartedActivity());
        idleUntil(() -> JalvibexEnvironment.getInstance().getCurrentVideoInfo().getEntries().toString().contains("/capture/1/"));

        // An uncaught throw goes to the SDK's default handler on the dying thread, so join returns
        // only after the Crash bundle for generation 1 is stored with the thread name, stack trace
        // and a video bundle id.
        Thread crashing = new Thread(() -> {
            throw new IllegalArgumentException("crash");
        }, "crashing");
        crashing.start();
        crashing.join();
        SendBundleInfo crash = store.getBundleInfo(1, StorageType.Internal);
        assertEquals(CreateIssueRequest.Type.Crash, crash.Type);
        assertEquals("crashing", crash.CrashInfo.thread);
        assertTrue(crash.CrashInfo.stacktrace.contains("IllegalArgumentException: crash"));
        assertFalse(crash.VideoInfo.getBundleId().isEmpty());
    }

    @Test
    public void hidesSecureScreensAndViews() throws Exception {
        Activity activity = SdkTestSupport.launch();
        JalvibexEnvironment env = JalvibexEnvironment.getInstance();

        // A 40 by 20 view is placed at margins 10 and 30; idling lays it out, so its screen
        // position is known before it is marked secure.
        TextView secret = new TextView(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(40, 20);
        params.leftMargin = 10;
        params.topMargin = 30;
        activity.addContentView(secret, params);
        shadowOf(Looper.getMainLooper()).idle();
        env.getSecureViewsManager().addSecureView(secret);

        long now = System.currentTimeMillis();
        // The last 150 ms yield the view's rect in screen coordinates, matching its location and
        // size.
        SecureViewsArea area = env.getSecureViewsManager().getViewStatesForPeriod(now - 150, now,
                env.getDeviceInfoProvider().getScreenOrientation(activity));
        assertEquals(SecureViewsAreaType.Rects, area.AreaType);
        Rect rect = area.States.get(0).Coordinates;
        int[] location = new int[2];
        secret.getLocationOnScreen(location);
        assertEquals(new Rect(location[0], location[1], location[0] + 40, location[1] + 20), rect);

        // The frame is painted black inside the rect only.
        int width = rect.right + 2;
        ByteBuffer frame = ByteBuffer.allocateDirect(width * (rect.bottom + 2) * 4);
        for (int i = 0; i < frame.capacity(); i++) {
            frame.put(i, (byte) 0x7f);
        }
        // The rect is passed in left, right, top, bottom order, with width * 4 as the frame's row
        // length in bytes.
        IntBuffer rects = IntBuffer.wrap(new int[]{rect.left, rect.right, rect.top, rect.bottom});
        VideoUtilities.hideRects(frame, frame.capacity(), rects, 1, width * 4, 4);
        // The first byte of the rect's top-left pixel, at (top * width + left) * 4, becomes 0,
        // while the pixel just left of it and one row below the bottom edge keep 0x7f.
        assertEquals(0, frame.get((rect.top * width + rect.left) * 4));
        assertEquals(0x7f, frame.get((rect.top * width + rect.left - 1) * 4));
        assertEquals(0x7f, frame.get(((rect.bottom + 1) * width + rect.left) * 4));

        // On a secure screen capture pauses and touches are not recorded.
        ((ActivityLifecycleHandler) env.getActivityLifecycleInfoProvider()).addSecureActivity(SdkTestSupport.SecondActivity.class.getName());
        Robolectric.buildActivity(SdkTestSupport.SecondActivity.class).setup();
        ListenTouchesDialog overlay = (ListenTouchesDialog) ShadowDialog.getLatestDialog();
        long uptime = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(uptime, uptime, MotionEvent.ACTION_DOWN, 60, 90, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(uptime, uptime + 50, MotionEvent.ACTION_UP, 60, 90, 0));
        assertEquals(0, written(env.getEventsManager()::writeTouchEventsJson).getJSONArray("events").length());
        String traces = written(env.getEventsManager()::writeSystemTracesToFile).toString();
        assertTrue(traces, traces.contains("\"value\":\"paused\""));
    }

    /**
     * Returns the first event with this URL and type, or fails the test and lists all events.
     */
    private static JSONObject find(JSONArray events, String url, String type) throws Exception {
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (url.equals(event.optString("url")) && type.equals(event.getString("type"))) {
                return event;
            }
        }
        throw new AssertionError("no " + type + " event for " + url + " in " + events);
    }
}

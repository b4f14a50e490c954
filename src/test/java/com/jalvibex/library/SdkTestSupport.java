/*
 * Helpers shared by the SDK tests: launching the SDK through an activity and answering its capture
 * request, running an events-manager write method over the registered fragments and parsing its
 * JSON, and clearing the SDK's static state between tests. written drains the storage worker
 * before reading, and reset stops both workers before it drops the singleton that holds them.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.jalvibex.library.screencapture.ScreenCapture;
import com.jalvibex.library.send.SendBundleManager;
import com.tallevik.mobile.TestSupport;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: a screen that launches the SDK as the app does, and a reset of the SDK's
 * process-wide state, since Robolectric runs every test in one process.
 */
public class SdkTestSupport {
    /**
     * Launches the SDK from onCreate, after its content is set, against a fixed local endpoint.
     */
    public static class AppActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Button button = new Button(this);
            button.setText("Tap");
            setContentView(button);
            HashMap<String, Object> options = new HashMap<>();
            options.put("endpoint", "http://127.0.0.1:9/");
            Jalvibex.launch(this, "test-token", options);
        }
    }

    public static class SecondActivity extends Activity {
    }

    /**
     * Shaped like the events manager's write methods, so method references such as writeLogsToFile
     * fit it.
     */
    public interface EventsWriter {
        void write(int generation, List<String> fragments, long cutoff, String outputFile) throws IOException;
    }

    /**
     * Launches the SDK from AppActivity as the app does, and answers the screen capture request
     * with no projection, as Robolectric gives none: recording goes on with events only.
     */
    public static AppActivity launch() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The next started activity is the SDK's permission request; it is answered before waiting
        // for the first fragment to appear in the current video info.
        startCapture(shadowOf(activity).getNextStartedActivity());
        final JalvibexEnvironment env = JalvibexEnvironment.getInstance();
        TestSupport.idleUntil(() -> !env.getCurrentVideoInfo().getEntries().isEmpty());
        return activity;
    }

    public static void startCapture(Intent requestPermissions) {
        RequestPermissionsActivity permissions = Robolectric.buildActivity(RequestPermissionsActivity.class, requestPermissions).setup().get();
        // The capture request is taken from the activities the permissions screen started for a
        // result and answered at once.
        ShadowActivity.IntentForResult capture = shadowOf(permissions).getNextStartedActivityForResult();
        shadowOf(permissions).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
    }

    /**
     * What the events manager writes out from the current generation's fragments, as the bundle
     * gets it.
     */
    public static JSONObject written(EventsWriter writer) throws Exception {
        // Without draining the worker, events still queued would be missing from the file.
        flushStorage();
        JalvibexEnvironment env = JalvibexEnvironment.getInstance();
        List<String> fragments = new ArrayList<>();
        for (java.util.Map.Entry<String, ?> entry : env.getCurrentVideoInfo().getEntries()) {
            fragments.add(entry.getKey());
        }
        File output = File.createTempFile("events", ".json");
        // Cutoff 0 lets every non-negative timestamp through, so only the writer's own limits
        // apply; the file must hold a single JSON object.
        writer.write(env.getResourceStore().getCurrentBundleGeneration(), fragments, 0, output.getPath());
        return new JSONObject(FileUtils.readFileToString(output, "UTF-8"));
    }

    public static void reset() throws Exception {
        // Read from the field so a missing instance stays missing; the workers are stopped only
        // when there is one.
        JalvibexEnvironment env = (JalvibexEnvironment) getStatic(JalvibexEnvironment.class, "sInstance");
        if (env != null) {
            env.getTimerWorker().shutdownNow();
            env.getStorageWorker().shutdownNow();
            if (env.getSystemTracesGenerator() != null) {
                env.getSystemTracesGenerator().pause();
            }
        }
        setStatic(JalvibexEnvironment.class, "sInstance", null);
        setStatic(ScreenCapture.class, "sInstance", null);
        setStatic(SendBundleManager.class, "sInstance", null);
        setStatic(Jalvibex.class, "sIsLaunched", false);
        // Removes any handler a test installed.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Waits for the writes queued so far on the storage worker.
     */
    public static void flushStorage() throws Exception {
        // An empty task whose completion marks earlier ones as done, provided the worker runs
        // tasks one at a time in order; get fails after 10 seconds.
        JalvibexEnvironment.getInstance().getStorageWorker().submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(10, TimeUnit.SECONDS);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, and a renamed field
        // fails here at run time.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}

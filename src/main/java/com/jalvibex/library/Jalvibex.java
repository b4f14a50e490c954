package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.jalvibex.library.crashes.CrashManager;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.events.ActivityLifecycleHandler;
import com.jalvibex.library.events.EventsCollector;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.events.SystemTracesGenerator;
import com.jalvibex.library.events.TracesProvider;
import com.jalvibex.library.events.touches.TouchesCollector;
import com.jalvibex.library.logs.LogsCollector;
import com.jalvibex.library.network.NetworkEventsCollector;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.screencapture.ScreenCapture;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's entry point for the app. launch starts recording; log and logException do nothing
 * before it.
 */
public class Jalvibex {
    private static volatile boolean sIsLaunched;
    private static final ThreadLocal<Boolean> sIsHandledException = new ThreadLocal<>();
    private static WeakReference<Activity> sActivity;
    private static boolean sIsAppIdPending;
    private static final double SHAKE_THRESHOLD_G = 2.5;
    private static final long SHAKE_INTERVAL_MS = 1000;

    private Jalvibex() {}

    /**
     * Starts the SDK from the app's first activity, best in its onCreate. Only the first call takes
     * effect.
     *
     * @param runningActivity the activity that starts the SDK
     * @param token           the app token
     * @param options         the launch options, e.g. "endpoint", "VideoEnabled", "LogLevel"
     */
    public static void launch(final Activity runningActivity, final String token, HashMap<String, Object> options) {
        final JalvibexEnvironment env = JalvibexEnvironment.getInstance();
        // The rest of the launch runs once the environment is initialized, which happens only on
        // the first call.
        env.setListener(new JalvibexEnvironment.Listener() {
            @Override
            public void onInitialized() {
                start(runningActivity, token, env);
            }
        });
        env.initialize(runningActivity.getApplication(), options);
    }

    /**
     * Adds a line to the app's log.
     */
    public static void log(String message, JalvibexLogLevel level) {
        if (sIsLaunched) {
            JalvibexEnvironment.getInstance().getEventsManager().addLog(message, level);
        }
    }

    /**
     * Records a handled exception and sends the recording so far as a non-fatal report.
     */
    public static void logException(Throwable throwable) {
        if (sIsLaunched) {
            sIsHandledException.set(true);
            try {
                JalvibexEnvironment.getInstance().getCrashManager().onUncaughtException(Thread.currentThread(), throwable, false);
            } finally {
                sIsHandledException.remove();
            }
        }
    }

    private static void start(Activity activity, String token, final JalvibexEnvironment env) {
        final Application application = activity.getApplication();
        sActivity = new WeakReference<>(activity);
        env.generateBuildUUID(token);
        env.getEventsManager().setGenerationEventFilePath(env.getCurrentVideoInfo().getBundleId());

        // The app id may live in a file on external storage, which waits for the permission.
        sIsAppIdPending = env.needToRequestExternalStoragePermission();
        if (!sIsAppIdPending) {
            initializeAppId(env);
        }

        // Capture traces ask the lifecycle handler whether a secure activity is shown, so it comes
        // first; touches need the system traces generator.
        ActivityLifecycleHandler lifecycleHandler = new ActivityLifecycleHandler();
        env.setActivityLifecycleInfoProvider(lifecycleHandler);
        lifecycleHandler.setCallbacks(ScreenCapture.getInstance().getActivityLifecycleCallbacks());
        application.registerActivityLifecycleCallbacks(lifecycleHandler);

        SystemTracesGenerator systemTracesGenerator = new SystemTracesGenerator(application);
        env.setSystemTracesGenerator(systemTracesGenerator);
        env.getEventsManager().setSystemTracesProvider(new CollectorsTracesProvider(lifecycleHandler, systemTracesGenerator));
        env.getEventsManager().setSystemTracesListener(SendBundleManager.getInstance().getSystemTracesHandler());

        SendBundleManager.getInstance().initialize(token, application);
        if (!sIsAppIdPending) {
            SendBundleManager.getInstance().handleFirstRunInitializationFinished();
        }

        if (env.getGeneralSettings().isCrashReport()) {
            env.getCrashManager().setListener(new CrashManager.Listener() {
                @Override
                public void onException(CrashInfo crashInfo) {
                    queueCrash(crashInfo, Boolean.TRUE.equals(sIsHandledException.get()));
                }
            });
        }

        ScreenCapture.getInstance().setListener(new ScreenCapture.Listener() {
            @Override
            public void onInitialized() {
                if (sIsAppIdPending) {
                    sIsAppIdPending = false;
                    initializeAppId(env);
                    SendBundleManager.getInstance().handleFirstRunInitializationFinished();
                }
            }
        });
        startCapture(activity);

        TouchesCollector touchesCollector = new TouchesCollector();
        application.registerActivityLifecycleCallbacks(touchesCollector);
        touchesCollector.setTouchListener(activity);
        touchesCollector.resume();
        systemTracesGenerator.resume();
        new LogsCollector().resume();
        NetworkEventsCollector.getInstance().initialize();

        // Report triggers: the ongoing notification and shaking the device open the report screen.
        if (env.getGeneralSettings().isNotificationBarTrigger()) {
            new NotificationsHelper().showReportNotification(application);
        }
        if (env.getGeneralSettings().isShakeToTrigger()) {
            registerShakeListener(application);
        }
        sIsLaunched = true;
    }

    /**
     * A shake is an acceleration above SHAKE_THRESHOLD_G; shakes closer than SHAKE_INTERVAL_MS
     * count once.
     */
    private static void registerShakeListener(final Application application) {
        SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            return;
        }
        sensorManager.registerListener(new SensorEventListener() {
            private long mLastShakeMs;

            @Override
            public void onSensorChanged(SensorEvent event) {
                double gForce = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1]
                        + event.values[2] * event.values[2]) / SensorManager.GRAVITY_EARTH;
                long now = System.currentTimeMillis();
                if (gForce > SHAKE_THRESHOLD_G && now - mLastShakeMs > SHAKE_INTERVAL_MS) {
                    mLastShakeMs = now;
                    openReportScreen(application);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        }, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Opens the report screen while the app is in front, unless it is already open.
     */
    private static void openReportScreen(Context context) {
        ActivityLifecycleInfoProvider provider = JalvibexEnvironment.getInstance().getActivityLifecycleInfoProvider();
        if (provider.hasResumedActivities() && !provider.areSendBundleActivitiesStarted()) {
            context.startActivity(new Intent(context, SendBundleActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private static void initializeAppId(JalvibexEnvironment env) {
        if (AppInfoFileHandler.isRestoredFromBackup(env)) {
            AppInfoFileHandler.handleRestoredFromBackup(env);
        } else {
            AppInfoFileHandler.handleFirstRun(env);
        }
    }

    private static void startCapture(Activity activity) {
        JalvibexEnvironment env = JalvibexEnvironment.getInstance();
        ScreenCapture.getInstance().start(activity, env.getCurrentVideoInfo(),
                env.needToRequestExternalStoragePermission(), env.getVideoSettings().isVideoRecordingPossible());
    }

    /**
     * Queues the current generation as a crash report and goes on recording into the next one;
     * after a crash the recording stays stopped, as the app is going down.
     */
    private static void queueCrash(CrashInfo crashInfo, boolean isHandled) {
        JalvibexEnvironment env = JalvibexEnvironment.getInstance();
        ResourceStore store = env.getResourceStore();
        ScreenCapture.getInstance().stop();

        SendBundleInfo info = new SendBundleInfo();
        info.Type = isHandled ? CreateIssueRequest.Type.NonFatal : CreateIssueRequest.Type.Crash;
        info.CrashInfo = crashInfo;
        info.VideoInfo = new CompositeVideoInfo(env.getCurrentVideoInfo());
        SendBundleManager.getInstance().addGenerationToSend(info, store.getCurrentBundleGeneration());
        store.increaseBundleGeneration();

        Activity activity = sActivity.get();
        if (isHandled && activity != null) {
            startCapture(activity);
        }
    }

    /**
     * Seeds each new fragment with copies of the collectors' current traces.
     */
    private static class CollectorsTracesProvider implements TracesProvider {
        private final List<EventsCollector> mCollectors;

        CollectorsTracesProvider(EventsCollector... collectors) {
            mCollectors = Arrays.asList(collectors);
        }

        @Override
        public HashMap<String, TraceEvent> getTracesState() {
            HashMap<String, TraceEvent> result = new HashMap<>();
            for (EventsCollector collector : mCollectors) {
                HashMap<String, TraceEvent> state = collector.getEventsState();
                if (state != null) {
                    for (Map.Entry<String, TraceEvent> entry : state.entrySet()) {
                        result.put(entry.getKey(), new TraceEvent(entry.getValue().timestamp).withValue(entry.getValue().value));
                    }
                }
            }
            return result;
        }
    }
}

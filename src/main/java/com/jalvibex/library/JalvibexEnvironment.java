/*
 * Process-wide singleton that owns the SDK's shared services and settings. The constructor builds
 * context-free parts such as the Gson instance, the events and crash managers, two single-thread
 * executors and the secure-views manager. initialize, which runs once, copies launch options and
 * from them builds general and video settings, preferences, the resource store and video info.
 * Until it runs those getters return null. Secure-mode queries combine a global flag, the activity
 * lifecycle provider and the screen-capture flag, and changes are recorded as capture traces.
 * getServerApiEnvironment gathers device, app and SDK data into one server snapshot.
 */
package com.jalvibex.library;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Debug;
import android.util.DisplayMetrics;

import com.jalvibex.library.crashes.CrashManager;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.events.SystemTraces;
import com.jalvibex.library.events.SystemTracesGenerator;
import com.jalvibex.library.events.manager.EventsManager;
import com.jalvibex.library.privacy.SecureViewsManager;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.resourcestore.SynchronizedJalvibexPreferences;
import com.jalvibex.library.screencapture.ScreenCapture;
import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.SizeCompat;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class JalvibexEnvironment {

    public interface Listener {
        void onInitialized();
    }

    /**
     * The same state object is handed to SecureViewsManager in the constructor, so both see the
     * same instance.
     */
    public final JalvibexState State = new JalvibexState();

    /**
     * Filled once in initialize and exposed as sdk.options in every server snapshot, which shares
     * this map rather than a copy.
     */
    private final HashMap<String, Object> mLaunchOptions = new HashMap<>();
    private SystemTracesGenerator mSystemTracesGenerator;
    private final SecureViewsManager mSecureViewsManager;
    private final ScheduledThreadPoolExecutor mTimerWorker;
    private final ScheduledThreadPoolExecutor mStorageWorker;
    private final EventsManager mEventsManager;
    private final CrashManager mCrashManager;
    private final Gson mGson;
    /**
     * Handed out by getVideoEncodingSyncObject for callers to lock on; nothing here synchronizes
     * on it.
     */
    private final Object mVideoEncodingSyncObject = new Object();

    private static final boolean sIsVerbose = false;
    private static final String sLogTag = JalvibexEnvironment.class.getSimpleName();

    /**
     * The weak reference does not keep the Application alive, so getApplication can return null
     * even after initialize.
     */
    private volatile WeakReference<Application> mApplication;
    private volatile JalvibexPreferences mJalvibexPreferences;
    private volatile ResourceStore mResourceStore;
    private volatile PersistentCompositeVideoInfo mCurrentVideoInfo;
    private volatile VideoSettings mVideoSettings;
    private volatile GeneralSettings mGeneralSettings;
    private volatile boolean mIsGlobalSecureMode;
    private volatile ActivityLifecycleInfoProvider mActivityLifecycleInfoProvider;
    private volatile DeviceInfoProvider mDeviceInfoProvider;
    private volatile String buildUUID = null;
    private volatile NoVideoReason mNoVideoReason;

    /**
     * Guarded by the synchronized getInstance, so concurrent first calls still create only one
     * instance.
     */
    private static JalvibexEnvironment sInstance = null;

    public static final int NOT_SET = -1;

    /**
     * toString gives the lowercase wire value, for example UserDisabled gives "user_disabled".
     */
    public enum NoVideoReason {
        SdkDisabled("sdk_disabled"),
        UserDisabled("user_disabled"),
        UnsupportedDevice("unsupported_device"),
        UnsupportedOs("unsupported_os"),
        Unknown("unknown");

        String mStringValue;

        NoVideoReason(String stringValue) {
            mStringValue = stringValue;
        }

        @Override
        public String toString() {
            return mStringValue;
        }
    }


    public static synchronized JalvibexEnvironment getInstance(){
        if (sInstance == null) {
            sInstance = new JalvibexEnvironment();
        }
        return sInstance;
    }

    /**
     * Both executors have a core size of one, so tasks on each run one at a time in the order they
     * were queued.
     */
    private JalvibexEnvironment() {
        mDeviceInfoProvider = new DeviceInfoProvider();
        mGson = new Gson();
        mEventsManager = new EventsManager();
        mCrashManager = new CrashManager();
        mStorageWorker = new ScheduledThreadPoolExecutor(1);
        mTimerWorker = new ScheduledThreadPoolExecutor(1);
        mSecureViewsManager = new SecureViewsManager(State);
    }

    /**
     * Later calls are ignored once the preferences and resource store exist, so options from a
     * second launch are dropped. Options are copied first because the settings builders read them,
     * preferences come before the objects built on them, and video settings come after the
     * application is stored because they measure the screen through getApplication.
     */
    public void initialize(Application application, HashMap<String, Object> options) {
        if (!isInitialized()) {
            if (options != null) {
                mLaunchOptions.putAll(options);
            }

            mApplication = new WeakReference<>(application);

            initializeGeneralSettings();
            mJalvibexPreferences = new SynchronizedJalvibexPreferences(application);
            mResourceStore = new ResourceStore(application, mJalvibexPreferences);
            mCurrentVideoInfo = new PersistentCompositeVideoInfo(mJalvibexPreferences);

            initializeVideoSettings();
            LogWrapper.debug = getBooleanLaunchOption("debug", false);

            // The listener must be set before this call; if the environment is already
            // initialized, no callback is made.
            if (mListener != null) {
                mListener.onInitialized();
            }
        }
    }

    private void initializeGeneralSettings() {
        // Each option falls back to its default unless the map holds a Boolean, so a String
        // "false" under ShakeToTrigger still gives true.
        boolean shakeToTrigger = getPrimitiveBoolLaunchOption("ShakeToTrigger", true);
        boolean notificationBarTrigger = getPrimitiveBoolLaunchOption("NotificationBarTrigger", true);
        boolean crashReport = getPrimitiveBoolLaunchOption("CrashReport", true);
        boolean useSdCard = getPrimitiveBoolLaunchOption("UseSdCard", false);
        JalvibexLogLevel minLogLevel = getJalvibexLogLevel("LogLevel", JalvibexLogLevel.Verbose);

        mGeneralSettings = new GeneralSettings.Builder()
                .withBundleSendMaxErrors(100)
                .withMaxAppInBackgroundSec(60)
                .withShakeToTrigger(shakeToTrigger)
                .withNotificationBarTrigger(notificationBarTrigger)
                .withCrashReport(crashReport)
                .withUseSdCard(useSdCard)
                .withMinLogcatLogLevel(minLogLevel)
                .build();
    }

    private void initializeVideoSettings() {
        // Only an Integer counts; a missing option or any other type gives 60, and zero or
        // negative values are also replaced, so -5 becomes 60.
        int maxFinalVideoDurationSec = getIntLaunchOption("MaxRecordingTime", 60);

        if (maxFinalVideoDurationSec <= 0) {
            maxFinalVideoDurationSec = 60;
        }

        boolean isVideoRecordingPossible = true;

        // The OS check comes first, so pre-Lollipop devices report UnsupportedOs even when
        // VideoEnabled is false; Unknown is set only when recording stays possible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setNoVideoReason(NoVideoReason.UnsupportedOs);
            isVideoRecordingPossible = false;
        } else if (!getBooleanLaunchOption("VideoEnabled", true)) {
            setNoVideoReason(NoVideoReason.SdkDisabled);
            isVideoRecordingPossible = false;
        } else {
            setNoVideoReason(NoVideoReason.Unknown);
        }

        mVideoSettings = new VideoSettings.Builder()
                .withFileExtension("mp4")
                .withFrameRate(30)
                .withKeyFrameFrequency(10)
                .withMaxFragmentDurationSec(30)
                .withMaxFinalVideoDurationSec(maxFinalVideoDurationSec)
                .withMaxPeriodBetweenFramesMs(1000)
                .withCodec(VideoSettings.Codec.H264)
                .withVideoRecordingPossible(isVideoRecordingPossible)
                .build();

        // The frame size needs the Application context, which exists only once initialize has
        // stored it.
        SizeCompat normalizedRotatedSize = mDeviceInfoProvider.getNormalizedDpSize(getApplication());
        mVideoSettings.setFrameSize(normalizedRotatedSize,
                mDeviceInfoProvider.getVerticalPadding(getApplication()),
                mDeviceInfoProvider.getHorizontalPadding(getApplication()));
    }

    /**
     * Both fields are set only inside initialize, so an Application reference alone does not count
     * as initialized.
     */
    public boolean isInitialized() {
        return mResourceStore != null && mJalvibexPreferences != null;
    }

    public SystemTracesGenerator getSystemTracesGenerator() { return mSystemTracesGenerator; }
    public void setSystemTracesGenerator(SystemTracesGenerator systemTracesGenerator) { mSystemTracesGenerator = systemTracesGenerator; }
    public SecureViewsManager getSecureViewsManager() { return mSecureViewsManager; }
    public Object getVideoEncodingSyncObject() { return mVideoEncodingSyncObject; }

    /**
     * Unlike isSecureMode it ignores the screen-capture flag; both need a lifecycle provider to be
     * set first.
     */
    public boolean isGlobalOrActivitySecureMode() {
        return mIsGlobalSecureMode || mActivityLifecycleInfoProvider.isSecureActivityResumed();
    }

    public boolean isSecureMode() {
        return mIsGlobalSecureMode ||
               mActivityLifecycleInfoProvider.isSecureActivityResumed() ||
               ScreenCapture.getInstance().isLocalSecureMode();
    }

    /**
     * A capture trace is added on every call, even when the flag does not change.
     */
    public void setGlobalSecureMode(boolean secureMode) {
        mIsGlobalSecureMode = secureMode;
        generateCaptureEvent();
    }

    public boolean isGlobalSecureMode() {
        return mIsGlobalSecureMode;
    }

    /**
     * Paused when any of the three secure sources is on, Active otherwise, stamped with the
     * current time.
     */
    public void generateCaptureEvent() {
        TraceEvent event = new TraceEvent(System.currentTimeMillis())
                .withValue(isSecureMode() ?
                        EventsManager.Capture.Paused.toString() :
                        EventsManager.Capture.Active.toString());

        mEventsManager.addSystemTrace(SystemTraces.CAPTURE, event);
    }

    public ActivityLifecycleInfoProvider getActivityLifecycleInfoProvider() {
        return mActivityLifecycleInfoProvider;
    }

    public void setActivityLifecycleInfoProvider(ActivityLifecycleInfoProvider activityStateProvider) {
        mActivityLifecycleInfoProvider = activityStateProvider;
    }

    public Application getApplication() { return mApplication == null ? null : mApplication.get(); }
    public ScheduledThreadPoolExecutor getStorageWorker() { return mStorageWorker; }
    public ScheduledThreadPoolExecutor getTimerWorker() { return mTimerWorker; }
    public ResourceStore getResourceStore() { return mResourceStore; }
    public VideoSettings getVideoSettings() { return mVideoSettings; }
    public JalvibexPreferences getPreferences() { return mJalvibexPreferences; }
    public DeviceInfoProvider getDeviceInfoProvider() { return mDeviceInfoProvider; }
    public Gson getGson() { return mGson; }
    public PersistentCompositeVideoInfo getCurrentVideoInfo() { return mCurrentVideoInfo; }
    public EventsManager getEventsManager() {
        return mEventsManager;
    }
    public CrashManager getCrashManager() {
        return mCrashManager;
    }
    public GeneralSettings getGeneralSettings() { return mGeneralSettings; }

    public boolean getPrimitiveBoolLaunchOption(String name, boolean defaultValue) {
        Boolean value = getBooleanLaunchOption(name, defaultValue);
        return value != null ? value : defaultValue;
    }

    public JalvibexLogLevel getJalvibexLogLevel(String name, JalvibexLogLevel defaultValue) {
        // containsKey and instanceof together mean a key mapped to null or to another type yields
        // the default.
        return mLaunchOptions.containsKey(name) && mLaunchOptions.get(name) instanceof JalvibexLogLevel ?
                (JalvibexLogLevel)mLaunchOptions.get(name) :
                defaultValue;
    }

    public Boolean getBooleanLaunchOption(String name, Boolean defaultValue) {
        return mLaunchOptions.containsKey(name) && mLaunchOptions.get(name) instanceof Boolean ?
                (Boolean)mLaunchOptions.get(name) :
                defaultValue;
    }

    public String getStringLaunchOption(String name, String defaultValue) {
        return mLaunchOptions.containsKey(name) && mLaunchOptions.get(name) instanceof String ?
                (String)mLaunchOptions.get(name) :
                defaultValue;
    }

    /**
     * Only Integer values count, so a Long or Double option yields the default.
     */
    public int getIntLaunchOption(String name, int defaultValue) {
        Integer value = getIntegerLaunchOption(name, defaultValue);
        return value != null ? value : defaultValue;
    }

    public Integer getIntegerLaunchOption(String name, Integer defaultValue) {
        return mLaunchOptions.containsKey(name) && mLaunchOptions.get(name) instanceof Integer ?
                (Integer)mLaunchOptions.get(name) :
                defaultValue;
    }

    /**
     * Builds a fresh snapshot on each call; the device id comes from preferences, so initialize
     * must have run.
     */
    public Environment getServerApiEnvironment(Context appContext) {
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        String locale = Locale.getDefault().toString();

        Environment result = new Environment();

        result.platform = new Environment.Platform();
        result.platform.type = "android";
        result.platform.version = String.valueOf(Build.VERSION.SDK_INT);
        result.platform.release_name = Build.VERSION.RELEASE;

        result.platform.disk_free = mDeviceInfoProvider.getInternalStorageFreeSizeMb();
        result.platform.disk_total = mDeviceInfoProvider.getInternalStorageSizeMb();
        result.platform.sd_card_free = mDeviceInfoProvider.getExternalStorageFreeSizeMb();
        result.platform.sd_card_total = mDeviceInfoProvider.getExternalStorageSizeMb();

        result.platform.mem = new Environment.Memory();
        result.platform.mem.system_total = mDeviceInfoProvider.getTotalMemoryMb(appContext);
        result.platform.mem.system_free = mDeviceInfoProvider.getFreeMemoryMb(appContext);
        result.platform.mem.app_total = mDeviceInfoProvider.getPerAppMemoryMb(appContext);

        result.platform.locale = locale;

        result.app = new Environment.App();
        result.app.package_id = appContext.getApplicationContext().getPackageName();
        result.app.version = mDeviceInfoProvider.getAppVersion(appContext);
        result.app.build = String.valueOf(mDeviceInfoProvider.getAppBuild(appContext));
        result.app.installer = appContext.getPackageManager().getInstallerPackageName(appContext.getPackageName());

        int flags = appContext.getApplicationInfo().flags;
        // Tests the debuggable bit of the manifest flags; a value of zero after masking means a
        // release build.
        result.app.debuggable = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        result.app.debugger_attached = Debug.isDebuggerConnected();
        result.app.locale = locale;

        result.hardware = new Environment.Hardware();
        result.hardware.model = android.os.Build.MODEL;
        result.hardware.manufacturer = Build.MANUFACTURER;
        result.hardware.battery = mDeviceInfoProvider.getBatteryLevel(appContext);
        result.hardware.charging = mDeviceInfoProvider.isCharging(appContext);
        result.hardware.carrier = mDeviceInfoProvider.getCarrier(appContext);
        result.hardware.wifi = mDeviceInfoProvider.getWifiSsid(appContext);
        result.hardware.device_id = getPreferences().getAppId();

        result.hardware.screen = new Environment.Screen();
        // getDpSize is called once per dimension, so width and height come from two separate
        // measurements.
        result.hardware.screen.width = mDeviceInfoProvider.getDpSize(appContext).getWidth();
        result.hardware.screen.height = mDeviceInfoProvider.getDpSize(appContext).getHeight();
        result.hardware.screen.scale = mDeviceInfoProvider.getNormalizedDisplayDensity(appContext);
        result.hardware.screen.density = metrics.density;
        result.hardware.screen.density_dpi = metrics.densityDpi;
        result.hardware.screen.xdpi = metrics.xdpi;
        result.hardware.screen.ydpi = metrics.ydpi;
        result.hardware.screen.density_dpi_name = DeviceInfoProvider.getDpiName(metrics);
        result.hardware.screen.scaled_density = metrics.scaledDensity;
        result.hardware.name = mDeviceInfoProvider.getDeviceName(appContext);

        result.sdk = new Environment.Sdk();
        result.sdk.version = "1.3.0";
        result.sdk.build = "f6b8b10";
        result.sdk.options = mLaunchOptions;

        return result;
    }

    /**
     * A name-based UUID of "token|version|build", for example "abc|1.0|5", so the same three
     * inputs always yield the same id; getBytes uses the platform default charset.
     */
    public void generateBuildUUID(String appToken) {
        String sourceString = appToken + "|" + mDeviceInfoProvider.getAppVersion(getApplication()) + "|" +
                mDeviceInfoProvider.getAppBuild(getApplication());
        buildUUID = UUID.nameUUIDFromBytes(sourceString.getBytes()).toString();
    }

    /**
     * Replaces any id made by generateBuildUUID; the last call of either wins.
     */
    public void setBuildUUID(String uuid) { buildUUID = uuid; }
    public String getBuildUUID() { return buildUUID; }

    public void setNoVideoReason(NoVideoReason reason) { mNoVideoReason = reason; }
    public NoVideoReason getNoVideoReason() { return mNoVideoReason; }

    public boolean needToRequestExternalStoragePermission() {
        // True only when UseSdCard is on and the write-storage permission is not yet granted.
        return getGeneralSettings().isUseSdCard() &&
               !RequestPermissionsActivity.isPermissionGranted(getApplication(), "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public Bitmap getInitialScreenshot() {
        Bitmap result;

        // The preference gates everything: when it is false, null is returned even if a frame
        // exists.
        if (!getPreferences().getHaveScreenshot()) {
            result = null;
        } else {
            // A live last frame wins over the stored file; when both are missing the warning is
            // logged and null is returned.
            result = ScreenCapture.getInstance().getLastFrame();

            if (result == null) {
                result = getResourceStore().getInitialScreenshot();

                if (result == null) {
                    LogWrapper.warn(sLogTag, "Screenshot file does not exist and HaveScreenshot preference is true", Scope.Generation);
                }
            }
        }

        return result;
    }

    /**
     * Preferences are updated first; the file copy is rewritten only when the write-storage
     * permission is granted.
     */
    public void setEmail(String email) {
        getPreferences().putLastEmail(email);
        AppInfoFileHandler.updateEmailInFile(this, email);
    }

    public String getEmail() {
        return getPreferences().getLastEmail();
    }

    private Listener mListener;

    void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * A provider set before initialize is the one used to measure the video frame size.
     */
    void setDeviceInfoProvider(DeviceInfoProvider deviceInfoProvider) {
        mDeviceInfoProvider = deviceInfoProvider;
    }
}

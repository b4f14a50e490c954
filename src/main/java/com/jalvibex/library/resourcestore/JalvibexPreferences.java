package com.jalvibex.library.resourcestore;

import android.content.Context;

import com.jalvibex.library.R;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Typed accessors over BasePreferences, each value under its own string key. Keys are compared
 * exactly, and the prefixes mix "jalviBex:" and "jalvibex:", so changing either spelling would leave
 * values already stored under the old key unreachable.
 */
public class JalvibexPreferences extends BasePreferences {

    /**
     * Keeps the generic element type of ArrayList<GenerationInfo> at runtime, which erasure would
     * otherwise lose; put and get of generation infos must both use this same token.
     */
    private static final Type sGenerationInfosType = new TypeToken<ArrayList<GenerationInfo>>() { }.getType();
    private static final String KEY_APP_ID = "jalviBex:appId";
    private static final String KEY_TOUCH_COUNTER = "jalvibex:touchCounter";
    private static final String KEY_IS_SEND_BUNDLE_DIALOG_SHOWN = "jalviBex:isSendBundleDialogShown";
    private static final String KEY_SCREENSHOT_ORIENTATION = "jalvibex:screenshotOrientation";
    private static final String KEY_HAVE_SCREENSHOT = "jalvibex:haveScreenshot";
    private static final String KEY_DEVICE_IDENTITY = "jalvibex:deviceIdentity";
    private static final String KEY_INTERNAL_GENERATION_LOG_FILES_COUNT = "jalvibex:internalGenerationLogFilesCount";
    private static final String KEY_SERVER_SESSION = "jalviBex:session";
    private static final String KEY_GENERATION_INFOS_TO_SEND = "jalviBex:generationsToSend";
    private static final String KEY_GO_TO_BACKGROUND_TIMESTAMP = "jalviBex:goToBackgroundTimestamp";
    private static final String KEY_CURRENT_VIDEO_INFO = "jalviBex:currentVideoInfo";
    private static final String KEY_CURRENT_GENERATION = "jalviBex:currentGeneration";
    /**
     * The application context is held instead of the one passed in, so this long-lived object
     * keeps no Activity alive; it is only used to resolve the email key resource.
     */
    private Context mApplicationContext;

    /**
     * Constructor.
     * @param context Context.
     */
    public JalvibexPreferences(Context context) {
        super(context);
        mApplicationContext = context.getApplicationContext();
    }

    /**
     * Get touch counter.
     * @return Touch counter.
     */
    public int getTouchCounter() {
        return getInt(KEY_TOUCH_COUNTER);
    }

    /**
     * Put touch counter.
     * @param counter Touch counter.
     */
    public void putTouchCounter(int counter) {
        putInt(KEY_TOUCH_COUNTER, counter);
    }

    /**
     * Get screenshot orientation.
     * @return Screenshot orientation.
     */
    public int getScreenshotOrientation() {
        return getInt(KEY_SCREENSHOT_ORIENTATION);
    }

    /**
     * Put screenshot orientation.
     * @param orientation Screenshot orientation.
     */
    public void putScreenshotOrientation(int orientation) {
        putInt(KEY_SCREENSHOT_ORIENTATION, orientation);
    }

    /**
     * Put flag indicating whether screenshot is saved.
     * @param haveScreenshot screenshot is saved (true) or not (false)
     */
    public void putHaveScreenshot(boolean haveScreenshot) {
        putBoolean(KEY_HAVE_SCREENSHOT, haveScreenshot);
    }

    /**
     * @return Flag indicating whether screenshot is saved, false if not set.
     */
    public boolean getHaveScreenshot() {
        // Returns false when the flag has never been stored.
        return getBoolean(KEY_HAVE_SCREENSHOT, false);
    }

    /**
     * Get the last count of log files used to compose current generation
     * @return the last count of log files used to compose current generation
     */
    public int getInternalGenerationLogFilesCount() {
        return getInt(KEY_INTERNAL_GENERATION_LOG_FILES_COUNT);
    }

    /**
     * Put the last count of log files used to compose current generation
     * @param lastCount the last count of log files used to compose current generation
     */
    public void putInternalGenerationLogFilesCount(int lastCount) {
        putInt(KEY_INTERNAL_GENERATION_LOG_FILES_COUNT, lastCount);
    }

    /**
     * @return Device identity.
     */
    public DeviceIdentity getDeviceIdentity() {
        return (DeviceIdentity)getObject(KEY_DEVICE_IDENTITY, DeviceIdentity.class);
    }

    /**
     * Put device identity.
     * @param deviceIdentity Device identity.
     */
    public void putDeviceIdentity(DeviceIdentity deviceIdentity) {
        putObject(KEY_DEVICE_IDENTITY, deviceIdentity);
    }

    /**
     * @return App id.
     */
    public String getAppId() {
        return getString(KEY_APP_ID);
    }

    /**
     * Put app id.
     * @param appId App id.
     */
    public void putAppId(String appId) {
        putString(KEY_APP_ID, appId);
    }

    /**
     * Put last reporter email.
     * @param email Last entered email.
     */
    public void putLastEmail(String email) {
        // This key is read from a string resource rather than a constant, so put and get must
        // resolve the same resource to reach the same entry.
        putString(mApplicationContext.getString(R.string.jalvibex_reporter_email_key), email);
    }

    /**
     * @return Last reporter email.
     */
    public String getLastEmail() {
        return getString(mApplicationContext.getString(R.string.jalvibex_reporter_email_key));
    }

    /**
     * Puts flag to the prefs indicating whether send bundle dialog has been shown.
     * @param value Flag indicating whether send bundle dialog has been shown.
     */
    public void putIsSendBundleDialogShown(boolean value) {
        putBoolean(KEY_IS_SEND_BUNDLE_DIALOG_SHOWN, value);
    }

    /**
     * @param defValue Default value of flag indicating whether if send bundle dialog was shown.
     * @return Flag indicating whether send bundle dialog has been shown.
     */
    public boolean getIsSendBundleDialogShown(boolean defValue) {
        // The caller chooses the result for when the flag has never been stored.
        return getBoolean(KEY_IS_SEND_BUNDLE_DIALOG_SHOWN, defValue);
    }

    /**
     * Put time when user go to background last time.
     * @param timestamp Timestamp.
     */
    public void putGoToBackgroundTimestamp(long timestamp) {
        putLong(KEY_GO_TO_BACKGROUND_TIMESTAMP, timestamp);
    }

    /**
     * Remove time when user go to background.
     */
    public void removeGoToBackgroundTimestamp() {
        remove(KEY_GO_TO_BACKGROUND_TIMESTAMP);
    }

    /**
     * @return time when user go to background last time.
     */
    public Long getGoToBackgroundTimestamp() {
        // The return type is boxed Long, unlike the other getters, so callers must handle null
        // before unboxing.
        return getNullableLong(KEY_GO_TO_BACKGROUND_TIMESTAMP);
    }

    /**
     * Put list of generation infos to send.
     * @param generationInfos List of generation infos.
     */
    public void putGenerationInfosToSend(ArrayList<GenerationInfo> generationInfos) {
        // The list is written with the explicit element type so the read can rebuild
        // GenerationInfo items.
        putObject(KEY_GENERATION_INFOS_TO_SEND, generationInfos, sGenerationInfosType);
    }

    /**
     * @return list of generation infos.
     */
    public ArrayList<GenerationInfo> getGenerationInfosToSend() {
        // Unchecked cast; it only holds if the stored value was written through
        // putGenerationInfosToSend.
        return (ArrayList<GenerationInfo>)getObject(KEY_GENERATION_INFOS_TO_SEND, sGenerationInfosType);
    }

    /**
     * Put current generation.
     * @param currentGeneration Current generation.
     */
    public void putCurrentGeneration(int currentGeneration) {
        putInt(KEY_CURRENT_GENERATION, currentGeneration);
    }

    /**
     * @return Current generation.
     */
    public int getCurrentGeneration() {
        return getInt(KEY_CURRENT_GENERATION);
    }


    /**
     * Put server session.
     * @param serverSession Server session.
     */
    public void putServerSession(CreateSessionResponse serverSession) {
        putObject(KEY_SERVER_SESSION, serverSession);
    }

    /**
     * @return Server session.
     */
    public CreateSessionResponse getServerSession() {
        return (CreateSessionResponse)getObject(KEY_SERVER_SESSION, CreateSessionResponse.class);
    }

    /**
     * Put current video info.
     * @param videoInfo Current video info.
     */
    public void putCurrentVideoInfo(CompositeVideoInfo videoInfo) {
        // Stored with an explicit class so the read with CompositeVideoInfo.class deserializes the
        // same shape.
        putObject(KEY_CURRENT_VIDEO_INFO, videoInfo, CompositeVideoInfo.class);
    }

    /**
     * @return Current video info.
     */
    public CompositeVideoInfo getCurrentVideoInfo() {
        return (CompositeVideoInfo)getObject(KEY_CURRENT_VIDEO_INFO, CompositeVideoInfo.class);
    }
}

/*
 * Each write on this subclass is a synchronized override that only delegates to the same
 * JalvibexPreferences method, so it holds this instance's monitor while the parent stores the
 * value. Because the monitor is the instance itself, a caller can wrap several calls in
 * synchronized(prefs) to make them one step against these writes. A setter added to
 * JalvibexPreferences without a matching override here runs with no lock.
 */
package com.jalvibex.library.resourcestore;

import android.content.Context;

import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;

import java.util.ArrayList;

/**
 * Every setter of JalvibexPreferences, plus remove and clean, locks this instance, so writes from
 * different threads never interleave. Getters are not overridden and run without the lock.
 */
public class SynchronizedJalvibexPreferences extends JalvibexPreferences {
    /**
     * Passes the context up; the parent keeps its application context for the reporter email key
     * lookup.
     */
    public SynchronizedJalvibexPreferences(Context context) {
        super(context);
    }

    @Override
    public synchronized void putTouchCounter(int counter) {
        super.putTouchCounter(counter);
    }

    @Override
    public synchronized void putHaveScreenshot(boolean haveScreenshot) {
        super.putHaveScreenshot(haveScreenshot);
    }

    @Override
    public synchronized void putScreenshotOrientation(int orientation) {
        super.putScreenshotOrientation(orientation);
    }

    /**
     * Clearing all values shares the lock with the puts overridden here, so none of them can
     * interleave with a clean.
     */
    @Override
    public synchronized void clean() {
        super.clean();
    }

    @Override
    public synchronized void putInternalGenerationLogFilesCount(int lastCount) {
        super.putInternalGenerationLogFilesCount(lastCount);
    }

    @Override
    public synchronized void putAppId(String appId) {
        super.putAppId(appId);
    }

    @Override
    public synchronized void putLastEmail(String email) {
        super.putLastEmail(email);
    }

    @Override
    public synchronized void putDeviceIdentity(DeviceIdentity deviceIdentity) {
        super.putDeviceIdentity(deviceIdentity);
    }

    @Override
    public synchronized void putIsSendBundleDialogShown(boolean value) {
        super.putIsSendBundleDialogShown(value);
    }

    @Override
    public synchronized void putGoToBackgroundTimestamp(long timestamp) {
        super.putGoToBackgroundTimestamp(timestamp);
    }

    /**
     * A remove and a put of the background timestamp racing on two threads finish one after the
     * other, never interleaved.
     */
    @Override
    public synchronized void removeGoToBackgroundTimestamp() {
        super.removeGoToBackgroundTimestamp();
    }

    @Override
    public synchronized void putServerSession(CreateSessionResponse serverSession) {
        super.putServerSession(serverSession);
    }

    @Override
    public synchronized void putCurrentVideoInfo(CompositeVideoInfo videoInfo) {
        super.putCurrentVideoInfo(videoInfo);
    }

    @Override
    public synchronized void putCurrentGeneration(int currentGeneration) {
        super.putCurrentGeneration(currentGeneration);
    }

    /**
     * The lock covers only storing the list passed in, since the getter takes none; to read,
     * change and put back the list, hold this instance's lock across all three steps.
     */
    @Override
    public synchronized void putGenerationInfosToSend(ArrayList<GenerationInfo> generationInfos) {
        super.putGenerationInfosToSend(generationInfos);
    }
}

/*
 * Samples device and process metrics (storage free and total, free RAM, network status, scaled
 * density, total and per-process CPU usage) and screen orientation as TraceEvents. resume
 * schedules pollSystemInfo once per second on a single-thread executor, and each sample goes
 * straight to the events manager; pause cancels that schedule. getEventsState instead polls on the
 * caller's thread into the shared mTracesState map, adds a fresh orientation trace and returns
 * that map. updateRotationAngle reports orientation changes as traces and, from the second
 * distinct orientation on, also as a general event. CPU traces appear only after the raw CPU data
 * has been filled by earlier polls.
 */
package com.jalvibex.library.events;

import android.content.Context;
import android.util.DisplayMetrics;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.CpuInfoHelper;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.SizeCompat;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SystemTracesGenerator implements EventsCollector {
    /**
     * Period of the scheduled poll; the first run starts with zero delay.
     */
    private static final int POLL_SYSTEM_INFO_INTERVAL_SEC = 1; //sec

    private static final String sLogTag = SystemTracesGenerator.class.getSimpleName();
    /**
     * Snapshot map written only by the getEventsState path and returned as is, so each later call
     * overwrites entries in the same instance the caller holds.
     */
    private final HashMap<String, TraceEvent> mTracesState = new HashMap<>();

    private ScheduledThreadPoolExecutor mExecutor;
    private ScheduledFuture mCurrentFuture;

    private Context mContext;
    /**
     * Helper and the two reusable holders below keep CPU state across polls; usage is computed
     * only once the raw data reports it is filled.
     */
    private final CpuInfoHelper mCpuInfoHelper = new CpuInfoHelper();
    private final CpuInfoHelper.CpuUsageInfo mCpuUsageInfo = new CpuInfoHelper.CpuUsageInfo();
    private final CpuInfoHelper.CpuUsageRawData mCpuUsageRawData = new CpuInfoHelper.CpuUsageRawData();
    /**
     * Captured once at construction and used to read this process's stat on every poll.
     */
    private final int mProcessPid;
    /**
     * Last orientation seen by updateRotationAngle; null until its first call, which suppresses
     * the change event on that first report.
     */
    private Orientations mPreviousOrientation;

    public SystemTracesGenerator(final Context appContext) {
        // One core thread runs the periodic polls.
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mProcessPid = android.os.Process.myPid();
        mContext = appContext;
    }

    @Override
    public synchronized void resume() {
        // The null check makes repeated resume calls schedule only one task; synchronized with
        // pause so the future field is not raced.
        if (mCurrentFuture == null) {
            mCurrentFuture = mExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // false routes each sample to the events manager instead of the snapshot map.
                    pollSystemInfo(false);
                }
            }, 0, POLL_SYSTEM_INFO_INTERVAL_SEC, TimeUnit.SECONDS);
        }
    }

    @Override
    public synchronized void pause() {
        if (mCurrentFuture != null) {
            // cancel(false) lets a poll already running finish; clearing the field lets the next
            // resume schedule a new task.
            mCurrentFuture.cancel(false);
            mCurrentFuture = null;
        }
    }

    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        // true stores samples into mTracesState; this also advances the shared CPU raw data, just
        // as a scheduled poll does.
        pollSystemInfo(true);
        // Orientation is recomputed from current display metrics, not taken from
        // mPreviousOrientation.
        addOrientationTrace(mTracesState);
        return mTracesState;
    }

    public void updateRotationAngle(final int displayWidth, final int displayHeight) {
        int rotation = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getRotationAngle(JalvibexEnvironment.getInstance().getApplication());
        Orientations newOrientation = Orientations.fromAngle(new SizeCompat(displayWidth, displayHeight), rotation);
        // Only a changed orientation emits anything. Example: first call with landscape gives a
        // trace only, since previous is null; a later portrait call gives a trace plus a
        // landscape-to-portrait event.
        if (mPreviousOrientation != newOrientation) {
            TraceEvent orientationEvent = new TraceEvent().withValue(newOrientation.getIntValue());
            JalvibexEnvironment.getInstance().getEventsManager().addSystemTrace(SystemTraces.ORIENTATION, orientationEvent);
            if (mPreviousOrientation != null) {
                // Reuses the trace's timestamp so the event and the trace carry the same time.
                GeneralEvent event = SystemEvents.UIApplicationStatusBarOrientationUserInfoKey.createOrientationEvent(mPreviousOrientation, newOrientation, orientationEvent.timestamp);
                JalvibexEnvironment.getInstance().getEventsManager().addSystemEvent(event, false);
            }
            mPreviousOrientation = newOrientation;
        }
    }

    /**
     * Unlike updateRotationAngle, reads the sizes from the provider's display metrics and neither
     * updates mPreviousOrientation nor emits events.
     */
    private void addOrientationTrace(HashMap<String, TraceEvent> tracesMap) {
        JalvibexEnvironment jalvibexEnvironment = JalvibexEnvironment.getInstance();
        int rotation = jalvibexEnvironment.getDeviceInfoProvider().getRotationAngle(jalvibexEnvironment.getApplication());
        DisplayMetrics displayMetrics = jalvibexEnvironment.getDeviceInfoProvider().getDisplayMetrics(jalvibexEnvironment.getApplication());
        Orientations newOrientation = Orientations.fromAngle(new SizeCompat(displayMetrics.widthPixels, displayMetrics.heightPixels), rotation);
        TraceEvent orientationEvent = new TraceEvent().withValue(newOrientation.getIntValue());
        tracesMap.put(SystemTraces.ORIENTATION, orientationEvent);
    }

    private void pollSystemInfo(boolean writeToTracesState) {
        // One timestamp is shared by every trace of this poll so they line up.
        long currentTimeMillis = System.currentTimeMillis();
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        // save SD card free in megabytes
        DeviceInfoProvider deviceInfoProvider = JalvibexEnvironment.getInstance().getDeviceInfoProvider();
        TraceEvent traceEvent_sdCardFree = new TraceEvent(currentTimeMillis);
        traceEvent_sdCardFree.value = deviceInfoProvider.getExternalStorageFreeSizeMb();
        save(SystemTraces.SD_CARD_FREE, traceEvent_sdCardFree, writeToTracesState);

        // save SD card size in megabytes
        TraceEvent traceEvent_sdCardTotal = new TraceEvent(currentTimeMillis);
        traceEvent_sdCardTotal.value = deviceInfoProvider.getExternalStorageSizeMb();
        save(SystemTraces.SD_CARD_TOTAL, traceEvent_sdCardTotal, writeToTracesState);

        TraceEvent traceEvent_memoryFree = new TraceEvent(currentTimeMillis);
        traceEvent_memoryFree.value = deviceInfoProvider.getInternalStorageFreeSizeMb();
        // Internal storage free space is stored under the DISK_MEMORY_FREE key.
        save(SystemTraces.DISK_MEMORY_FREE, traceEvent_memoryFree, writeToTracesState);

        // save RAM memory free in megabytes
        TraceEvent traceEvent_systemMemoryFree = new TraceEvent(currentTimeMillis);
        traceEvent_systemMemoryFree.value = deviceInfoProvider.getFreeMemoryMb(mContext);
        save(SystemTraces.RAM_MEMORY_SYSTEM_FREE, traceEvent_systemMemoryFree, writeToTracesState);

        TraceEvent traceEvent_network = new TraceEvent(currentTimeMillis);
        // Network status is stored as its string form.
        traceEvent_network.value = deviceInfoProvider.getNetworkStatus(mContext).toString();
        save(SystemTraces.NETWORK_STATUS, traceEvent_network, writeToTracesState);

        TraceEvent traceEvent_scaledDensity = new TraceEvent(currentTimeMillis);
        traceEvent_scaledDensity.value = displayMetrics.scaledDensity;
        save(SystemTraces.SCALED_DENSITY, traceEvent_scaledDensity, writeToTracesState);

        //poll cpu info
        mCpuUsageRawData.update(mCpuInfoHelper.readSystemStat(), mCpuInfoHelper.readProcessStat(mProcessPid));

        // Until enough raw data has been gathered, no CPU traces are produced.
        if (mCpuUsageRawData.isFilled()) {
            mCpuInfoHelper.fillCpuUsageInfo(mCpuUsageRawData, mCpuUsageInfo);
            // Negative usage values are skipped; only values of zero or above become traces.
            if (mCpuUsageInfo.TotalCpuUsage >= 0f) {
                TraceEvent traceEvent_cpu = new TraceEvent(currentTimeMillis);
                traceEvent_cpu.value = mCpuUsageInfo.TotalCpuUsage;
                save(SystemTraces.TOTAL_CPU_USAGE, traceEvent_cpu, writeToTracesState);
            }
            if (mCpuUsageInfo.ProcessCpuUsage >= 0f) {
                TraceEvent traceEvent_app_cpu = new TraceEvent(currentTimeMillis);
                traceEvent_app_cpu.value = mCpuUsageInfo.ProcessCpuUsage;
                save(SystemTraces.APP_CPU_USAGE, traceEvent_app_cpu, writeToTracesState);
            }
        }
    }

    /**
     * Routes one trace either into the snapshot map or to the events manager, depending on the
     * caller's mode.
     */
    private void save(String traceName, TraceEvent traceEvent, boolean writeToTracesState) {
        if (writeToTracesState) {
            mTracesState.put(traceName, traceEvent);
        } else {
            JalvibexEnvironment.getInstance().getEventsManager().addSystemTrace(traceName, traceEvent);
        }
    }
}

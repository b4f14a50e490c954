/*
 * Records named traces, each a series of timestamped values, keeping an event only when a key's
 * value changes. Traces are stored per fragment as length-prefixed serialized snapshots of a
 * name-to-Trace map. mKeyToLastTraceMap holds the latest value per key across fragments and seeds
 * each new fragment at its start time. Each write clears the buffered map, so export merges all
 * chunks by name, trims events before the cutoff, collapses repeated values and drops single-value
 * special traces.
 */
package com.jalvibex.library.events.manager;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.events.SystemTraces;
import com.jalvibex.library.events.TracesListener;
import com.jalvibex.library.events.TracesProvider;
import com.jalvibex.library.events.gatherer.WriterEventsGatherer;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.event.TraceFile;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.NumberUtils;
import com.jalvibex.library.util.ObjectUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.SerializationUtils;

class TracesManager extends BaseEventsStore {
    private static final int EVENTS_FILE_VERSION = 1;
    private static final String sLogTag = TracesManager.class.getSimpleName();
    /**
     * Only changes to these keys reach the listener.
     */
    private static final Set<String> sTraceKeysToNotify = new HashSet<>(Arrays.asList(SystemTraces.NETWORK_STATUS, SystemTraces.APP_STATE));
    /**
     * Traces under these keys are dropped from exports when they carry just one event.
     */
    private static final Set<String> sTraceKeysToSkipSingleValue = new HashSet<>(Arrays.asList(SystemTraces.SCALED_DENSITY));
    /**
     * Latest event per key; it survives fragment changes and getLastTraceValue reads it without
     * the lock.
     */
    private final ConcurrentHashMap<String, TraceEvent> mKeyToLastTraceMap = new ConcurrentHashMap<>();
    /**
     * Traces buffered for the open fragment; the map is cleared on each write, so each chunk holds
     * only events since the previous write.
     */
    private final HashMap<String, Trace> mKeyToTraceMap = new HashMap<>();
    private final Comparator<Event> mEventsComparator = new Comparator<Event>() {
        @Override
        public int compare(Event leftObj, Event rightObj) {
            return NumberUtils.compare(leftObj.timestamp, rightObj.timestamp);
        }
    };
    /**
     * Buffered traces of a just-closed fragment, written before mKeyToTraceMap and nulled after
     * every write.
     */
    private HashMap<String, Trace> mPreviousKeyToTraceMap;
    private TracesListener mListener;
    private TracesProvider mTracesProvider;

    public TracesManager() {}

    public void setTracesProvider(TracesProvider tracesProvider) {
        mTracesProvider = tracesProvider;
    }

    public void setListener(TracesListener listener) {
        mListener = listener;
    }

    public void registerTrace(Trace trace) {
        mKeyToTraceMap.put(trace.name, trace);
    }

    /**
     * Each fragment starts with one event per known key, stamped with its start time. With a
     * provider, its current state is recorded unconditionally. Without one, the first fragment
     * forgets old values and later fragments replay mKeyToLastTraceMap. Seeded events skip the
     * change check and the listener.
     */
    @Override
    public void setEventsFilePath(String eventsFilePath, long startFragmentTimestamp, boolean isFirstFragment) {
        mMaxTimestamp = null;
        synchronized (mEventsSyncObject) {
            closeEventsFile();
            mEventsFilePath = eventsFilePath;

            if (mTracesProvider != null) {
                HashMap<String, TraceEvent> traces = mTracesProvider.getTracesState();
                // An empty provider snapshot adds nothing and submits no write.
                if (traces.size() != 0) {
                    for (Map.Entry<String, TraceEvent> traceEventEntry : traces.entrySet()) {
                        traceEventEntry.getValue().timestamp = startFragmentTimestamp;
                        addTraceInternal(traceEventEntry.getKey(), traceEventEntry.getValue(), false, false, true);
                    }
                    submitWriteEventsTask();
                }
            } else if (isFirstFragment) {
                mKeyToLastTraceMap.clear();
            } else {
                for (Map.Entry<String, TraceEvent> traceEventEntry : mKeyToLastTraceMap.entrySet()) {
                    // A copy, as the last event may still be buffered for the closed fragment.
                    TraceEvent traceEvent = new TraceEvent(startFragmentTimestamp).withValue(traceEventEntry.getValue().value);
                    addTraceInternal(traceEventEntry.getKey(), traceEvent, false, false, true);
                }
                submitWriteEventsTask();
            }
        }
    }

    /**
     * A non-empty buffer is moved aside so the close-time write still sends it. Clearing the path
     * stops traces from being buffered until a new file is set.
     */
    @Override
    public void closeEventsFile() {
        synchronized (mEventsSyncObject) {
            if (mEventsFilePath != null) {
                if (mKeyToTraceMap.size() > 0) {
                    mPreviousKeyToTraceMap = new HashMap<>(mKeyToTraceMap);
                    mKeyToTraceMap.clear();
                }
                mCloseFileFuture = JalvibexEnvironment.getInstance().getStorageWorker().submit(new Runnable() {
                    @Override
                    public void run() {
                        closeFileInternal();
                    }
                });
                mEventsFilePath = null;
            }
        }
    }

    /**
     * Returns null both for an unknown key and for a key whose last value is null.
     */
    public Object getLastTraceValue(String key) {
        // Read once, as another thread may clear the map.
        TraceEvent lastTrace = mKeyToLastTraceMap.get(key);
        return lastTrace == null ? null : lastTrace.value;
    }

    /**
     * Returns true only when the value changed and a file is open. Without a file, a change still
     * updates the last value and can fire the listener, so it is replayed when a later non-first
     * fragment starts without a provider. An event that isActual rejects is not buffered, though
     * the call still returns true if a file is open.
     */
    public boolean addTrace(String key, TraceEvent traceEvent) {
        synchronized (mEventsSyncObject) {
            if (!addTraceInternal(key, traceEvent, true, true, mEventsFilePath != null && isActual(traceEvent))) {
                return false;
            }

            if (mEventsFilePath == null) {
                return false;
            }

            submitWriteEventsTask();

            return true;
        }
    }

    /**
     * Records traceEvent as the key's latest value when checkIfKeyChanged is false or the value
     * differs from the last one, and returns whether it was recorded. Only with applyToTraceMap
     * does the event go into the buffered Trace that the next write serializes.
     */
    private boolean addTraceInternal(String key, TraceEvent traceEvent, boolean checkIfKeyChanged, boolean fireListener, boolean applyToTraceMap) {
        // Unless registerTrace put it there, a key's Trace type is fixed by the first value seen
        // since the map was last cleared. Null gives String, a Boolean gives Bool, text that
        // parses as a number such as 42 or "3.5" gives Number, and anything else gives String.
        if (!mKeyToTraceMap.containsKey(key)) {
            Trace trace = new Trace().withName(key);

            if (traceEvent.value == null) {
                trace.type = Trace.Type.String.toString();
            } else if (traceEvent.value instanceof Boolean) {
                trace.type = Trace.Type.Bool.toString();
            } else if (org.apache.commons.lang3.math.NumberUtils.isNumber(traceEvent.value.toString())) {
                trace.type = Trace.Type.Number.toString();
            } else {
                trace.type = Trace.Type.String.toString();
            }

            mKeyToTraceMap.put(key, trace);
        }

        boolean isKeyChanged = true;
        // A key with no last value always counts as changed.
        if (mKeyToLastTraceMap.containsKey(key)) {
            isKeyChanged = !ObjectUtils.equals(mKeyToLastTraceMap.get(key).value, traceEvent.value);
        }

        if (!checkIfKeyChanged || isKeyChanged) {
            // isKeyChanged is checked here as well, so the listener never hears an unchanged
            // value.
            if (fireListener && isKeyChanged && sTraceKeysToNotify.contains(key) && mListener != null) {
                mListener.onTrace(key, traceEvent.value);
            }

            if (applyToTraceMap) {
                Trace trace = mKeyToTraceMap.get(key);
                if (trace.events == null) {
                    trace.events = new ArrayList<>();
                }

                trace.events.add(traceEvent);
            }

            mKeyToLastTraceMap.put(key, traceEvent);
            return true;
        }

        return false;
    }

    @Override
    public String getEventsJson(List<String> allEventsFilePaths, long timestampToIgnoreEventsBefore) throws IOException {
        TraceFile traceFile = new TraceFile();
        traceFile.version = EVENTS_FILE_VERSION;

        waitForCloseFileFuture(sLogTag);

        // Merged, trimmed and deduplicated traces become the traces array of a version 1 file.
        traceFile.traces = getEvents(allEventsFilePaths, timestampToIgnoreEventsBefore);

        return JalvibexEnvironment.getInstance().getGson().toJson(traceFile);
    }

    /**
     * Produces {"traces":[ ... ],"version":1}. The full merged trace array is built in memory
     * first, then the gatherer writes each Trace. The destination is deleted first, and the writer
     * is always flushed and closed.
     */
    @Override
    public void writeEventsToFile(List<String> allEventsFilePaths, long timestampToIgnoreEventsBefore, String destinationFilePath) throws IOException {
        String bodyStart = MessageFormat.format("'{'\"{0}\":[", "traces");
        String bodyEnd = MessageFormat.format("],\"version\":{0}'}'", EVENTS_FILE_VERSION);
        FileUtils.deleteFile(destinationFilePath);
        Writer writer = new BufferedWriter(new FileWriter(destinationFilePath));
        try {
            writer.append(bodyStart);
            Trace[] traces = getEvents(allEventsFilePaths, timestampToIgnoreEventsBefore);
            WriterEventsGatherer gatherer = new WriterEventsGatherer<>(writer,
                    JalvibexEnvironment.getInstance().getGson());
            for (Trace trace : traces) {
                gatherer.add(trace);
            }
            writer.append(bodyEnd);
        } finally {
            writer.flush();
            writer.close();
        }
    }

    /**
     * Merges every chunk of every existing file, in list order, into one Trace per name. The first
     * chunk naming a key supplies its Trace, and later chunks append their events to it. For
     * example, chunks {network:[A]} then {network:[B, C]} give network events [A, B, C].
     */
    private Trace[] getEvents(List<String> allEventsFilePaths, long timestampToIgnoreEventsBefore) throws IOException {
        HashMap<String, Trace> traceMap = new HashMap<>();
        // Each file holds chunks of a 4-byte length followed by a serialized trace map.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byte[] bytes = null;
        for (int i = 0; i < allEventsFilePaths.size(); i++) {
            File file = new File(allEventsFilePaths.get(i));
            if (!file.exists()) {
                continue;
            }

            BufferedInputStream inputStream = null;
            try {
                inputStream = new BufferedInputStream(new FileInputStream(allEventsFilePaths.get(i)));

                while (inputStream.read(byteBuffer.array()) == 4) {
                    int chunkLength = byteBuffer.asIntBuffer().get(0);

                    if (chunkLength <= 0) {
                        LogWrapper.warn(sLogTag, "Broken touches file: [" + allEventsFilePaths.get(i) + "]. Part bytes count is " + chunkLength);
                        break;
                    }

                    if (bytes == null || bytes.length < chunkLength) {
                        bytes = new byte[chunkLength * 3 / 2];
                    }

                    if (inputStream.read(bytes, 0, chunkLength) < chunkLength) {
                        LogWrapper.warn(sLogTag, "Broken touches file: [" + allEventsFilePaths.get(i) + "]");
                        break;
                    }

                    HashMap<String, Trace> traceEvents = SerializationUtils.deserialize(bytes);
                    for (Map.Entry<String, Trace> traceEventEntry : traceEvents.entrySet()) {
                        if (!traceMap.containsKey(traceEventEntry.getKey())) {
                            traceMap.put(traceEventEntry.getKey(), traceEventEntry.getValue());
                            continue;
                        }

                        if (traceEventEntry.getValue().events != null) {
                            Trace trace = traceMap.get(traceEventEntry.getKey());
                            if (trace.events == null) {
                                trace.events = new ArrayList<>(traceEventEntry.getValue().events.size());
                            }
                            trace.events.addAll(traceEventEntry.getValue().events);
                        }
                    }
                }
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }

        // Trimming first keeps the value in effect at the cutoff, restamped to it. Repeats are
        // then collapsed on the trimmed list, and only after that is a special trace checked for
        // having a single event.
        removeOldEvents(traceMap, timestampToIgnoreEventsBefore);
        removeRepeatedEvents(traceMap);
        removeSpecialTracesWithSingleValue(traceMap);

        return traceMap.values().toArray(new Trace[traceMap.values().size()]);
    }

    /**
     * A listed trace is removed only when it has exactly one event; null, empty or longer event
     * lists keep it.
     */
    private void removeSpecialTracesWithSingleValue(HashMap<String, Trace> traceMap) {
        for (String traceKey : sTraceKeysToSkipSingleValue) {
            if (traceMap.containsKey(traceKey)) {
                Trace trace = traceMap.get(traceKey);
                if (trace.events != null && trace.events.size() == 1) {
                    traceMap.remove(traceKey);
                }
            }
        }
    }

    /**
     * Keeps the first event of each run of equal consecutive values, so values [1, 1, 2, 2, 1]
     * become [1, 2, 1]. The index advances only when nothing was removed, because a removal shifts
     * the next event into place.
     */
    private void removeRepeatedEvents(HashMap<String, Trace> traceMap) {
        for (Trace trace : traceMap.values()) {
            if (trace.events != null && trace.events.size() >= 2) {
                Object previousValue = trace.events.get(0).value;
                int i = 1;
                while (i < trace.events.size()) {
                    if (ObjectUtils.equals(trace.events.get(i).value, previousValue)) {
                        trace.events.remove(i);
                    } else {
                        previousValue = trace.events.get(i).value;
                        i++;
                    }
                }
            }
        }
    }

    private void removeOldEvents(HashMap<String, Trace> traceMap, long timestampToIgnoreEventsBefore) {
        for (Trace trace : traceMap.values()) {
            removeOldEvents(trace.events, timestampToIgnoreEventsBefore);
        }
    }

    /**
     * Sorts by timestamp, keeps the last event before the cutoff restamped to the cutoff, and
     * drops the ones before it. With cutoff 100, timestamps [40, 70, 120] become [100, 120]. If no
     * event precedes the cutoff and a provider seeds fragments, the first event moves back to the
     * cutoff, so [130, 150] becomes [100, 150].
     */
    private void removeOldEvents(List<? extends Event> events, long timestampToIgnoreEventsBefore) {
        if (CollectionUtils.isNullOrEmpty(events)) {
            return;
        }

        Collections.sort(events, mEventsComparator);
        int eventIndexToUpdate = -1;
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).timestamp < timestampToIgnoreEventsBefore) {
                eventIndexToUpdate = i;
            } else {
                break;
            }
        }

        if (eventIndexToUpdate >= 0) {
            events.get(eventIndexToUpdate).timestamp = timestampToIgnoreEventsBefore;
            // Stepping back one index keeps the restamped event out of the removal count.
            eventIndexToUpdate--;
        } else if (hasInitialValues()) {
            events.get(0).timestamp = timestampToIgnoreEventsBefore;
        }

        if (eventIndexToUpdate >= 0) {
            for (int i = 0; i <= eventIndexToUpdate; i++) {
                events.remove(0);
            }
        }
    }

    /**
     * Uses the same chunk layout as the event store, but the payload is a shallow HashMap copy of
     * the buffered traces.
     */
    @Override
    protected void writeEventsToFiles() {
        try {
            if (mOutputStream == null) {
                File file = new File(mEventsFilePath);
                if (!FileUtils.createNewFileSilently(file, true))
                    return;

                mOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            }

            HashMap<String, Trace> trackingEvents;
            synchronized (mEventsSyncObject) {
                // Because the source map is cleared, later addTraceInternal calls build fresh
                // Trace objects instead of appending to those being serialized.
                HashMap<String, Trace> eventsToWrite = getEventsToWrite();
                trackingEvents = new HashMap<>(eventsToWrite);
                eventsToWrite.clear();
                mPreviousKeyToTraceMap = null;
                mAreEventsCopied = true;
            }

            byte[] bytes = SerializationUtils.serialize(trackingEvents);

            ((Buffer) mWorkerThreadBuffer).reset();
            mWorkerThreadBuffer.putInt(bytes.length);

            mOutputStream.write(mWorkerThreadBuffer.array());
            mOutputStream.write(bytes);
            mOutputStream.flush();
        } catch (Exception e) {
            LogWrapper.logException(sLogTag, "Couldn't write events to file [" + mEventsFilePath + "]", e);
        }
    }

    private HashMap<String, Trace> getEventsToWrite() {
        if (mPreviousKeyToTraceMap != null) {
            return mPreviousKeyToTraceMap;
        }
        return mKeyToTraceMap;
    }

    /**
     * With a provider, each fragment starts from its full state, which is why removeOldEvents may
     * pull a trace's first event back to the cutoff.
     */
    private boolean hasInitialValues() {
        return mTracesProvider != null;
    }
}

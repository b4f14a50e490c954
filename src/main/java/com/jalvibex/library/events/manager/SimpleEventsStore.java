/*
 * Buffers events of one type for the current fragment file, appends them to that file as
 * length-prefixed serialized chunks, and reads any list of such files back for export.
 * setEventsFilePath opens a fragment and replays events that were queued while no file was open.
 * closeEventsFile hands unwritten events to the next write and schedules the close on the storage
 * worker. The add methods and writeEventsToFiles share the event lists under mEventsSyncObject,
 * while serialization and disk I/O run outside the lock.
 */
package com.jalvibex.library.events.manager;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.events.gatherer.EventUpdater;
import com.jalvibex.library.events.gatherer.EventsGatherer;
import com.jalvibex.library.events.gatherer.WriterEventsGatherer;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.LogWrapper;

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
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

abstract class SimpleEventsStore<T extends Event> extends BaseEventsStore {
    private final ArrayList<T> mEvents = new ArrayList<>();
    /**
     * Events held for the next fragment, queued when no file is open or when isActual rejects them
     * and planning was requested.
     */
    private final ArrayList<T> mInitialEvents = new ArrayList<>();
    private String mLogTag;
    /**
     * Unwritten events of a just-closed fragment; they are written before mEvents and the field is
     * nulled after every write.
     */
    private ArrayList<T> mPreviousFragmentEvents;

    protected SimpleEventsStore(String logTag) {
        mLogTag = logTag;
    }

    /**
     * Queued events get the fragment's start timestamp and are deduplicated through a HashSet,
     * which loses their order. They are replayed with planning off, so any that isActual still
     * rejects are dropped.
     */
    @Override
    public void setEventsFilePath(String eventsFilePath, long startFragmentTimestamp, boolean isFirstFragment) {
        mMaxTimestamp = null;
        synchronized (mEventsSyncObject) {
            closeEventsFile();
            mEventsFilePath = eventsFilePath;

            if (!mInitialEvents.isEmpty()) {
                for (T event : mInitialEvents) {
                    event.timestamp = startFragmentTimestamp;
                }
                HashSet<T> uniqueValues = new HashSet<>(mInitialEvents);
                addEvents(new ArrayList<>(uniqueValues));
                mInitialEvents.clear();
            }
        }
    }

    @Override
    public void closeEventsFile() {
        synchronized (mEventsSyncObject) {
            if (mEventsFilePath != null) {
                if (mEvents.size() > 0) {
                    // Copied aside so the close-time write still serializes these events while
                    // mEvents starts empty for the next fragment.
                    mPreviousFragmentEvents = new ArrayList<>(mEvents);
                    mEvents.clear();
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
     * With no file open the whole batch is dropped, never queued; one write task covers the batch
     * and is submitted only if some event was accepted.
     */
    public void addEvents(List<T> events) {
        synchronized (mEventsSyncObject) {
            if (mEventsFilePath != null) {
                boolean isAdded = false;
                for (T event : events) {
                    isAdded = addEventInternal(event, false) | isAdded;
                }
                if (isAdded) {
                    submitWriteEventsTask();
                }
            }
        }
    }

    public void addEvent(T event, boolean planIfCannotAddNow) {
        synchronized (mEventsSyncObject) {
            if (mEventsFilePath == null) {
                if (planIfCannotAddNow) {
                    mInitialEvents.add(event);
                }
            } else {
                if (addEventInternal(event, planIfCannotAddNow))
                    submitWriteEventsTask();
            }
        }
    }

    /**
     * Returns true only when the event entered mEvents; a rejected event is queued when asked but
     * reports false, so no write is submitted.
     */
    protected boolean addEventInternal(T event, boolean planIfCannotAddNow) {
        if (!isActual(event)) {
            if (planIfCannotAddNow) {
                mInitialEvents.add(event);
            }
            return false;
        }
        mEvents.add(event);
        return true;
    }

    protected void writeEventsToFile(List<String> allEventsFilePaths, long timestampToIgnoreEventsBefore,
                                     String destinationFilePath, String eventsFieldName, int eventsFileVersion, EventUpdater<T> modifier)
            throws IOException {
        // '{' quotes a literal brace in MessageFormat, so field "events" and version 1 yield
        // {"events":[ and ],"version":1}, with the gatherer writing the events between them.
        String bodyStart = MessageFormat.format("'{'\"{0}\":[", eventsFieldName);
        String bodyEnd = MessageFormat.format("],\"version\":{0}'}'", eventsFileVersion);
        FileUtils.deleteFile(destinationFilePath);
        Writer writer = new BufferedWriter(new FileWriter(destinationFilePath));
        try {
            writer.append(bodyStart);
            WriterEventsGatherer<T> gatherer = new WriterEventsGatherer<>(writer,
                    JalvibexEnvironment.getInstance().getGson());
            gatherer.setEventUpdater(modifier);
            getEvents(allEventsFilePaths, timestampToIgnoreEventsBefore, gatherer);
            writer.append(bodyEnd);
        } finally {
            writer.flush();
            writer.close();
        }
    }

    protected void writeEventsToFile(List<String> allEventsFilePaths, long timestampToIgnoreEventsBefore,
                                     String destinationFilePath, String eventsFieldName, int eventsFileVersion)
            throws IOException {
        writeEventsToFile(allEventsFilePaths, timestampToIgnoreEventsBefore, destinationFilePath,
                eventsFieldName, eventsFileVersion, null);
    }

    protected void getEvents(List<String> allEventsFilePaths, long timestampToIgnoreEventsBefore,
                             EventsGatherer<T> gatherer)
            throws IOException {
        // Each file holds chunks of a 4-byte length followed by a serialized events list.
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

                // A read of fewer than 4 bytes ends the file. The length is big-endian, the
                // default ByteBuffer order, and get(0) reads by absolute index, so the reused
                // array needs no rewinding.
                while (inputStream.read(byteBuffer.array()) == 4) {
                    int chunkLength = byteBuffer.asIntBuffer().get(0);

                    // A zero or negative length or a short body abandons only this file; reading
                    // continues with the next path.
                    if (chunkLength <= 0) {
                        LogWrapper.warn(mLogTag, "Broken events file: [" + allEventsFilePaths.get(i) + "]. Part bytes count is " + chunkLength);
                        break;
                    }

                    // The buffer is grown to 1.5 times the need: a 100-byte chunk allocates 150, a
                    // later 140-byte chunk reuses it, and a 160-byte one allocates 240.
                    if (bytes == null || bytes.length < chunkLength) {
                        bytes = new byte[chunkLength * 3 / 2];
                    }

                    if (inputStream.read(bytes, 0, chunkLength) < chunkLength) {
                        LogWrapper.warn(mLogTag, "Broken events file: [" + allEventsFilePaths.get(i) + "]");
                        break;
                    }

                    // Stale bytes past chunkLength from a larger earlier chunk are never reached,
                    // because only one object is read from the front.
                    ArrayList<T> events = SerializationUtils.deserialize(bytes);
                    for (T event : events) {
                        if (event.timestamp >= timestampToIgnoreEventsBefore) {
                            gatherer.add(event);
                        }
                    }
                }
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
    }

    @Override
    protected void writeEventsToFiles() {
        try {
            // The stream is opened lazily per fragment; if the file cannot be created, events stay
            // buffered for a later call.
            if (mOutputStream == null) {
                File file = new File(mEventsFilePath);
                if (!FileUtils.createNewFileSilently(file, true))
                    return;

                mOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            }

            ArrayList<T> events;
            // Only the snapshot and clear run under the lock. While mPreviousFragmentEvents is
            // set, mEvents is left for a later write.
            synchronized (mEventsSyncObject) {
                ArrayList<T> eventsToWrite = getEventsToWrite();
                events = new ArrayList<>(eventsToWrite);
                eventsToWrite.clear();
                mPreviousFragmentEvents = null;
                mAreEventsCopied = true;
            }

            byte[] bytes = SerializationUtils.serialize(events);

            ((Buffer) mWorkerThreadBuffer).reset();
            mWorkerThreadBuffer.putInt(bytes.length);

            // One chunk is a 4-byte length followed by the serialized list, the layout getEvents
            // reads.
            mOutputStream.write(mWorkerThreadBuffer.array());
            mOutputStream.write(bytes);
            mOutputStream.flush();
        } catch (Exception e) {
            LogWrapper.logException(mLogTag, "Couldn't write events to file [" + mEventsFilePath + "]", e);
        }
    }

    private ArrayList<T> getEventsToWrite() {
        if (mPreviousFragmentEvents != null) {
            return mPreviousFragmentEvents;
        }
        return mEvents;
    }
}

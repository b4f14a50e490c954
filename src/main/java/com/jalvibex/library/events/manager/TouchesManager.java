/*
 * Keeps touch events through SimpleEventsStore and exports them as version 1 data under an
 * "events" field, either as an in-memory JSON string or streamed straight into a file.
 */
package com.jalvibex.library.events.manager;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.events.gatherer.ListEventsGatherer;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.TouchFile;

import java.io.IOException;
import java.util.List;

class TouchesManager extends SimpleEventsStore<TouchEvent> {
    private static final int EVENTS_FILE_VERSION = 1;
    private static final String sLogTag = TouchesManager.class.getSimpleName();

    public TouchesManager() {
        super(sLogTag);
    }

    @Override
    public String getEventsJson(List<String> allEventsFilePaths, long timestampToIgnoreEventsBefore) throws IOException {
        TouchFile touchFile = new TouchFile();
        touchFile.version = EVENTS_FILE_VERSION;

        // Waits on the pending close task first, so the files are read after the fragment close
        // scheduled by closeEventsFile.
        waitForCloseFileFuture(sLogTag);

        ListEventsGatherer<TouchEvent> gatherer = new ListEventsGatherer<>();
        // Events at or after the cutoff are collected into a list and then serialized with the
        // shared Gson.
        getEvents(allEventsFilePaths, timestampToIgnoreEventsBefore, gatherer);

        touchFile.events = gatherer.getAll();

        return JalvibexEnvironment.getInstance().getGson().toJson(touchFile);
    }

    @Override
    public void writeEventsToFile(List<String> allEventsFilePaths, long timestampToIgnoreEventsBefore, String destinationFilePath) throws IOException {
        writeEventsToFile(allEventsFilePaths, timestampToIgnoreEventsBefore, destinationFilePath, "events", EVENTS_FILE_VERSION);
    }
}

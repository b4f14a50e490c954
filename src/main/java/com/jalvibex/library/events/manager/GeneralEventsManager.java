package com.jalvibex.library.events.manager;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.events.gatherer.ListEventsGatherer;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.GeneralEventFile;

import java.io.IOException;
import java.util.List;

/**
 * Store for general events. The output file lists them under "events" with version 1.
 */
class GeneralEventsManager extends SimpleEventsStore<GeneralEvent> {
    private final static String sLogTag = GeneralEventsManager.class.getSimpleName();
    private static final int EVENTS_FILE_VERSION = 1;

    public GeneralEventsManager() {
        super(sLogTag);
    }

    /**
     * Builds the JSON in memory rather than writing it to a file. It holds every event from the
     * given files from timestampToIgnoreEventsBefore on.
     */
    @Override
    public String getEventsJson(List<String> eventsFilesPaths, long timestampToIgnoreEventsBefore) throws IOException {
        final GeneralEventFile fileData = new GeneralEventFile();
        fileData.version = EVENTS_FILE_VERSION;

        // Wait for a pending asynchronous close of the events file before reading.
        waitForCloseFileFuture(sLogTag);

        final ListEventsGatherer<GeneralEvent> generalEventsGatherer = new ListEventsGatherer<>();
        getEvents(eventsFilesPaths, timestampToIgnoreEventsBefore, generalEventsGatherer);

        fileData.events = generalEventsGatherer.getAll();

        return JalvibexEnvironment.getInstance().getGson().toJson(fileData);
    }

    @Override
    public void writeEventsToFile(List<String> eventFilesPaths, long timestampToIgnoreEventsBefore, String outputFileName) throws IOException {
        writeEventsToFile(eventFilesPaths, timestampToIgnoreEventsBefore, outputFileName, "events", EVENTS_FILE_VERSION);
    }
}

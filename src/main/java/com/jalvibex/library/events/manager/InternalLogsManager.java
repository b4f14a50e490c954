/*
 * Stores internal log events in files and reads them back as an InternalLogFile or its JSON,
 * capping how many events a single file path takes. mEventsInFragmentCount is reset whenever
 * setEventsFilePath switches paths and raised after each successful add, so the cap applies to one
 * path at a time.
 */
package com.jalvibex.library.events.manager;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.events.gatherer.ListEventsGatherer;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogFile;

import java.io.IOException;
import java.util.List;

class InternalLogsManager extends SimpleEventsStore<InternalLogEvent> {
    private final static String sLogTag = InternalLogsManager.class.getSimpleName();
    private final static int EVENTS_FILE_VERSION = 1;
    /**
     * Once 200 events are stored, the next one is replaced by a marker message and any later event
     * is refused.
     */
    private final static int MAX_EVENTS_IN_FRAGMENT = 200;

    /**
     * Counts successful adds since the last setEventsFilePath call.
     */
    private volatile int mEventsInFragmentCount;

    public InternalLogsManager() {
        super(sLogTag);
    }

    public InternalLogFile getInternalLogFile(List<String> eventsFilesPaths, long timestampToIgnoreEventsBefore) throws IOException {
        final InternalLogFile internalLogFile = new InternalLogFile();
        internalLogFile.version = EVENTS_FILE_VERSION;

        // Wait for a pending asynchronous close of the events file before reading.
        waitForCloseFileFuture(sLogTag);

        final ListEventsGatherer<InternalLogEvent> replayEventsGatherer = new ListEventsGatherer<>();
        getEvents(eventsFilesPaths, timestampToIgnoreEventsBefore, replayEventsGatherer);

        internalLogFile.logs = replayEventsGatherer.getAll();

        return internalLogFile;
    }

    @Override
    public String getEventsJson(List<String> eventsFilesPaths, long timestampToIgnoreEventsBefore) throws IOException {
        final InternalLogFile internalLogFile = getInternalLogFile(eventsFilesPaths, timestampToIgnoreEventsBefore);
        return JalvibexEnvironment.getInstance().getGson().toJson(internalLogFile);
    }

    @Override
    public void writeEventsToFile(List<String> eventFilesPaths, long timestampToIgnoreEventsBefore, String outputFileName) throws IOException {
        // The "logs" label matches the logs field that getInternalLogFile fills.
        writeEventsToFile(eventFilesPaths, timestampToIgnoreEventsBefore, outputFileName, "logs", EVENTS_FILE_VERSION);
    }

    @Override
    public void setEventsFilePath(String eventsFilePath, long minActualEventTimestamp, boolean startFreshWithFile) {
        mEventsInFragmentCount = 0;
        super.setEventsFilePath(eventsFilePath, minActualEventTimestamp, startFreshWithFile);
    }

    @Override
    protected boolean addEventInternal(InternalLogEvent event, boolean delayedAddIfCannotAddNow) {
        boolean addResult = false;

        // Events that fail isActual are neither stored nor counted, and the method returns false
        // for them.
        if (isActual(event)) {
            // Trace: events 1 to 200 find the counter at 0 to 199 and are stored unchanged. The
            // 201st finds 200 and is stored as a copy carrying the marker message, which raises
            // the counter to 201; every later event then returns false. If the marker's add fails,
            // the counter stays at 200 and the next event tries the marker again.
            if (mEventsInFragmentCount == MAX_EVENTS_IN_FRAGMENT) {
                final InternalLogEvent truncatedEvent = new InternalLogEvent(event);
                truncatedEvent.withMessage("Too many internal logs for the fragment.");
                event = truncatedEvent;
            } else if (mEventsInFragmentCount > MAX_EVENTS_IN_FRAGMENT) return false;

            addResult = super.addEventInternal(event, delayedAddIfCannotAddNow);

            if (addResult) mEventsInFragmentCount++;
        }

        return addResult;
    }
}

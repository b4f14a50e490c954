/*
 * Stores network events in files and returns them as a NetworkEventFile JSON string or writes them
 * to an output file. EventsManager uses two instances, one for regular events and one for
 * supplements. The package-private write overload lets the first take the second's events, which
 * are applied through a SetBodyEventUpdater during the write.
 */
package com.jalvibex.library.events.manager;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.events.gatherer.ListEventsGatherer;
import com.jalvibex.library.events.gatherer.SetBodyEventUpdater;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.NetworkEventFile;

import java.io.IOException;
import java.util.List;

class NetworkEventsManager extends SimpleEventsStore<NetworkEvent> {
    private static final String sLogTag = NetworkEventsManager.class.getSimpleName();
    private static final int EVENTS_FILE_VERSION = 1;

    protected NetworkEventsManager() {
        super(sLogTag);
    }

    @Override
    public String getEventsJson(final List<String> eventsFilesPaths, final long timestampToIgnoreEventsBefore) throws IOException {
        final NetworkEventFile fileData = new NetworkEventFile();
        fileData.version = EVENTS_FILE_VERSION;

        // Wait for a pending asynchronous close of the events file before reading.
        waitForCloseFileFuture(sLogTag);

        final ListEventsGatherer<NetworkEvent> eventsGatherer = new ListEventsGatherer<>();
        getEvents(eventsFilesPaths, timestampToIgnoreEventsBefore, eventsGatherer);

        fileData.events = eventsGatherer.getAll();

        return JalvibexEnvironment.getInstance().getGson().toJson(fileData);
    }

    @Override
    public void writeEventsToFile(final List<String> eventFilesPaths, final long timestampToIgnoreEventsBefore, final String outputFileName) throws IOException {
        // Without supplements, null is passed to the overload, so the updater is built with a null
        // list.
        writeEventsToFile(eventFilesPaths, timestampToIgnoreEventsBefore, outputFileName, null);
    }

    void writeEventsToFile(final List<String> eventFilesPaths, final long timestampToIgnoreEventsBefore, final String outputFileName, List<NetworkEvent> eventSupplements) throws IOException {
        // Uses the "events" label and version 1, the same values getEventsJson puts in its
        // NetworkEventFile; the supplements list goes unchanged to SetBodyEventUpdater.
        writeEventsToFile(eventFilesPaths, timestampToIgnoreEventsBefore, outputFileName, "events", EVENTS_FILE_VERSION, new SetBodyEventUpdater(eventSupplements));
    }
}

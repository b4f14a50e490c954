/*
 * Stores ordinary log events in files and reads them back with a timestamp cutoff, either as a
 * LogFile JSON string built in memory or as an output file through the base class write. Both
 * routes use LOG_FILE_VERSION 1 and name the list "logs".
 */
package com.jalvibex.library.events.manager;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.events.gatherer.ListEventsGatherer;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.LogFile;

import java.io.IOException;
import java.util.List;

public class LogsManager extends SimpleEventsStore<LogEvent> {
    private final static String sLogTag = LogsManager.class.getSimpleName();
    private static final int LOG_FILE_VERSION = 1;

    public LogsManager() {
        super(sLogTag);
    }

    /**
     * Builds the logs JSON in memory, with every log from the given files from
     * timestampToIgnoreEventsBefore on.
     */
    @Override
    public String getEventsJson(List<String> eventsFilesPaths, long timestampToIgnoreEventsBefore) throws IOException {
        final LogFile logFile = new LogFile();
        logFile.version = LOG_FILE_VERSION;

        // Wait for a pending asynchronous close of the events file before reading.
        waitForCloseFileFuture(sLogTag);

        final ListEventsGatherer<LogEvent> logsGatherer = new ListEventsGatherer<>();
        getEvents(eventsFilesPaths, timestampToIgnoreEventsBefore, logsGatherer);

        logFile.logs = logsGatherer.getAll();

        return JalvibexEnvironment.getInstance().getGson().toJson(logFile);
    }

    @Override
    public void writeEventsToFile(List<String> eventFilesPaths, long timestampToIgnoreEventsBefore, String outputFileName) throws IOException {
        // The "logs" label and LOG_FILE_VERSION match the logs field and version that
        // getEventsJson sets on its LogFile.
        writeEventsToFile(eventFilesPaths, timestampToIgnoreEventsBefore, outputFileName, "logs", LOG_FILE_VERSION);
    }
}

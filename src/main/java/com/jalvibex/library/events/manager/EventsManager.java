/*
 * Routes captured data (traces, touches, general events, logs, internal logs and network events)
 * into separate file-backed stores, and later reads them back into output files or JSON. The
 * constructor fills mDataTypeToManagerMap with nine stores keyed by DataType, so setMaxTimestamp,
 * setEventsFilePath and closeEventsFiles can reach all of them in one loop. The generation
 * internal-logs store stays outside that map and gets its path only through
 * setGenerationEventFilePath. Add methods pick a store by event kind, flag or scope. Each write
 * method turns its file templates into per-generation paths through DataType.getFilePath, then
 * lets the matching store merge those files into one output.
 */
package com.jalvibex.library.events.manager;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.events.SystemTraces;
import com.jalvibex.library.events.TracesListener;
import com.jalvibex.library.events.TracesProvider;
import com.jalvibex.library.events.gatherer.ListEventsGatherer;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogFile;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.LogWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Of the UserEventsManager methods, the ones marked as overrides here are addUserEvent and
 * addUserTraceEvent; both feed the user-side stores rather than the system ones.
 */
public class EventsManager implements UserEventsManager {
    @SuppressWarnings({"UnusedDeclaration"})
    public enum AppState {
        Foreground("foreground"),
        Background("background");

        private String mStringValue;

        AppState(String val) {
            mStringValue = val;
        }

        @Override
        public String toString() {
            return mStringValue;
        }

        // Matches by exact, case-sensitive comparison with the lower-case values, so "background"
        // gives Background while "Background" or a null argument gives null; callers must handle
        // that null.
        public static AppState fromStringValue(final String stringValue) {
            for (AppState val : values())
                if (val.toString().equals(stringValue))
                    return val;

            return null;
        }
    }

    /**
     * Capture state whose toString yields the lower-case label "paused" or "active"; unlike
     * AppState it offers no reverse lookup from a string.
     */
    public enum Capture {
        Paused("paused"),
        Active("active");

        private String mStringValue;

        Capture(String val) {
            mStringValue = val;
        }

        @Override
        public String toString() {
            return mStringValue;
        }
    }

    private final static String sLogTag = EventsManager.class.getSimpleName();

    // Events storages
    private final HashMap<DataType, BaseEventsStore> mDataTypeToManagerMap = new HashMap<>();

    // Traces
    private final TracesManager mSystemTracesManager = new TracesManager();
    private final TracesManager mUserTracesManager = new TracesManager();

    // Touches
    private final TouchesManager mTouchesManager = new TouchesManager();

    // Events
    private final GeneralEventsManager mSystemEventsManager = new GeneralEventsManager();
    private final GeneralEventsManager mUserEventsManager = new GeneralEventsManager();

    // Logs
    private final LogsManager mLogsManager = new LogsManager();
    private final InternalLogsManager mFragmentInternalLogsManager = new InternalLogsManager();

    // Network
    private final NetworkEventsManager mNetworkEventsManager = new NetworkEventsManager();
    /**
     * Keeps network events flagged as supplements apart from regular network events; they reach
     * output only through writeNetworkEventsJson, which reads them separately and hands them to
     * the main store's write.
     */
    private final NetworkEventsManager mNetworkEventsSupplementsManager = new NetworkEventsManager();

    /**
     * Holds internal logs whose scope is not Fragment; it is not put into mDataTypeToManagerMap,
     * so setMaxTimestamp, setEventsFilePath and closeEventsFiles never reach it.
     */
    private final InternalLogsManager mGenerationInternalLogsManager = new InternalLogsManager();

    /**
     * Putting a store into the map here is what makes the bulk max-timestamp, file-path and close
     * calls reach it; a store held only in a field would be skipped by all three.
     */
    public EventsManager() {
        mDataTypeToManagerMap.put(DataType.SystemTraces, mSystemTracesManager);
        mDataTypeToManagerMap.put(DataType.UserTraces, mUserTracesManager);
        mDataTypeToManagerMap.put(DataType.TouchEvents, mTouchesManager);
        mDataTypeToManagerMap.put(DataType.SystemGeneralEvents, mSystemEventsManager);
        mDataTypeToManagerMap.put(DataType.UserGeneralEvents, mUserEventsManager);
        mDataTypeToManagerMap.put(DataType.Logs, mLogsManager);
        mDataTypeToManagerMap.put(DataType.InternalLogs, mFragmentInternalLogsManager);
        mDataTypeToManagerMap.put(DataType.NetworkEvents, mNetworkEventsManager);
        mDataTypeToManagerMap.put(DataType.NetworkEventsSupplements, mNetworkEventsSupplementsManager);

        // register system traces
        registerSystemTraces();
    }

    // Network events
    public void addNetworkEvents(final NetworkEvent networkEvent) {
        // Whenever custom is present, its no_body_reason replaces the top-level one before
        // storing, even if custom's value is null.
        if (networkEvent.custom != null) {
            networkEvent.no_body_reason = networkEvent.custom.no_body_reason;
        }
        // The isSupplement flag alone decides the store, and so which file the event ends up in.
        if (networkEvent.isSupplement) {
            mNetworkEventsSupplementsManager.addEvent(networkEvent, false);
        } else {
            mNetworkEventsManager.addEvent(networkEvent, false);
        }
    }

    public void writeNetworkEventsJson(final int generationNumber,
                                 final List<String> eventFilesTemplates,
                                 final long timestampToIgnoreEventsBefore,
                                 final String outputFileName) throws IOException {
        // Supplements are read in full first, with the same generation, templates and cutoff, so
        // the whole list exists before the main events are written. For example, with two
        // templates and generation 3, each read covers two paths, one per template. The list then
        // goes to the main store, which applies it through a SetBodyEventUpdater.
        final ListEventsGatherer<NetworkEvent> eventSupplementsGatherer = new ListEventsGatherer<>();
        List<String> eventSupplementsFiles = getPaths(DataType.NetworkEventsSupplements, generationNumber, eventFilesTemplates);
        mNetworkEventsSupplementsManager.getEvents(eventSupplementsFiles, timestampToIgnoreEventsBefore, eventSupplementsGatherer);

        List<String> eventFiles = getPaths(DataType.NetworkEvents, generationNumber, eventFilesTemplates);
        mNetworkEventsManager.writeEventsToFile(eventFiles, timestampToIgnoreEventsBefore, outputFileName, eventSupplementsGatherer.getAll());
    }

    // Logs storage
    public void addLog(final String logMessage) {
        // Convenience overload that stores the message at Info level.
        mLogsManager.addEvent(new LogEvent().withLevel(JalvibexLogLevel.Info.getIntValue()).withMessage(logMessage), false);
    }

    public void addLog(final String logMessage, final JalvibexLogLevel logLevel) {
        mLogsManager.addEvent(new LogEvent().withLevel(logLevel.getIntValue()).withMessage(logMessage), false);
    }

    public void addLogs(final List<LogEvent> logs) {
        mLogsManager.addEvents(logs);
    }

    public void addLog(final LogEvent logEvent) {
        mLogsManager.addEvent(logEvent, false);
    }

    public void addInternalLog(final InternalLogEvent logEvent) {
        // Only Scope.Fragment goes to the fragment store; every other scope, a null scope
        // included, ends up in the generation store.
        if (logEvent.scope == Scope.Fragment) {
            mFragmentInternalLogsManager.addEvent(logEvent, false);
        } else {
            mGenerationInternalLogsManager.addEvent(logEvent, false);
        }
    }

    public void writeLogsToFile(final int generationNumber,
                                final List<String> eventFilesTemplates,
                                final long timestampToIgnoreEventsBefore,
                                final String outputFileName) throws IOException {
        List<String> eventFiles = getPaths(DataType.Logs, generationNumber, eventFilesTemplates);
        mLogsManager.writeEventsToFile(eventFiles, timestampToIgnoreEventsBefore, outputFileName);
    }

    public String getInternalLogsJson(final int generationNumber,
                                      final List<String> eventFilesTemplates,
                                      final long timestampToIgnoreEventsBefore) throws IOException {
        // Combines two sources. Fragment internal logs are read from the template paths with the
        // given cutoff; generation internal logs are read from the resource store's generation log
        // files.
        String result;

        try {
            List<String> eventFiles = getPaths(DataType.InternalLogs, generationNumber, eventFilesTemplates);
            InternalLogFile fragmentLogFile = mFragmentInternalLogsManager.getInternalLogFile(eventFiles, timestampToIgnoreEventsBefore);

            // Generation logs come from the files the resource store lists, not from templates,
            // and are read with 0 as the cutoff instead of timestampToIgnoreEventsBefore.
            List<String> logFilesList = getPaths(JalvibexEnvironment.getInstance().getResourceStore().getSortedGenerationsLogFiles(true));
            InternalLogFile generationLogFile = mGenerationInternalLogsManager.getInternalLogFile(logFilesList, 0);

            // Concatenate two different files.
            fragmentLogFile.logs.addAll(generationLogFile.logs);

            // The serialized file keeps the fragment file's version, with fragment logs first and
            // the generation logs after them.
            result = JalvibexEnvironment.getInstance().getGson().toJson(fragmentLogFile);
        } catch (Exception e) {
            // Any exception in the steps above, such as an IOException while reading, turns into a
            // version 1 file holding only the logged error event, so the caller still receives a
            // JSON string.
            final InternalLogEvent internalErrorLogEvent = LogWrapper.logException(sLogTag, "Failed to get internal log for sending", e, Scope.Generation);

            final InternalLogFile json = new InternalLogFile();
            json.version = 1;
            json.logs = new ArrayList<>();
            json.logs.add(internalErrorLogEvent);

            result = JalvibexEnvironment.getInstance().getGson().toJson(json);
        }

        return result;
    }

    // General events
    public void addSystemEvent(final GeneralEvent generalEvent, boolean delayedAddIfCannotAddNow) {
        // Only system general events pass the caller's delayed-add flag through; every other
        // addEvent call in this class passes false.
        mSystemEventsManager.addEvent(generalEvent, delayedAddIfCannotAddNow);
    }

    /**
     * Same shape as the other write methods: build one path per template for the given generation,
     * then let the store drop events before timestampToIgnoreEventsBefore and write
     * outputFileName.
     */
    public void writeSystemEventsToFile(final int generationNumber,
                                        final List<String> eventFilesTemplates,
                                        final long timestampToIgnoreEventsBefore,
                                         final String outputFileName) throws IOException {
        List<String> eventFiles = getPaths(DataType.SystemGeneralEvents, generationNumber, eventFilesTemplates);
        mSystemEventsManager.writeEventsToFile(eventFiles, timestampToIgnoreEventsBefore, outputFileName);
    }

    public void writeUserEventsToFile(final int generationNumber,
                                        final List<String> eventFilesTemplates,
                                        final long timestampToIgnoreEventsBefore,
                                        final String outputFileName) throws IOException {
        List<String> eventFiles = getPaths(DataType.UserGeneralEvents, generationNumber, eventFilesTemplates);
        mUserEventsManager.writeEventsToFile(eventFiles, timestampToIgnoreEventsBefore, outputFileName);
    }

    // User events
    @Override
    public void addUserEvent(final GeneralEvent generalEvent) {
        mUserEventsManager.addEvent(generalEvent, false);
    }

    // User traces
    @Override
    public boolean addUserTraceEvent(final String name, final TraceEvent traceEvent) {
        // Returns addTrace's result unchanged to the caller.
        return mUserTracesManager.addTrace(name, traceEvent);
    }

    public void writeUserTracesToFile(final int generationNumber,
                                      final List<String> eventFilesTemplates,
                                      final long timestampToIgnoreEventsBefore,
                                      final String outputFileName) throws IOException {
        List<String> eventFiles = getPaths(DataType.UserTraces, generationNumber, eventFilesTemplates);
        mUserTracesManager.writeEventsToFile(eventFiles, timestampToIgnoreEventsBefore, outputFileName);
    }

    //System traces
    public Object getLastSystemTraceValue(final String traceName) {
        // Reads only from the system traces store; a user trace with the same name is not
        // consulted.
        return mSystemTracesManager.getLastTraceValue(traceName);
    }

    public boolean addSystemTrace(final String name, final TraceEvent traceEvent) {
        return mSystemTracesManager.addTrace(name, traceEvent);
    }

    public void writeSystemTracesToFile(final int generationNumber,
                                      final List<String> eventFilesTemplates,
                                      final long timestampToIgnoreEventsBefore,
                                      final String outputFileName) throws IOException {
        List<String> eventFiles = getPaths(DataType.SystemTraces, generationNumber, eventFilesTemplates);
        mSystemTracesManager.writeEventsToFile(eventFiles, timestampToIgnoreEventsBefore, outputFileName);
    }

    /**
     * The listener here, and the provider in setSystemTracesProvider, are set on the system traces
     * store only; mUserTracesManager gets neither from this class.
     */
    public void setSystemTracesListener(final TracesListener tracesListener) {
        mSystemTracesManager.setListener(tracesListener);
    }

    // Common
    public void setMaxTimestamp(final long maxTimestamp) {
        // Applies the same cap to every mapped store; the generation internal-logs store is not
        // included.
        for (final BaseEventsStore eventsManager : mDataTypeToManagerMap.values())
            eventsManager.setMaxTimestamp(maxTimestamp);
    }

    /**
     * Paths use the resource store's current bundle generation, not a caller-supplied one, with a
     * single template shared by all nine mapped stores. Each store receives the same minTimestamp
     * and isFirstInGeneration.
     */
    public void setEventsFilePath(final String eventFileTemplate, final long minTimestamp, boolean isFirstInGeneration) {
        final ResourceStore resourceStore = JalvibexEnvironment.getInstance().getResourceStore();

        for (final Map.Entry<DataType, BaseEventsStore> entry : mDataTypeToManagerMap.entrySet()) {
            final String eventsFilePath = DataType.getFilePath(entry.getKey(), resourceStore, resourceStore.getCurrentBundleGeneration(), eventFileTemplate);
            entry.getValue().setEventsFilePath(eventsFilePath, minTimestamp, isFirstInGeneration);
        }
    }

    public void setGenerationEventFilePath(final String bundleLocalId) {
        // Uses a fixed minimum timestamp of 0 and a fresh start; in InternalLogsManager this also
        // resets the per-path event counter to 0.
        mGenerationInternalLogsManager.setEventsFilePath(JalvibexEnvironment.getInstance().getResourceStore().getGenerationInternalLogsFilePath(bundleLocalId), 0, true);
    }

    public void closeEventsFiles() {
        // Closes only the mapped stores' files; the generation internal-logs store's file is left
        // as it is.
        for (final BaseEventsStore eventsManager : mDataTypeToManagerMap.values())
            eventsManager.closeEventsFile();
    }

    public void addTouchEvent(final TouchEvent touchEvent) {
        mTouchesManager.addEvent(touchEvent, false);
    }

    public void writeTouchEventsJson(final int generationNumber,
                                 final List<String> eventFilesTemplates,
                                 final long timestampToIgnoreEventsBefore,
                                 final String outputFileName) throws IOException {
        List<String> eventFiles = getPaths(DataType.TouchEvents, generationNumber, eventFilesTemplates);
        mTouchesManager.writeEventsToFile(eventFiles, timestampToIgnoreEventsBefore, outputFileName);
    }

    public void setSystemTracesProvider(final TracesProvider provider) {
        mSystemTracesManager.setTracesProvider(provider);
    }

    /**
     * Keys both the store map and the file-path lookup; its nine constants line up one-to-one with
     * the nine stores the constructor puts in the map.
     */
    private enum DataType {
        UserTraces,
        SystemTraces,
        TouchEvents,
        UserGeneralEvents,
        SystemGeneralEvents,
        Logs,
        InternalLogs,
        NetworkEvents,
        NetworkEventsSupplements;

        /**
         * Every constant has its own case and resource store getter, so filePath stays null only
         * if that getter returns null. There is no default branch, so a constant added without a
         * case would yield null.
         */
        public static String getFilePath(final DataType type, final ResourceStore resourceStore, int generationNumber, final String templateName) {
            String filePath = null;

            switch(type) {
                case UserTraces:
                    filePath = resourceStore.getUserTracesFilePath(generationNumber, templateName);
                    break;
                case SystemTraces:
                    filePath = resourceStore.getSystemTracesFilePath(generationNumber, templateName);
                    break;
                case TouchEvents:
                    filePath = resourceStore.getTouchesFilePath(generationNumber, templateName);
                    break;
                case UserGeneralEvents:
                    filePath = resourceStore.getUserGeneralEventsFilePath(generationNumber, templateName);
                    break;
                case SystemGeneralEvents:
                    filePath = resourceStore.getSystemGeneralEventsFilePath(generationNumber, templateName);
                    break;
                case Logs:
                    filePath = resourceStore.getLogsFilePath(generationNumber, templateName);
                    break;
                case InternalLogs:
                    filePath = resourceStore.getInternalLogsFilePath(generationNumber, templateName);
                    break;
                case NetworkEvents:
                    filePath = resourceStore.getNetworkEventsFilePath(generationNumber, templateName);
                    break;
                case NetworkEventsSupplements:
                    filePath = resourceStore.getNetworkEventsSupplementsFilePath(generationNumber, templateName);
                    break;
            }

            return filePath;
        }
    }

    /**
     * Keeps the array's order, so the sorted generation log files are read in the order the
     * resource store returns them.
     */
    private List<String> getPaths(final File[] files) {
        final List<String> paths = new ArrayList<>(files.length);
        for (final File file : files) {
            paths.add(file.getPath());
        }
        return paths;
    }

    /**
     * Returns one path per template, in template order; an empty template list yields an empty
     * list, so nothing is read.
     */
    private List<String> getPaths(final DataType type, int generationNumber, final List<String> templateNames) {
        final ResourceStore resourceStore = JalvibexEnvironment.getInstance().getResourceStore();
        final List<String> paths = new ArrayList<>(templateNames.size());
        for (int i = 0; i < templateNames.size(); i++) {
            paths.add(DataType.getFilePath(type, resourceStore, generationNumber, templateNames.get(i)));
        }
        return paths;
    }

    /**
     * Registers ten system traces up front: CURRENT_VIEW, NETWORK_STATUS and APP_STATE as String,
     * and the other seven as Number.
     */
    private void registerSystemTraces() {
        mSystemTracesManager.registerTrace(new Trace()
                .withType(Trace.Type.String.toString())
                .withName(SystemTraces.CURRENT_VIEW));

        mSystemTracesManager.registerTrace(new Trace()
                .withType(Trace.Type.Number.toString())
                .withName(SystemTraces.TOTAL_CPU_USAGE));

        mSystemTracesManager.registerTrace(new Trace()
                .withType(Trace.Type.Number.toString())
                .withName(SystemTraces.APP_CPU_USAGE));

        mSystemTracesManager.registerTrace(new Trace()
                .withType(Trace.Type.Number.toString())
                .withName(SystemTraces.RAM_MEMORY_SYSTEM_FREE));

        mSystemTracesManager.registerTrace(new Trace()
                .withType(Trace.Type.Number.toString())
                .withName(SystemTraces.DISK_MEMORY_FREE));

        mSystemTracesManager.registerTrace(new Trace()
                .withType(Trace.Type.Number.toString())
                .withName(SystemTraces.SD_CARD_TOTAL));

        mSystemTracesManager.registerTrace(new Trace()
                .withType(Trace.Type.Number.toString())
                .withName(SystemTraces.SD_CARD_FREE));

        mSystemTracesManager.registerTrace(new Trace()
                .withType(Trace.Type.String.toString())
                .withName(SystemTraces.NETWORK_STATUS));

        mSystemTracesManager.registerTrace(new Trace()
                .withType(Trace.Type.String.toString())
                .withName(SystemTraces.APP_STATE));

        mSystemTracesManager.registerTrace(new Trace()
                .withType(Trace.Type.Number.toString())
                .withName(SystemTraces.ORIENTATION));
    }
}

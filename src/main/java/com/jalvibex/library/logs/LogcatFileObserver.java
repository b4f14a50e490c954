/*
 * Turns a logcat file written in long format into LogEvent objects each time the file is modified.
 * onEvent reads the file backwards and groups lines into records separated by blank lines. parse
 * turns each record into a timestamped, leveled event, reading the header numbers one by one
 * through the shared mParseResult. Reading stops at the first parsed record that is older than the
 * start timestamp or equals the newest event of the previous read. The accepted events go to the
 * events manager in file order, and a future per read lets callers wait for that hand-over.
 */
package com.jalvibex.library.logs;

import android.os.FileObserver;
import android.text.TextUtils;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.SettableFuture;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import org.apache.commons.io.input.ReversedLinesFileReader;

/**
 * Listens to logcat file modification and gets new lines from the file.
 */
public class LogcatFileObserver extends FileObserver {
    private static final String sLogTag = LogcatFileObserver.class.getSimpleName();

    private final String mPath;
    /**
     * Scratch result reused by every getNextNumber call; each call starts from the Position left
     * by the one before, so the reads in parse must stay in order.
     */
    private final ParseResult mParseResult = new ParseResult();
    private final long mStartTimestamp;
    /**
     * Last event parse built, which during a backward read is the record that follows the current
     * one in the file; a record without a header borrows its timestamp.
     */
    private LogEvent mPreviousEvent;
    private LogEvent mPreviousLastEvent;
    private boolean mRemoveTimestampFromMessage;
    /**
     * Replaced at the start of every onEvent and set once that read's events are handed over; null
     * before the first event.
     */
    private SettableFuture<Void> mHandleEventFuture;

    public LogcatFileObserver(final String path, final int mask, final long startTimestamp) throws IOException {
        super(path, mask);

        mPath = path;
        mStartTimestamp = startTimestamp;
    }

    public void setRemoveTimestampFromMessage(final boolean removeTimestampFromMessage) {
        mRemoveTimestampFromMessage = removeTimestampFromMessage;
    }

    @Override
    public void onEvent(final int event, final String path) {
        mHandleEventFuture = new SettableFuture<>();

        final List<String> recordStrings = new ArrayList<>();
        final List<LogEvent> resultEvents = new ArrayList<>();
        // The logcat header carries no year, so every record of this read is dated in the current
        // year.
        final int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        ReversedLinesFileReader reader = null;
        LogEvent firstEvent = null;

        try {
            reader = new ReversedLinesFileReader(new File(mPath), 4096, Charset.forName("UTF-8"));

            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    // Lines are prepended as they are read backwards, so recordStrings keeps file
                    // order; a blank line with nothing gathered, as between two consecutive blank
                    // lines, is skipped.
                    if (recordStrings.size() > 0) {
                        // append to previous if does not contain timestamp.
                        if (LogcatMessageHelper.getMetadataIndex(recordStrings) == -1) {
                            recordStrings.add(0, line);
                            continue;
                        }

                        final LogEvent logEvent = parse(recordStrings, currentYear);

                        if (logEvent != null) {
                            // The first parsed record of a backward read is the newest in the
                            // file; it becomes mPreviousLastEvent even when it is not actual.
                            if (firstEvent == null) {
                                firstEvent = logEvent;
                            }

                            // Records above this one are older, so reading stops; clearing keeps
                            // this record from being parsed again after the loop.
                            if (!isActual(logEvent)) {
                                recordStrings.clear();
                                break;
                            }

                            resultEvents.add(logEvent);
                        }

                        recordStrings.clear();
                    }
                } else {
                    recordStrings.add(0, line);
                }
            }
        } catch (Exception e) {
            // Reading errors are ignored; events collected so far are still delivered.
        } finally {
            FileUtils.closeQuietly(reader);
        }

        // Lines at the top of the file with no blank line before them, or lines gathered before a
        // read error, form one last record parsed here.
        if (recordStrings.size() > 0) {
            final LogEvent logEvent = addEvent(recordStrings, resultEvents, currentYear);

            if (logEvent != null && firstEvent == null) {
                firstEvent = logEvent;
            }
        }

        // Remember the newest event of this bunch so that it is skipped when the file is read again.
        mPreviousLastEvent = firstEvent;

        // Because we've started reading logcat buffer from the end, we need to reverse list order
        // to collect it from begin to end like it was written before.
        Collections.reverse(resultEvents);
        JalvibexEnvironment.getInstance().getEventsManager().addLogs(resultEvents);

        mHandleEventFuture.set(null);
    }

    public Future<?> getHandleEventFuture() {
        return mHandleEventFuture;
    }

    /**
     * Parses one record and appends it to resultEvents only when isActual accepts it; returns null
     * when parse rejects the record.
     */
    private LogEvent addEvent(final List<String> recordStrings, final List<LogEvent> resultEvents, final int currentYear) {
        LogEvent event = parse(recordStrings, currentYear);

        // An event that is not actual is still returned, so it is remembered as the newest one.
        if (event != null && isActual(event)) {
            resultEvents.add(event);
        }

        return event;
    }

    private LogEvent parse(final List<String> recordStrings, final int currentYear) {
        LogEvent event;
        final int metadataIndex = LogcatMessageHelper.getMetadataIndex(recordStrings);

        // A record without a header keeps the LogEvent's default level and takes the previous
        // event's timestamp; with no previous event it is dropped.
        if (metadataIndex == -1) {
            logWarningInDebugMode("Log record has invalid format: [" + TextUtils.join(StringUtils.getLineSeparator(), recordStrings) + "]");

            if (mPreviousEvent == null) {
                return null;
            }

            event = new LogEvent(mPreviousEvent.timestamp);
        } else {
            final String metadataString = recordStrings.get(metadataIndex);
            final char[] metadataCharacters = metadataString.toLowerCase(Locale.ENGLISH).toCharArray();

            // For a header "[ 03-15 10:20:30.456 ..." the reads give month 3, day 15, hour 10,
            // minute 20, second 30 and milliseconds 456; a null Value rejects the record below.
            LogcatMessageHelper.getNextNumber(metadataCharacters, 0, mParseResult);
            final Integer month = mParseResult.Value;
            LogcatMessageHelper.getNextNumber(metadataCharacters, mParseResult.Position, mParseResult);
            final Integer day = mParseResult.Value;
            LogcatMessageHelper.getNextNumber(metadataCharacters, mParseResult.Position, mParseResult);
            final Integer hour = mParseResult.Value;
            LogcatMessageHelper.getNextNumber(metadataCharacters, mParseResult.Position, mParseResult);
            final Integer minute = mParseResult.Value;
            LogcatMessageHelper.getNextNumber(metadataCharacters, mParseResult.Position, mParseResult);
            final Integer second = mParseResult.Value;
            LogcatMessageHelper.getNextNumber(metadataCharacters, mParseResult.Position, mParseResult);
            final Integer milliseconds = mParseResult.Value;

            if (month == null || day == null || hour == null || minute == null || second == null || milliseconds == null) {
                logWarningInDebugMode("Log record has invalid format: [" + TextUtils.join(StringUtils.getLineSeparator(), recordStrings) + "]");
                return null;
            }

            // The header month is 1-based, so 3 becomes 2 here.
            final long timestamp = TimeUtils.getTimeMs(currentYear, month - 1, day, hour, minute, second, milliseconds);

            event = new LogEvent(timestamp);

            // Must run before the two reads below move Position past the milliseconds; only the
            // stored line changes, while metadataCharacters still holds the full header.
            if (mRemoveTimestampFromMessage) {
                recordStrings.set(metadataIndex, LogcatMessageHelper.removeTimestampFromMessage(metadataString, mParseResult.Position));
            }

            // Skips the next two numbers, the process and thread ids in the long header, then
            // reads the level symbol that follows them.
            LogcatMessageHelper.getNextNumber(metadataCharacters, mParseResult.Position, mParseResult);
            LogcatMessageHelper.getNextNumber(metadataCharacters, mParseResult.Position, mParseResult);
            event.level = JalvibexLogLevel.fromLogcatSymbol(LogcatMessageHelper.getLogLevelSymbol(metadataCharacters, mParseResult.Position)).getIntValue();
        }

        // The message keeps every line of the record, header line included, joined with the
        // platform line separator.
        event.message = TextUtils.join(StringUtils.getLineSeparator(), recordStrings);
        mPreviousEvent = event;


        return event;
    }

    /**
     * Accepts an event dated at or after the watch start that differs, by LogEvent.equals, from
     * the newest event of the previous read.
     */
    private boolean isActual(final LogEvent logEvent) {
        // Check if timestamp lies in the watching period
        return logEvent.timestamp >= mStartTimestamp
                // Check if this event is not the last event from the previous watching bunch.
                && (mPreviousLastEvent == null || !mPreviousLastEvent.equals(logEvent));
    }

    private void logWarningInDebugMode(final String message) {
    }
}

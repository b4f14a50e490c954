/*
 * A format version paired with the list of app log events.
 */
package com.jalvibex.library.serverapi.data.event;

import java.util.List;

public class LogFile {
    public int version;
    public List<LogEvent> logs;
}

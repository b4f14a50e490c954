/*
 * A format version paired with the list of internal log events.
 */
package com.jalvibex.library.serverapi.data.event;

import java.util.List;

public class InternalLogFile {
    public int version;
    public List<InternalLogEvent> logs;
}

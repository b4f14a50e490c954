/*
 * A format version paired with the list of general events it holds.
 */
package com.jalvibex.library.serverapi.data.event;

import java.util.List;

public class GeneralEventFile {
    public int version;
    public List<GeneralEvent> events;
}

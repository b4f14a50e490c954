/*
 * Declares how a user adds a general event or a keyed trace event, the latter returning a boolean.
 */
package com.jalvibex.library.events.manager;

import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

public interface UserEventsManager {
    void addUserEvent(GeneralEvent event);

    boolean addUserTraceEvent(String key, TraceEvent traceEvent);
}

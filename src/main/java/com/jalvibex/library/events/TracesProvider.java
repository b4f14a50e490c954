package com.jalvibex.library.events;

import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

/**
 * Gives the current value of each system trace, to seed a new fragment with.
 */
public interface TracesProvider {
    HashMap<String, TraceEvent> getTracesState();
}

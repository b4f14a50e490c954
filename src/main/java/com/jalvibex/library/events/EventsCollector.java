package com.jalvibex.library.events;

import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

/**
 * A source of recorded events that can be paused and resumed. getEventsState gives the current
 * value of each trace it keeps, or null when it keeps none.
 */
public interface EventsCollector {
    void pause();
    void resume();
    HashMap<String, TraceEvent> getEventsState();
}

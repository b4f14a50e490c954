/*
 * Sink that takes events one at a time; add may fail with IOException.
 */
package com.jalvibex.library.events.gatherer;

import java.io.IOException;

public interface EventsGatherer<T> {
    void add(T event) throws IOException;
    void setEventUpdater(EventUpdater<T> eventUpdater);
}

/*
 * Keeps events in memory in arrival order, each after the optional updater; getAll returns the
 * backing list itself, not a copy.
 */
package com.jalvibex.library.events.gatherer;

import com.jalvibex.library.serverapi.data.event.Event;

import java.util.ArrayList;
import java.util.List;

public class ListEventsGatherer<T extends Event> extends BaseEventsGatherer<T> {
    private final List<T> mList;

    public ListEventsGatherer() {
        mList = new ArrayList<>();
    }

    @Override
    public void add(T event) {
        event = updateEvent(event);
        mList.add(event);
    }

    public List<T> getAll() {
        return mList;
    }
}

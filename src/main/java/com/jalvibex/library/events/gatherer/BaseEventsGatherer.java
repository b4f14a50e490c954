/*
 * Shared base for gatherers: holds an optional updater and runs each event through it before
 * subclasses keep it.
 */
package com.jalvibex.library.events.gatherer;

public abstract class BaseEventsGatherer<T> implements EventsGatherer<T> {
    private EventUpdater<T> mEventUpdater;

    @Override
    public void setEventUpdater(EventUpdater<T> eventUpdater) {
        mEventUpdater = eventUpdater;
    }

    protected T updateEvent(T event) {
        return mEventUpdater != null ? mEventUpdater.update(event) : event;
    }
}

/*
 * Fans each trace out to every registered listener in registration order, so several listeners can
 * sit behind one TracesListener.
 */
package com.jalvibex.library.events;

import java.util.ArrayList;
import java.util.List;

public class CompositeTracesListener implements TracesListener {
    /**
     * registerListener adds a listener only once; the list constructor copies entries as given,
     * duplicates included.
     */
    private final List<TracesListener> mRegisteredListeners = new ArrayList<>();

    public CompositeTracesListener() {
    }

    public CompositeTracesListener(List<TracesListener> listeners) {
        mRegisteredListeners.addAll(listeners);
    }

    public void registerListener(TracesListener listener) {
        if (!mRegisteredListeners.contains(listener)) {
            mRegisteredListeners.add(listener);
        }
    }

    public void unregisterListener(TracesListener listener) {
        mRegisteredListeners.remove(listener);
    }

    @Override
    public void onTrace(String traceKey, Object value) {
        // Each listener gets the same key and value; a listener that throws stops delivery to the
        // ones after it.
        for(TracesListener listener : mRegisteredListeners) {
            listener.onTrace(traceKey, value);
        }
    }
}

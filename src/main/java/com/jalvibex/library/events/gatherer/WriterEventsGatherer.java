/*
 * Streams events as Gson JSON to a writer, separated by commas and after the optional updater; it
 * writes no enclosing brackets.
 */
package com.jalvibex.library.events.gatherer;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Writer;

public class WriterEventsGatherer<T> extends BaseEventsGatherer<T> {
    private final Gson mGson;
    private final Writer mWriter;
    private boolean mIsFirstEventAdded;

    public WriterEventsGatherer(Writer writer, Gson gson) {
        mWriter = writer;
        mGson = gson;
    }

    @Override
    public void add(T event) throws IOException {
        event = updateEvent(event);
        // No comma goes before the first event.
        if (mIsFirstEventAdded) {
            mWriter.append(',');
        }
        String eventJson = mGson.toJson(event);
        mWriter.append(eventJson);
        mIsFirstEventAdded = true;
    }
}

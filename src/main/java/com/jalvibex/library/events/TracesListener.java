/*
 * Receives a trace value under its key as it is reported.
 */
package com.jalvibex.library.events;

public interface TracesListener {
    void onTrace(String traceKey, Object value);
}

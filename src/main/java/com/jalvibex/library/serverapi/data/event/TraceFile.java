/*
 * A format version paired with an array of traces.
 */
package com.jalvibex.library.serverapi.data.event;

public class TraceFile {
    public int version;
    public Trace[] traces;
}

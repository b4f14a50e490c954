package com.jalvibex.library.serverapi.data.event;

/**
 * One value of a trace; the value is a String, a Boolean or a number.
 */
public class TraceEvent extends Event {
    public Object value;

    public TraceEvent() {
    }

    public TraceEvent(long timestamp) {
        super(timestamp);
    }

    public TraceEvent withValue(Object value) {
        this.value = value;
        return this;
    }
}

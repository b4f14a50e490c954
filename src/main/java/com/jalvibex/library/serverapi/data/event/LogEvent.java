/*
 * Adds a level and a message to the event timestamp; the with-setters return this so calls can
 * chain.
 */
package com.jalvibex.library.serverapi.data.event;

/**
 * A log line of the app: Jalvibex.log or logcat.
 */
public class LogEvent extends Event {
    public int level;
    public String message;

    /**
     * The implicit super() call runs Event(), so the timestamp is the current time in
     * milliseconds.
     */
    public LogEvent() {
    }

    public LogEvent(long timestamp) {
        super(timestamp);
    }

    public LogEvent withLevel(int level) {
        this.level = level;
        return this;
    }

    public LogEvent withMessage(String message) {
        this.message = message;
        return this;
    }
}

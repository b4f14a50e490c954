package com.jalvibex.library.serverapi.data.event;

/**
 * A log line of the SDK itself, tagged with the bundle it was written for.
 */
public class InternalLogEvent extends LogEvent {
    public String bundle_id;
    public Scope scope;

    public InternalLogEvent() {
    }

    public InternalLogEvent(InternalLogEvent other) {
        super(other.timestamp);
        level = other.level;
        message = other.message;
        bundle_id = other.bundle_id;
        scope = other.scope;
    }

    public InternalLogEvent withBundleId(String bundleId) {
        bundle_id = bundleId;
        return this;
    }

    public InternalLogEvent withScope(Scope scope) {
        this.scope = scope;
        return this;
    }
}

package com.jalvibex.library.serverapi.data.event;

import java.util.Map;

/**
 * A named event with parameters, such as an activity lifecycle step.
 */
public class GeneralEvent extends Event {
    public String name;
    public Map<String, Object> params;

    public GeneralEvent() {
    }

    public GeneralEvent(long timestamp) {
        super(timestamp);
    }

    public GeneralEvent withName(String name) {
        this.name = name;
        return this;
    }
}

/*
 * A format version paired with the list of touch events.
 */
package com.jalvibex.library.serverapi.data.event;

import java.util.List;

public class TouchFile {
    public int version;
    public List<TouchEvent> events;
}

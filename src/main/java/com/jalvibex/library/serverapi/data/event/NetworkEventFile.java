/*
 * A format version paired with the list of network events.
 */
package com.jalvibex.library.serverapi.data.event;

import java.util.List;

public class NetworkEventFile {
    public int version;
    public List<NetworkEvent> events;
}

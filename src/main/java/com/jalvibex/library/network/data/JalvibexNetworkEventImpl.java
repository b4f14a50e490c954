/*
 * Wraps the server-side NetworkEvent behind the empty public interface; getEvent unwraps it for
 * internal code.
 */
package com.jalvibex.library.network.data;

import com.jalvibex.library.serverapi.data.event.NetworkEvent;

public class JalvibexNetworkEventImpl implements JalvibexNetworkEvent {
    private final NetworkEvent mEvent;

    public JalvibexNetworkEventImpl(NetworkEvent event) {
        mEvent = event;
    }

    public NetworkEvent getEvent() {
        return mEvent;
    }
}

package com.jalvibex.library.network.data;

/**
 * A recorded network event as a NetworkEventFilter sees it.
 */
public interface JalvibexNetworkEvent {
}

/*
 * Pairs any value with a long timestamp in one immutable holder.
 */
package com.jalvibex.library.network.data;

public class ObjectWithTimestamp<T> {
    public final long Timestamp;
    public final T Object;

    public ObjectWithTimestamp(long timestamp, T object) {
        Timestamp = timestamp;
        Object = object;
    }
}

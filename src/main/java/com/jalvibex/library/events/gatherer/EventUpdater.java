/*
 * Hook that returns either the given event or a replacement for it.
 */
package com.jalvibex.library.events.gatherer;

public interface EventUpdater<T> {
    T update(T event);
}

/*
 * Pairs a value with the millisecond time it took effect, and picks from a timeline the values
 * active during a requested period. Each entry counts as active from its own timestamp until the
 * next entry's timestamp, and the last entry counts as still active.
 */
package com.jalvibex.library.privacy;

import com.jalvibex.library.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class CoordinatesInfo<T> implements HasTimestamp {
    public final T      Coordinates;
    // in milliseconds
    public final long   Timestamp;

    CoordinatesInfo(T rect, long timestamp) {
        super();

        Coordinates = rect;
        Timestamp = timestamp;
    }

    @Override
    public long getTimestamp() {
        return Timestamp;
    }

    /**
     * Walks pairs from newest to oldest, so results come newest first. The early break assumes the
     * list is sorted by ascending timestamp: once an older entry starts before the period and
     * misses it, all earlier ones are skipped.
     */
    public static <T> List<T> getActualCoordinates(List<? extends CoordinatesInfo<T>> list, long startTimestamp, long endTimestamp) {
        List<T> coordinatesInfos = new ArrayList<>();
        for(int i = list.size() - 1; i > 0 ; --i) {
            CoordinatesInfo<T> current = list.get(i - 1);
            CoordinatesInfo<T> next = list.get(i);
            // NOTE: coordinates are taken when their active period [current, next] intersects the requested period
            if (NumberUtils.areIntersected(current.Timestamp, next.Timestamp, startTimestamp, endTimestamp)) {
                coordinatesInfos.add(current.Coordinates);
            } else if (current.Timestamp < startTimestamp) {
                break;
            }
        }

        // The last entry is never a current entry in the loop, so it is not added twice; a
        // one-element list yields only this value.
        if (list.size() > 0) {
            // NOTE: the last coordinates are always added as they can still be active
            coordinatesInfos.add(list.get(list.size() - 1).Coordinates);
        }

        return coordinatesInfos;
    }
}

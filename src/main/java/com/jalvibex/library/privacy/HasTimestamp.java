/*
 * Exposes a millisecond timestamp for timeline entries, plus a helper that trims old entries from
 * the front of a list kept oldest first.
 */
package com.jalvibex.library.privacy;

import java.util.List;

interface HasTimestamp {
    long getTimestamp();

    class Util {
        // keepTimePeriodMs - how much time we keep
        static void removeOldValues(List<? extends HasTimestamp> list, long keepTimePeriodMs) {
            long currentTime = System.currentTimeMillis();
            // The first element is removed only when the second one is old too,
            // as the first one may still be active until the second one starts
            while (list.size() > 1 && list.get(1).getTimestamp() < currentTime - keepTimePeriodMs) {
                list.remove(0);
            }
        }

        private Util() {}
    }
}

/*
 * Replaces network events with stored supplements that share the same id and type. The constructor
 * groups supplements by id, keeping input order, and a null list leaves the map empty. update
 * returns the first supplement in the group whose type matches and whose custom field is set,
 * stamped with the incoming event's timestamp, or else the incoming event unchanged.
 */
package com.jalvibex.library.events.gatherer;

import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SetBodyEventUpdater implements EventUpdater<NetworkEvent> {
    private final HashMap<String, List<NetworkEvent>> mIdToEventSupplementsMap = new HashMap<>();

    public SetBodyEventUpdater(List<NetworkEvent> eventSupplements) {
        if (eventSupplements != null) {
            for (NetworkEvent event : eventSupplements) {
                List<NetworkEvent> eventsList = mIdToEventSupplementsMap.get(event.id);
                if (eventsList == null) {
                    eventsList = new ArrayList<>();
                }
                eventsList.add(event);
                mIdToEventSupplementsMap.put(event.id, eventsList);
            }
        }
    }

    @Override
    public NetworkEvent update(NetworkEvent event) {
        List<NetworkEvent> eventSupplements = mIdToEventSupplementsMap.get(event.id);
        if (eventSupplements != null) {
            for (NetworkEvent supplementEvent : eventSupplements) {
                if (supplementEvent != null && supplementEvent.custom != null && event.type.equals(supplementEvent.type)) {
                    // The supplement object itself is changed and returned, so a later match to it
                    // overwrites this timestamp.
                    supplementEvent.timestamp = event.timestamp;
                    return supplementEvent;
                }
            }
        }
        return event;
    }
}

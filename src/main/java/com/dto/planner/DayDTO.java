/*
 * Serializable day plan holding an ordered list of stops; Jackson maps it under "stops", and the
 * helper methods are marked ignored so they are not serialized as properties.
 */
package com.dto.planner;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DayDTO implements Serializable {

    @JsonProperty("stops")
    List<StopDTO> stops;

    @JsonIgnore
    public boolean isStopExist(String name) {
        // Names are compared ignoring case with null-tolerant StringUtils, so "Museum" matches
        // "museum".
        for (StopDTO sd : stops) {
            if (StringUtils.equalsIgnoreCase(sd.getName(), name)) {
                return true;
            }
        }
        return false;
    }

    @JsonIgnore
    public void removeStop(String name) {
        // Removing through the iterator lets the loop drop every stop whose name matches, not just
        // the first, while iterating.
        for (Iterator<StopDTO> iterator = stops.iterator(); iterator.hasNext(); ) {
            StopDTO sd = iterator.next();
            if (sd.getName().equalsIgnoreCase(name)) {
                iterator.remove();
            }
        }
    }

    @JsonIgnore
    public boolean isGpsExist() {
        for (StopDTO sd : stops) {
            // A stop only counts when its coordinate exists and both values are non-zero, so (0,
            // 5) is skipped.
            if (sd.getGps()!=null && sd.getGps().isGpsValid()) {
                return true;
            }
        }
        return false;
    }

}

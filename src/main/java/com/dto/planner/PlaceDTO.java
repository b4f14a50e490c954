/*
 * Serializable pair of a place origin and id, with Lombok-generated accessors, builder and
 * constructors.
 */
package com.dto.planner;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class PlaceDTO implements Serializable {
    String placeOrigin;
    String placeId;

    @JsonIgnore
    public boolean isPlaceOriginAndPlaceIdValid(String validPlaceOrigin) {
        // Origin is compared ignoring case, and two nulls count as equal; isNoneBlank rejects a
        // null, empty or whitespace-only id.
        return StringUtils.equalsIgnoreCase(placeOrigin, validPlaceOrigin) &&
                StringUtils.isNoneBlank(placeId);
    }
}

/*
 * Serializable longitude and latitude pair; the validity check is kept out of JSON.
 */
package com.dto.planner;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class GPS implements Serializable {

    double longitude;
    double latitude;

    @JsonIgnore
    public boolean isGpsValid() {
        // Either value being exactly 0 counts as unset, so (0, 10) is invalid.
        return longitude != 0 && latitude != 0;
    }

}

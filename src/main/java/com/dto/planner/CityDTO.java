/*
 * Serializable city record with identity, name, location, country, a like count, photos and a
 * coordinate; Lombok generates accessors, equality, both constructors and a builder.
 */
package com.dto.planner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CityDTO implements Serializable {

    String objectId = "";
    String name = "";
    String location = "";
    String country = "";
    int likes = 0;
    List<PhotoDTO> photos = new ArrayList<>();
    /**
     * A GPS built with nothing set has 0 for both coordinates, so isGpsValid reports false until
     * real values are stored.
     */
    GPS gps = GPS.builder().build();

}

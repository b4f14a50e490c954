package com.tallevik.mobile.connector.google.place.data.result;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data Transfer Object for Google Place Search Response
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ResponseForPlaceSearch {
    String html_attributes;
    /**
     * Has no default, so it stays null unless the constructor, builder or setter fills it.
     */
    List<Result> results;
}

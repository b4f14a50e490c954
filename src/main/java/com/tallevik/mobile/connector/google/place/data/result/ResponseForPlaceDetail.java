package com.tallevik.mobile.connector.google.place.data.result;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data Transfer Object for Google Place Detail Response
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ResponseForPlaceDetail {
    /**
     * Fields are package-private; Lombok generates the getters, setters and builder.
     */
    String html_attributes;
    Result result;
}

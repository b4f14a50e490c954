/*
 * Maps the short JSON keys "d" and "l" to a text and its language.
 */
package com.dto.planner;

import com.fasterxml.jackson.annotation.JsonProperty;

class Description {
    @JsonProperty("d")
    String description;

    @JsonProperty("l")
    String language;

}

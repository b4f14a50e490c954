package com.dto;

/**
 * The Item column "place" ({placeOrigin, placeId}), the same shape the planner reads.
 */
public class PlaceDTO extends com.dto.planner.PlaceDTO {
}

package com.tallevik.mobile.connector.google.place.data.result;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Data Transfer Object for Google Place Result
 */
@Data
public class Place {
    private List<Result> results = new ArrayList<>();
    /**
     * Stores the given list as is, so passing null replaces the empty default.
     */
    public Place(List<Result> results) {
        this.results = results;
    }
}

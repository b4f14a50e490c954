package com.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import lombok.Data;

/**
 * An item of the directory (Parse class "Item"), as Database.convertItem fills it. It travels in
 * intents (Serializable) and, as JSON, to MapActivity.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemDTO implements Serializable {
    String item_id;
    Date updatedAt;
    String item_title;
    String item_detail;
    double item_price;
    int item_likes;
    String item_condition;
    String item_featured;
    String item_status;
    String item_phase;
    double lat;
    double lng;
    String address;
    Double priceGroup = 0.0;
    CategoryDTO item_category = new CategoryDTO();
    ArrayList<PhotoDTO> item_photos = new ArrayList<>();
    OwnerDTO ownerDTO = new OwnerDTO();
    /** Kilometres from the point the list was asked for (or the device), when known. */
    double distance;
    PlaceDTO placeDTO;
    double averageRating;
    int ratingCounter;
}

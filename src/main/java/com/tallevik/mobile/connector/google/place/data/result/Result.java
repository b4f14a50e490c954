package com.tallevik.mobile.connector.google.place.data.result;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data Transfer Object for one Google Place: a search hit or a detail result. The app also fills
 * it from plan stops and hotels (place_origin, url, description, currency, category). The numbers
 * of the API's answer (rating, user_ratings_total, price_level) are kept as Strings.
 */
@Data
@NoArgsConstructor
public class Result {
	String id;
	String place_id;
	String name;
	String vicinity;
	String formatted_address;
	String url;
	String description;
	String currency;
	String place_origin;
	String category;
	String price_level;
	String rating;
	String user_ratings_total;
	String icon;
	Geometry geometry;
	List<Photo> photos;
	List<Review> reviews;
	OpeningHours opening_hours;

	/**
	 * The first photo's reference, or null when the place has no photo.
	 */
	public String getPhotoReference() {
		return photos == null || photos.isEmpty() ? null : photos.get(0).getPhoto_reference();
	}
}

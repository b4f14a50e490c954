/*
 * Describes one photo by height, width and reference, with the sizes kept as strings; the
 * no-argument constructor starts them at "0", "0" and "".
 */
package com.tallevik.mobile.connector.google.place.data.result;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data-subclass, that contains characteristics of photos, associated with place object.
 *
 */
@Data
@NoArgsConstructor
@lombok.Builder
public class Photo {

	public Photo(String height, String width, String photo_reference) {
		super();
		this.height = height;
		this.width = width;
		this.photo_reference = photo_reference;
	}
	String height = "0";
	String width = "0";
	String photo_reference = "";

	/**
	 * Lombok's generated equals relies on this, so only Photo objects can equal a Photo.
	 */
	public boolean canEqual(Object other) {
		return other instanceof Photo;
	}
}

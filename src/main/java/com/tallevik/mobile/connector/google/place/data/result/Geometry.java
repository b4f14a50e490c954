/*
 * Wraps a place's Location; the no-argument constructor starts with a zero-coordinate Location
 * rather than null.
 */
package com.tallevik.mobile.connector.google.place.data.result;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data-subclass, that contains geometry characteristics of place object. 
 *
 */

@Data
@NoArgsConstructor
@lombok.Builder
public class Geometry {

	public Geometry(Location location) {
		super();
		this.location = location;
	}

	Location location = new Location();
	
	/**
	 * Consulted by Lombok's generated equals.
	 */
	public boolean canEqual(Object other) {
		return other instanceof Geometry;
	}
	
}

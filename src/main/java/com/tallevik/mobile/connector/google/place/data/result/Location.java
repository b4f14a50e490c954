/*
 * Latitude and longitude pair, both 0 after the no-argument constructor; Lombok supplies
 * accessors, equality and a builder.
 */
package com.tallevik.mobile.connector.google.place.data.result;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@lombok.Builder
public class Location {
	
	public Location(double lat, double lng) {
		super();
		this.lat = lat;
		this.lng = lng;
	}
	double lat = 0;
	double lng = 0;

	public boolean canEqual(Object other) {
		return other instanceof Location;
	}

}

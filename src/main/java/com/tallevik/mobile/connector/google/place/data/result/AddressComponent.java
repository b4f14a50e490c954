/*
 * Holds one address part, its long and short names plus type tags, with Lombok generating
 * accessors, equals, hashCode, toString and a builder.
 */
package com.tallevik.mobile.connector.google.place.data.result;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@lombok.Builder
public class AddressComponent {
	String long_name = "";
	String short_name = "";
	List<String> types = new ArrayList<String>();
	
	public AddressComponent(String long_name, String short_name,
			List<String> types) {
		super();
		this.long_name = long_name;
		this.short_name = short_name;
		this.types = types;
	}
	
	/**
	 * Lombok's equals calls canEqual on the other object, so only AddressComponent instances
	 * compare equal.
	 */
	public boolean canEqual(Object other) {
		return other instanceof AddressComponent;
	}
	
}

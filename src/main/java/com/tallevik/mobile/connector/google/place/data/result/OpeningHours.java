/*
 * Stores the open-now flag as a string and a list of Period entries; the no-argument constructor
 * gives "" and an empty list.
 */
package com.tallevik.mobile.connector.google.place.data.result;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data-subclass, that contains workhours characteristics of place object.
 *
 */
@Data
@NoArgsConstructor
@lombok.Builder
public class OpeningHours {

	/**
	 * Keeps the given list reference itself, so later changes to that list show through periods.
	 */
	public OpeningHours(String open_now, List<Period> periods) {
		super();
		this.open_now = open_now;
		this.periods = periods;
	}

	String open_now = "";
	List<Period> periods = new ArrayList<Period>();

	public boolean canEqual(Object other) {
		return other instanceof OpeningHours;
	}

}

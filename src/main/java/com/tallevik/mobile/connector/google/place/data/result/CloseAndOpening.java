/*
 * Pairs a day and a time for one opening or closing point; the only constructor takes both.
 */
package com.tallevik.mobile.connector.google.place.data.result;

import lombok.Data;

@Data
public class CloseAndOpening {
	public CloseAndOpening(String day, String time) {
		super();
		this.day = day;
		this.time = time;
	}

	String day = "";
	String time = "";
	
	public boolean canEqual(Object other) {
		return other instanceof CloseAndOpening;
	}
	
}

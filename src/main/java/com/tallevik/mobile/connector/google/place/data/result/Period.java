/*
 * Pairs the closing and opening points of one period; the constructor stores both unchecked, so
 * either can be null.
 */
package com.tallevik.mobile.connector.google.place.data.result;

import lombok.Data;

@Data
public class Period {
	public Period(CloseAndOpening close, CloseAndOpening open) {
		super();
		this.close = close;
		this.open = open;
	}
	CloseAndOpening close;
	CloseAndOpening open;

	public boolean canEqual(Object other) {
		return other instanceof Period;
	}

}

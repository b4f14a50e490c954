package com.tallevik.mobile.connector.google.lls;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonFactory {

	/**
	 * Maps camel-case fields such as placeId to the API's place_id. Fields already named with
	 * underscores keep their names.
	 */
	public static Gson createGson() {
		return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
	}
}

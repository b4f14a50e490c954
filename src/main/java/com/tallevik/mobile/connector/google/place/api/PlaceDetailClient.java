/*
 * Fetches one place's details from the Places details endpoint. The caller's parameters go through
 * PlaceClient's genericQuery, the answer is parsed with the Gson from GsonFactory into
 * ResponseForPlaceDetail, and only its result is handed back.
 */
package com.tallevik.mobile.connector.google.place.api;

import com.tallevik.mobile.connector.google.exceptions.NetworkException;
import com.tallevik.mobile.connector.google.lls.GsonFactory;
import com.tallevik.mobile.connector.google.place.PlaceClient;
import com.tallevik.mobile.connector.google.place.data.result.ResponseForPlaceDetail;
import com.tallevik.mobile.connector.google.place.data.result.Result;

import java.util.Map;

public class PlaceDetailClient extends PlaceClient {

	private static final String DETAIL_URL = GOOGLE_API_URL + "/maps/api/place/details/json";

	private static PlaceDetailClient instance;

	private PlaceDetailClient() {
	}

	/**
	 * Created on the first call; every later call returns that same object, so all callers share
	 * one client.
	 */
	public static PlaceDetailClient getInstance() {
		if (instance == null) {
			instance = new PlaceDetailClient();
		}
		return instance;
	}

	/**
	 * Details of the place named by "placeid". Null when the server knows no such place.
	 */
	public Result getDetail(Map<String, String> params) throws NetworkException {
		return GsonFactory.createGson().fromJson(genericQuery(DETAIL_URL, params), ResponseForPlaceDetail.class).getResult();
	}
}

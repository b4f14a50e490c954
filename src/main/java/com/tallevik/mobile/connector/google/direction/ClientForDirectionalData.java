/*
 * Requests directions from the Directions endpoint through PlaceClient.genericQuery, which
 * rewrites the host, encodes the parameters, adds the key and returns the body.
 */
package com.tallevik.mobile.connector.google.direction;

import com.tallevik.mobile.connector.google.exceptions.NetworkException;
import com.tallevik.mobile.connector.google.place.PlaceClient;

import java.util.Map;

public class ClientForDirectionalData extends PlaceClient {

	/**
	 * Written with the Google host so that buildUrl can swap it.
	 */
	private static final String DIRECTIONS_URL = GOOGLE_API_URL + "/maps/api/directions/json";

	private static ClientForDirectionalData instance;

	private ClientForDirectionalData() {
	}

	/**
	 * Created on the first call and shared afterwards.
	 */
	public static ClientForDirectionalData getInstance() {
		if (instance == null) {
			instance = new ClientForDirectionalData();
		}
		return instance;
	}

	/**
	 * The directions answer's JSON body for the given parameters (origin, destination...).
	 */
	public String getDirectionalData(Map<String, String> params) throws NetworkException {
		return genericQuery(DIRECTIONS_URL, params);
	}
}

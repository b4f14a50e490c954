/*
 * Runs the Places nearby and text searches and turns each answer into a list of Result. The three
 * public methods differ only in endpoint and query map, and all of them end in search. search
 * queries through genericQuery and parses the answer with the Gson from GsonFactory. It replaces a
 * missing results list with an empty one, so a parsed answer without results comes back as an
 * empty list rather than null.
 */
package com.tallevik.mobile.connector.google.place.api;

import com.tallevik.mobile.connector.google.exceptions.NetworkException;
import com.tallevik.mobile.connector.google.lls.GsonFactory;
import com.tallevik.mobile.connector.google.place.PlaceClient;
import com.tallevik.mobile.connector.google.place.data.result.ResponseForPlaceSearch;
import com.tallevik.mobile.connector.google.place.data.result.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaceSearchClient extends PlaceClient {

	private static final String NEARBY_URL = GOOGLE_API_URL + "/maps/api/place/nearbysearch/json";
	private static final String TEXT_URL = GOOGLE_API_URL + "/maps/api/place/textsearch/json";

	private static PlaceSearchClient instance;

	private PlaceSearchClient() {
	}

	public static PlaceSearchClient getInstance() {
		if (instance == null) {
			instance = new PlaceSearchClient();
		}
		return instance;
	}

	/**
	 * Nearby search: location "lat,lng", radius in metres, and keyword(s), type(s) or name.
	 */
	public List<Result> searchNearBy(Map<String, String> params) throws NetworkException {
		return search(NEARBY_URL, params);
	}

	/**
	 * Nearby search ranked by searchType, e.g. "distance" (sent as rankby). The caller's map is
	 * left unchanged.
	 */
	public List<Result> searchNearByForCategory(Map<String, String> params, String searchType) throws NetworkException {
		// Copying first keeps rankby out of the caller's map, so the same map can still be used
		// for a plain nearby search.
		Map<String, String> query = new HashMap<String, String>(params);
		query.put("rankby", searchType);
		return search(NEARBY_URL, query);
	}

	/**
	 * Text search: "query", optionally biased by location and radius.
	 */
	public List<Result> searchText(Map<String, String> params) throws NetworkException {
		return search(TEXT_URL, params);
	}

	private List<Result> search(String url, Map<String, String> params) throws NetworkException {
		ResponseForPlaceSearch response = GsonFactory.createGson().fromJson(genericQuery(url, params), ResponseForPlaceSearch.class);
		List<Result> results = response.getResults();
		// Gson leaves results null when the answer has no results field; the empty list lets
		// callers loop without a null check.
		return results == null ? new ArrayList<Result>() : results;
	}
}

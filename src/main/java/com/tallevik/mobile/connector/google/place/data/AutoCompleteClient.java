/*
 * Queries the Places autocomplete endpoint and turns its JSON into Prediction objects, reusing the
 * HTTP call inherited from PlaceClient. getPrediction fills in default parameters,
 * queryPredictions fetches the body through genericQuery, and parseResult maps it onto
 * PredictionResult with a Gson built by GsonFactory.
 */
package com.tallevik.mobile.connector.google.place.data;

import com.google.gson.Gson;
import com.tallevik.mobile.connector.google.exceptions.NetworkException;
import com.tallevik.mobile.connector.google.lls.GsonFactory;
import com.tallevik.mobile.connector.google.place.PlaceClient;
import com.tallevik.mobile.connector.google.place.data.prediction.Prediction;
import com.tallevik.mobile.connector.google.place.data.prediction.PredictionResult;

import java.util.List;
import java.util.Map;

public class AutoCompleteClient extends PlaceClient {

	private static final String AUTOCOMPLETE_URL = GOOGLE_API_URL + "/maps/api/place/autocomplete/json";
	public static final String INPUT = "input";
	private String typesKey = "types";
	private String defaultType = "establishment";

	private static AutoCompleteClient instance;

	private AutoCompleteClient(){

	}

	/**
	 * Lazily creates the one shared instance on the first call; the private constructor makes this
	 * the only way to get one.
	 */
	public static AutoCompleteClient getInstance(){
		if (instance == null){
			instance = new AutoCompleteClient();
		}
		return instance;
	}

	/**
	 * Adds a default only where a key is absent or mapped to null, writing into the caller's map,
	 * so the map must be mutable and keeps the added entries.
	 */
	public List<Prediction> getPrediction(Map<String, String> params) throws NetworkException {
		if(params.get(typesKey) == null)
			params.put(typesKey, "geocode");
		if(params.get("radius") == null)
			params.put("radius", "20000000");
		if(params.get("key") == null)
			params.put("key", "YOUR_API_KEY");
		if(params.get("sensor") == null)
			params.put("sensor", "true");
		return queryPredictions(AUTOCOMPLETE_URL, params);
		
	}

	private List<Prediction> queryPredictions(String searchUrl, Map<String, String> params) throws NetworkException {
		String json = genericQuery(searchUrl, params);
		
		// Gson leaves the list null when the JSON has no predictions field, so callers may receive
		// null.
		return parseResult(json).getPredictions();
	}
	
	private PredictionResult parseResult(String json) {

		Gson gson = GsonFactory.createGson();

		return gson.fromJson(json, PredictionResult.class);
	}

}

package com.tallevik.mobile.connector.google.place.api;

import android.net.Uri;

import com.tallevik.mobile.connector.google.place.PlaceClient;

import java.util.Map;

public class PhotoReferenceClient extends PlaceClient {

	private static final String PHOTO_URL = GOOGLE_API_URL + "/maps/api/place/photo";
	private static final String PHOTO_REFERENCE = "photoreference";

	private static PhotoReferenceClient instance;

	private PhotoReferenceClient() {
	}

	public static PhotoReferenceClient getInstance() {
		if (instance == null) {
			instance = new PhotoReferenceClient();
		}
		return instance;
	}

	/**
	 * The photo's URL for "photoreference", "maxwidth" and "maxheight"; nothing is fetched here.
	 */
	public String getPhotoUrl(Map<String, String> params) {
		return buildUrl(PHOTO_URL, params);
	}

	/**
	 * The photoreference parameter of a photo URL, or null when the URL is null or has none.
	 */
	public static String getPhotoReference(String url) {
		return url == null ? null : Uri.parse(url).getQueryParameter(PHOTO_REFERENCE);
	}
}

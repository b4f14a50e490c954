package com.tallevik.mobile.connector.google.place;

import com.parse.Parse;
import com.tallevik.mobile.connector.R;
import com.tallevik.mobile.connector.google.exceptions.NetworkException;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Base of the Places web API clients. URLs are written with the Google host; it is replaced by
 * the Places server setting (string places_server_url, or the system property "places.server"),
 * and the key setting places_api_key is added last when the parameters hold no "key". The
 * settings are read through the application context that the app hands to Parse at its start.
 */
public class PlaceClient {

	public static final String GOOGLE_API_URL = "https://maps.googleapis.com";

	protected PlaceClient() {
	}

	/**
	 * Sends a GET of url with the parameters and returns the response body.
	 */
	public String genericQuery(String url, Map<String, String> params) throws NetworkException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(buildUrl(url, params)).openConnection();
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new NetworkException("HTTP " + code + " for " + url);
			}
			try (InputStream in = connection.getInputStream()) {
				return IOUtils.toString(in, "UTF-8");
			}
		} catch (IOException e) {
			throw new NetworkException(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public static String buildUrl(String url, Map<String, String> params) {
		StringBuilder builder = new StringBuilder(url.replace(GOOGLE_API_URL, getSetting("places.server", R.string.places_server_url)));
		char separator = url.contains("?") ? '&' : '?';
		for (Map.Entry<String, String> param : params.entrySet()) {
			builder.append(separator).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
			separator = '&';
		}
		if (!params.containsKey("key")) {
			builder.append(separator).append("key=").append(encode(getSetting("places.key", R.string.places_api_key)));
		}
		return builder.toString();
	}

	private static String getSetting(String property, int resource) {
		String value = System.getProperty(property);
		return value != null ? value : Parse.getApplicationContext().getString(resource);
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}

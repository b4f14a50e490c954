/*
 * Exercises the place search, detail and photo clients against a local server that answers from
 * its data file. Each test calls a client singleton with a map built by params, then checks names,
 * coordinates, hours, reviews and photo references. The key is set as a system property for the
 * whole class and cleared after it. The server address comes from the places.server property,
 * which the last test points at a closed port and then restores.
 */
package com.tallevik.mobile.connector.google.place.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tallevik.mobile.connector.google.exceptions.NetworkException;
import com.tallevik.mobile.connector.google.place.data.result.Period;
import com.tallevik.mobile.connector.google.place.data.result.Result;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The Places client against the Places replacement server (stubs/places, its data file places.txt). */
@RunWith(RobolectricTestRunner.class)
public class PlaceClientsTest {

	/**
	 * Latitude and longitude joined by a comma, the form that the location parameter takes.
	 */
	private static final String OSLO = "59.9139,10.7522";

	/** The server's address comes from the build (pom: places.server); the key is the test's own. */
	@BeforeClass
	public static void setKey() {
		// Set once for the class; the photo URL test expects this value at the end of the URL.
		System.setProperty("places.key", "test-key");
	}

	@AfterClass
	public static void clearKey() {
		System.clearProperty("places.key");
	}

	private static Map<String, String> params(String... keyValues) {
		Map<String, String> params = new HashMap<>();
		// Reads the arguments as key, value pairs: an odd count throws
		// ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its last value.
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}
		return params;
	}

	private static List<String> names(List<Result> results) {
		List<String> names = new ArrayList<>();
		for (Result result : results) {
			names.add(result.getName());
		}
		return names;
	}

	@Test
	public void textSearchListsTheMatchingPlaces() throws Exception {
		List<Result> results = PlaceSearchClient.getInstance().searchText(params("location", OSLO, "radius", "10000", "query", "Oslo museum"));
		// Comparing sets ignores the order and any repeated name.
		assertEquals(new HashSet<>(names(results)), Set.of("MUNCH", "National Museum", "Fram Museum"));
		// names keeps the order of results, so indexOf there gives the same place's index in
		// results.
		Result fram = results.get(names(results).indexOf("Fram Museum"));
		// A delta of 1e-6 allows for floating-point rounding of the parsed latitude.
		assertEquals(59.9029, fram.getGeometry().getLocation().getLat(), 1e-6);
		assertEquals("oslo-fram-1", fram.getPhotoReference());
	}

	@Test
	public void nearbySearchByDistanceKeepsTheRadiusAndTheOrder() throws Exception {
		Map<String, String> query = params("location", OSLO, "radius", "2000", "types", "museum");
		// The rank mode is the second argument; with distance ranking the names are compared in
		// order, and only places within the 2000 radius may appear.
		List<Result> results = PlaceSearchClient.getInstance().searchNearByForCategory(query, "distance");
		assertEquals(List.of("MUNCH", "National Museum"), names(results));
		assertEquals("Edvard Munchs plass 1, Oslo", results.get(0).getVicinity());
		// The plain nearby search is checked as well, with a keywords parameter around another
		// location.
		assertEquals(List.of("Det Lille Kaffekompaniet"), names(PlaceSearchClient.getInstance()
				.searchNearBy(params("location", "60.3913,5.3221", "radius", "5000", "keywords", "kaffe"))));
	}

	@Test
	public void detailCarriesHoursReviewsAndPhoto() throws Exception {
		Result louvre = PlaceDetailClient.getInstance().getDetail(params("placeid", "paris-louvre"));
		assertEquals("Rue de Rivoli, 75001 Paris, France", louvre.getFormatted_address());
		assertEquals("4.7", louvre.getRating());
		assertEquals("3200", louvre.getUser_ratings_total());
		assertEquals("Claire D.", louvre.getReviews().get(0).getAuthor_name());
		assertEquals(2, louvre.getReviews().size());
		// The fourth period in the server's list; its day and times are compared as text.
		Period friday = louvre.getOpening_hours().getPeriods().get(3);
		assertEquals("5", friday.getOpen().getDay());
		assertEquals("2145", friday.getClose().getTime());
		// open_now depends on the current time, so only its form is checked.
		assertTrue(louvre.getOpening_hours().getOpen_now().matches("true|false"));

		String photoUrl = PhotoReferenceClient.getInstance().getPhotoUrl(params("photoreference", louvre.getPhotoReference(), "maxwidth", "100"));
		// The URL is the failure message, so a mismatch prints it; \d+ accepts any port.
		assertTrue(photoUrl, photoUrl.matches("http://127\\.0\\.0\\.1:\\d+/maps/api/place/photo\\?.*"));
		// The static getPhotoReference reads the reference back out of the built URL.
		assertEquals("paris-louvre-1", PhotoReferenceClient.getPhotoReference(photoUrl));
		// The key from the places.key property is appended last.
		assertTrue(photoUrl, photoUrl.endsWith("&key=test-key"));

		// An unknown place id gives null, not an exception.
		assertNull(PlaceDetailClient.getInstance().getDetail(params("placeid", "no-such-place")));
	}

	@Test
	public void unreachableServerGivesNetworkException() {
		// setProperty returns the previous value, which finally restores; the new address points
		// at a port with no server, so the request must fail.
		String server = System.setProperty("places.server", "http://127.0.0.1:9");
		try {
			PlaceDetailClient.getInstance().getDetail(params("placeid", "paris-louvre"));
			// Reached only if no NetworkException was thrown.
			fail();
		} catch (NetworkException expected) {
		} finally {
			// Cleared rather than set, because System.setProperty throws on a null value.
			if (server == null) {
				System.clearProperty("places.server");
			} else {
				System.setProperty("places.server", server);
			}
		}
	}
}

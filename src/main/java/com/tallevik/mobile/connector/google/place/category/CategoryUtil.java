/*
 * Turns an icon name or path into a decoded Bitmap from the app's bundled drawables. getBitmap
 * reduces the input to its last path segment, and lookupIcon matches that file name against a
 * static table of bundled images. Both fall back to the generic business drawable: lookupIcon when
 * the name is unknown, getBitmap when parsing or decoding throws.
 */
package com.tallevik.mobile.connector.google.place.category;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.tallevik.mobile.connector.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Has only static members and no per-call state; the icon table is built once, when the class
 * loads.
 */
public class CategoryUtil {
	
	/**
	 * Maps an icon file name, extension included, to its drawable resource id. Lookups are exact
	 * and case-sensitive, so "Cafe_71.png" or "cafe_71" miss and get the generic icon. The table
	 * is filled by an instance initializer in an anonymous HashMap subclass and is only read
	 * afterwards, so adding an icon means adding both the drawable and a matching entry here.
	 */
	private static Map<String, Integer> categoryIcons = new HashMap<String, Integer>() {
	    {
			put("airport_71.png",R.drawable.airport_71);
			put("amusement_71.png",R.drawable.amusement_71);
			put("aquarium_71.png",R.drawable.aquarium_71);
			put("art_gallery_71.png",R.drawable.art_gallery_71);
			put("atm_71.png",R.drawable.atm_71);
			put("baby_71.png",R.drawable.baby_71);
			put("bank_dollar_71.png",R.drawable.bank_dollar_71);
			put("bank_euro_71.png",R.drawable.bank_euro_71);
			put("bank_pound_71.png",R.drawable.bank_pound_71);
			put("bank_yen_71.png",R.drawable.bank_yen_71);
			put("bar_71.png",R.drawable.bar_71);
			put("barber_71.png",R.drawable.barber_71);
			put("baseball_71.png",R.drawable.baseball_71);
			put("beach_71.png",R.drawable.beach_71);
			put("bicycle_71.png",R.drawable.bicycle_71);
			put("bowling_71.png",R.drawable.bowling_71);
			put("bus_71.png",R.drawable.bus_71);
			put("cafe_71.png",R.drawable.cafe_71);
			put("camping_71.png",R.drawable.camping_71);
			put("car_dealer_71.png",R.drawable.car_dealer_71);
			put("car_rental_71.png",R.drawable.car_rental_71);
			put("car_repair_71.png",R.drawable.car_repair_71);
			put("casino_71.png",R.drawable.casino_71);
			put("civic_building_71.png",R.drawable.civic_building_71);
			put("convenience_71.png",R.drawable.convenience_71);
			put("courthouse_71.png",R.drawable.courthouse_71);
			put("dentist_71.png",R.drawable.dentist_71);
			put("doctor_71.png",R.drawable.doctor_71);
			put("electronics_71.png",R.drawable.electronics_71);
			put("fitness_71.png",R.drawable.fitness_71);
			put("flower_71.png",R.drawable.flower_71);
			put("gas_station_71.png",R.drawable.gas_station_71);
			// This is also the image both methods below fall back to.
			put("generic_business_71.png",R.drawable.generic_business_71);
			put("generic_recreational_71.png",R.drawable.generic_recreational_71);
			put("geocode_71.png",R.drawable.geocode_71);
			put("golf_71.png",R.drawable.golf_71);
			put("government_71.png",R.drawable.government_71);
			put("historic_71.png",R.drawable.historic_71);
			put("jewelry_71.png",R.drawable.jewelry_71);
			put("library_71.png",R.drawable.library_71);
			put("lodging_71.png",R.drawable.lodging_71);
			put("monument_71.png",R.drawable.monument_71);
			put("mountain_71.png",R.drawable.mountain_71);
			put("movies_71.png",R.drawable.movies_71);
			put("museum_71.png",R.drawable.museum_71);
			put("pet_71.png",R.drawable.pet_71);
			put("police_71.png",R.drawable.police_71);
			put("post_office_71.png",R.drawable.post_office_71);
			put("repair_71.png",R.drawable.repair_71);
			put("restaurant_71.png",R.drawable.restaurant_71);
			put("school_71.png",R.drawable.school_71);
			put("shopping_71.png",R.drawable.shopping_71);
			put("ski_71.png",R.drawable.ski_71);
			put("stadium_71.png",R.drawable.stadium_71);
			put("supermarket_71.png",R.drawable.supermarket_71);
			put("taxi_71.png",R.drawable.taxi_71);
			put("tennis_71.png",R.drawable.tennis_71);
			put("train_71.png",R.drawable.train_71);
			put("travel_agent_71.png",R.drawable.travel_agent_71);
			put("truck_71.png",R.drawable.truck_71);
			put("university_71.png",R.drawable.university_71);
			put("wine_71.png",R.drawable.wine_71);
			put("worship_christian_71.png",R.drawable.worship_christian_71);
			put("worship_general_71.png",R.drawable.worship_general_71);
			put("worship_hindu_71.png",R.drawable.worship_hindu_71);
			put("worship_islam_71.png",R.drawable.worship_islam_71);
			put("worship_jewish_71.png",R.drawable.worship_jewish_71);
			put("zoo_71.png",R.drawable.zoo_71);
	    }
	};
	
	/**
	 * Accepts a bare file name or a path, and only the part after the last slash counts. For
	 * example, "icons/cafe_71.png" parses to a relative Uri whose last segment is "cafe_71.png",
	 * which resolves to R.drawable.cafe_71.
	 */
	public static Bitmap getBitmap(Resources resources, String iconNameOrPath) {
		Bitmap bitmap;
		try {
			// A null argument makes Uri.parse throw, which lands in the catch and yields the
			// generic icon.
			Uri uri = Uri.parse(iconNameOrPath);
			// A Uri without a path gives a null segment; lookupIcon then returns the generic id,
			// since the map holds no null key.
			int icon = lookupIcon(uri.getLastPathSegment());
			bitmap = BitmapFactory.decodeResource(resources, icon);
		} catch (Exception e) {
			// Any exception on the way, not only a failed lookup, ends here, so callers get the
			// generic image in place of an exception.
			bitmap = BitmapFactory.decodeResource(resources, R.drawable.generic_business_71);
		}
		return bitmap;
	}
	
	//Lookup through collection of icons
	private static int lookupIcon(String category){
		// An unknown or null name is not an error; it maps to the generic business drawable.
		if (categoryIcons.containsKey(category)){
			return categoryIcons.get(category);
		} else {
			return R.drawable.generic_business_71;
		}	
	}
}

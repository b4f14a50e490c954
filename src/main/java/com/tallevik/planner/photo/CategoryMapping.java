package com.tallevik.planner.photo;

import com.tallevik.mobile.connector.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The icon of a map category (a Google place type, as the category strings hold), as an image
 * URI for the image loader. A type with no icon of its own gets the generic business icon.
 */
public class CategoryMapping {
    /**
     * Keys must match the type strings exactly: a near miss such as "Restaurant" finds no entry
     * and gets the fallback icon.
     */
    private static final Map<String, Integer> ICONS = new HashMap<String, Integer>() {{
        put("tourist_attraction", R.drawable.historic_71);
        put("amusement_park", R.drawable.amusement_71);
        put("zoo", R.drawable.zoo_71);
        put("aquarium", R.drawable.aquarium_71);
        put("museum", R.drawable.museum_71);
        put("art_gallery", R.drawable.art_gallery_71);
        put("stadium", R.drawable.stadium_71);
        put("park", R.drawable.generic_recreational_71);
        put("campground", R.drawable.camping_71);
        put("restaurant", R.drawable.restaurant_71);
        put("cafe", R.drawable.cafe_71);
        put("bar", R.drawable.bar_71);
        put("liquor_store", R.drawable.wine_71);
        put("lodging", R.drawable.lodging_71);
        put("movie_theater", R.drawable.movies_71);
        put("bowling_alley", R.drawable.bowling_71);
        put("casino", R.drawable.casino_71);
        put("beauty_salon", R.drawable.barber_71);
        put("store", R.drawable.shopping_71);
        put("jewelry_store", R.drawable.jewelry_71);
        put("florist", R.drawable.flower_71);
        put("car_rental", R.drawable.car_rental_71);
        put("gas_station", R.drawable.gas_station_71);
        put("bus_station", R.drawable.bus_71);
        put("train_station", R.drawable.train_71);
        put("taxi_stand", R.drawable.taxi_71);
        put("car_repair", R.drawable.car_repair_71);
        put("airport", R.drawable.airport_71);
        put("atm", R.drawable.atm_71);
        put("doctor", R.drawable.doctor_71);
        put("gym", R.drawable.fitness_71);
        put("travel_agency", R.drawable.travel_agent_71);
        put("post_office", R.drawable.post_office_71);
        put("police", R.drawable.police_71);
    }};

    public static String getDrawableByIcon(String categoryName) {
        Integer icon = ICONS.get(categoryName);
        return "drawable://" + (icon != null ? icon : R.drawable.generic_business_71);
    }
}

/*
 * Holds one autocomplete suggestion and derives a display name and vicinity from its
 * comma-separated description.
 */
package com.tallevik.mobile.connector.google.place.data.prediction;

import com.tallevik.mobile.connector.google.place.data.result.Geometry;

public class Prediction {

	private String placeId;
	private String description;
	private Geometry geometry;

	public String getPlace_id() {
		return placeId;
	}

	public void setPlace_id(String place_id) {
		this.placeId = place_id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the geometry
	 */
	public Geometry getGeometry() {
		return geometry;
	}

	/**
	 * @param geometry the geometry to set
	 */
	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	/**
	 * Returns the text before the first comma, e.g. "Cafe, Main St, Oslo" gives "Cafe"; "No Title"
	 * appears only for an all-comma description, which split empties.
	 */
	public String getName() {
		String[] strings = description.split(",");
		if (strings.length > 0){
			return strings[0];
		} else {
			return "No Title";
		}
	}

	/**
	 * Joins the later parts without their commas but with their spaces, so the same example gives
	 * " Main St Oslo".
	 */
	public String getVicinity(){
		String vicinity = "";

		String[] strings = description.split(",");
		for (int i = 1; i < strings.length; i++){
			vicinity += strings[i];
		}
		return vicinity;
	}

	@Override
	public String toString(){
		return description;
	}

}

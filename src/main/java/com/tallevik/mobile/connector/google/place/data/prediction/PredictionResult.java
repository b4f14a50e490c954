/*
 * Wrapper that Gson fills from the autocomplete response; predictions stays null when the response
 * lacks that field.
 */
package com.tallevik.mobile.connector.google.place.data.prediction;

import java.util.List;

public class PredictionResult {

	List<Prediction> predictions;

	public void setPredictions(List<Prediction> predictions){
		this.predictions = predictions;
	}

	public List<Prediction> getPredictions(){
		return predictions;
	}
}

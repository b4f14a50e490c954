package com.tallevik.mobile.connector.google.place.data.result;

import lombok.Builder;
import lombok.Data;

/**
 * Data Transfer Object for Google Place Review
 */
@Data
@Builder
public class Review {
  String author_name = "";
  String rating = "";
  String text = "";
  long time = 0;
}

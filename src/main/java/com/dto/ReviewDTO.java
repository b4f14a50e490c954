/*
 * The text, rating, author and creation time of one review.
 */
package com.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class ReviewDTO implements Serializable {
    String reviewerFullName;
    String reviewerOrigin;
    String reviewerId;
    String review;
    double rating;
    Date createdAt;
}

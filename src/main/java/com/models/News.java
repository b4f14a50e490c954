package com.models;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A news article; NewsDetailActivity shows the page at news_url.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class News implements Serializable {
    String news_url;
}

package com.config;

/**
 * The app's fixed settings: request codes (distinct from the screens' own 0, 1, 88, 997, 998 and
 * 2000, and within 16 bits), limits, and the search radius in whole kilometres.
 */
public class Config {
    public static final int EDIT_ITEM_REQUEST_CODE = 101;
    public static final int NEW_REVIEW_REQUEST_CODE = 102;
    public static final int NEW_ITEM_REQUEST_CODE = 103;
    public static final int CATEGORY_SELECTION_REQUEST_CODE = 104;

    public static final int MAX_CHARS_ITEM_DESCRIPTION = 500;
    public static final int MAX_CHARS_REVIEWS = 300;
    public static final int MAX_ITEM_UPLOAD_PHOTO = 5;

    /** The app's folder on external storage. */
    public static final String SD_CARD_PATH = "LocalMarket";
    public static final String ABOUT_US_EMAIL = "contact@example.com";

    public static final int SEARCH_RADIUS_MINIMUM_KILOMETERS = 1;
    public static final int SEARCH_RADIUS_MAXIMUM_KILOMETERS = 100;
    public static final int SEARCH_RADIUS_KILOMETERS_DEFAULT = 10;
}

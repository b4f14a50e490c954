package com.config;

import com.tallevik.mobile.R;

/**
 * The app's look: border widths in pixels, colour and drawable resources.
 */
public class UIConfig {
    public static final int BORDER_WIDTH = 2;
    public static final int BORDER_WIDTH_HOME = 1;
    public static final int THEME_MAIN_COLOR = R.color.theme_main_color;
    public static final int THEME_BLACK_COLOR = R.color.theme_black_color;
    public static final int SLIDER_PLACEHOLDER = R.drawable.slider_placeholder;
}

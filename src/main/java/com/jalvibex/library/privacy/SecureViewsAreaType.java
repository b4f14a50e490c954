/*
 * How the secure area is covered: not at all, by individual rectangles, or across the whole
 * screen.
 */
package com.jalvibex.library.privacy;

public enum SecureViewsAreaType {
    None,
    Rects,
    WholeScreen
}

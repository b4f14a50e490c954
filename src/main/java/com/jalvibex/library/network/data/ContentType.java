/*
 * Holds a media type split into its two parts, such as text and plain.
 */
package com.jalvibex.library.network.data;

public class ContentType {
    public String Type;
    public String SubType;

    public ContentType(String type, String subType) {
        Type = type;
        SubType = subType;
    }
}

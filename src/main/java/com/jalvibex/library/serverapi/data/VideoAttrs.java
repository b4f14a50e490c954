/*
 * Video stream attributes: encoding, frame rate, frame size and the padding added around the
 * content.
 */
package com.jalvibex.library.serverapi.data;

public class VideoAttrs {
    public String format;
    public String codec;
    public int frame_rate;
    public int width;
    public int height;
    public int vpadding;
    public int hpadding;
}

package com.jalvibex.library.encode.mediacodec;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Operations on RGBA frames as the screen capture delivers them.
 */
public class VideoUtilities {
    private VideoUtilities() {}

    /**
     * Paints black the first rectCount rects, each packed as left, right, top, bottom with both
     * edges included. Parts outside the frame are ignored.
     */
    public static void hideRects(ByteBuffer frame, int frameBytes, IntBuffer rects, int rectCount, int rowStride, int pixelStride) {
        int rows = frameBytes / rowStride;
        int columns = rowStride / pixelStride;

        for (int r = 0; r < rectCount; r++) {
            int left = Math.max(0, rects.get(r * 4));
            int right = Math.min(columns - 1, rects.get(r * 4 + 1));
            int top = Math.max(0, rects.get(r * 4 + 2));
            int bottom = Math.min(rows - 1, rects.get(r * 4 + 3));

            for (int y = top; y <= bottom; y++) {
                for (int x = left; x <= right; x++) {
                    int index = y * rowStride + x * pixelStride;
                    frame.put(index, (byte) 0);
                    frame.put(index + 1, (byte) 0);
                    frame.put(index + 2, (byte) 0);
                }
            }
        }
    }
}

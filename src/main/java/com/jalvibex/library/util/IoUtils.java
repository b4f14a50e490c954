/*
 * Renders a throwable's full stack trace, causes included, into a string, and saves a bitmap as a
 * PNG at a file path.
 */
package com.jalvibex.library.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class IoUtils {
    private IoUtils() {}

    public static String fromExceptionToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static void writeBitmapToFile(Bitmap bitmap, String path) throws IOException {
        try (OutputStream stream = new FileOutputStream(path)) {
            // PNG is lossless, so the quality 100 has no effect; FileOutputStream replaces any
            // existing file, and try-with-resources closes it even when writing throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}

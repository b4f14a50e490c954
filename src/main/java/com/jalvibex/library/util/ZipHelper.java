/*
 * Writes the listed files into one zip archive, and each entry is named by the file's base name
 * with no directory part. Null or empty paths are skipped. One 8 KB buffer copies each input into
 * its entry, and each input is closed in a finally block before the next file. The archive stream
 * is also closed in a finally block, so the file is closed even when a copy fails.
 */
package com.jalvibex.library.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;

public class ZipHelper {

    private static final int BUFFER_SIZE = 8192;

    private ZipHelper(){

    }

    public static void zip(String[] files, String zipFile) throws IOException {
        BufferedInputStream origin;

        ZipOutputStream out = null;
        try {
            byte data[] = new byte[BUFFER_SIZE];

            FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
            out = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
            for (int i = 0; i < files.length; i++) {
                if(StringUtils.isNullOrEmpty(files[i])){
                    continue;
                }

                FileInputStream fileInputStream = new FileInputStream(files[i]);
                origin = null;
                try {
                    origin = new BufferedInputStream(fileInputStream, BUFFER_SIZE);

                    // Since only the name part is kept, files with the same name in different
                    // folders give duplicate entry names, which ZipOutputStream rejects with a
                    // ZipException.
                    ZipEntry entry = new ZipEntry(FilenameUtils.getName(files[i]));
                    out.putNextEntry(entry);
                    int count;

                    // read returns -1 at the end of the stream and may fill less than the whole
                    // buffer, so only count bytes are written.
                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                }
                finally {
                    if(origin != null){
                        origin.close();
                    }
                }
            }
        }
        finally {
            if(out != null) {
                // Closing writes the zip's central directory and closes the underlying file
                // stream.
                out.close();
            }
        }
    }
}

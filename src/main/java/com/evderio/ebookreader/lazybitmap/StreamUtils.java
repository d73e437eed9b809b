package com.evderio.ebookreader.lazybitmap;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class StreamUtils {

    /**
     * Downloads the url into the file, replacing it (connect and read time out after 10 s). A
     * failed download throws and leaves no partial file.
     */
    public static void getFromUrl(String url, File file) throws IOException {
        try {
            FileUtils.copyURLToFile(new URL(url), file, 10000, 10000);
        } catch (IOException e) {
            FileUtils.deleteQuietly(file);
            throw e;
        }
    }
}

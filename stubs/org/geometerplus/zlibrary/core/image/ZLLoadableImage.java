/*
 * Stand-in for FBReader's org.geometerplus.zlibrary.core.image.ZLLoadableImage: an image stored in
 * a book file (a ZIP entry), read when it is synchronized.
 */
package org.geometerplus.zlibrary.core.image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZLLoadableImage implements ZLImage {
    private final String myBookPath;
    private final String myEntryName;
    byte[] myData;
    private boolean mySynchronized;

    public ZLLoadableImage(String bookPath, String entryName) {
        myBookPath = bookPath;
        myEntryName = entryName;
    }

    public boolean isSynchronized() {
        return mySynchronized;
    }

    /**
     * Reads the image; an image that cannot be read stays without data.
     */
    public void synchronize() {
        try (ZipFile zip = new ZipFile(myBookPath)) {
            ZipEntry entry = zip.getEntry(myEntryName);
            if (entry != null) {
                try (InputStream in = zip.getInputStream(entry)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    myData = out.toByteArray();
                }
            }
        } catch (IOException e) {
            myData = null;
        }
        mySynchronized = true;
    }
}

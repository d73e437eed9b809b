/*
 * Stand-in for FBReader's org.geometerplus.zlibrary.core.image.ZLImageManager: the one manager,
 * made at start, that turns images into Android image data.
 */
package org.geometerplus.zlibrary.core.image;

import org.geometerplus.zlibrary.ui.android.image.ZLAndroidImageData;

public class ZLImageManager {
    private static ZLImageManager ourInstance;

    public ZLImageManager() {
        ourInstance = this;
    }

    public static ZLImageManager getInstance() {
        return ourInstance;
    }

    /**
     * Null for an image without data (not read yet, or unreadable).
     */
    public ZLAndroidImageData getImageData(ZLImage image) {
        if (image instanceof ZLLoadableImage && ((ZLLoadableImage) image).myData != null) {
            return new ZLAndroidImageData(((ZLLoadableImage) image).myData);
        }
        return null;
    }
}

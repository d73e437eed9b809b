/*
 * Stand-in for FBReader's org.geometerplus.zlibrary.ui.android.image.ZLAndroidImageData: encoded
 * image bytes that decode to a Bitmap.
 */
package org.geometerplus.zlibrary.ui.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ZLAndroidImageData {
    private final byte[] myData;

    public ZLAndroidImageData(byte[] data) {
        myData = data;
    }

    /**
     * The picture, shrunk by powers of two to fit maxWidth x maxHeight when both are above 0 (0, 0
     * gives the full size); null when the bytes are no image. The third argument is not used here.
     */
    public Bitmap getBitmap(int maxWidth, int maxHeight, boolean checkSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (maxWidth > 0 && maxHeight > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(myData, 0, myData.length, options);
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
                    && options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeByteArray(myData, 0, myData.length, options);
    }
}

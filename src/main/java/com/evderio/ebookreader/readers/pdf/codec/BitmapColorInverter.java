/*
 * Inverts the colour channels of a bitmap in place. The pixels are copied into an int buffer, each
 * value is inverted, and the buffer is copied back.
 */
package com.evderio.ebookreader.readers.pdf.codec;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.Buffer;
import java.nio.IntBuffer;

public class BitmapColorInverter {

    /**
     * Alpha is kept and each colour channel becomes 255 minus itself; for example, channels 200,
     * 10 and 0 become 55, 245 and 255.
     */
    private int invertColor(int color) {
        return Color.argb(Color.alpha(color), 255 - Color.red(color), 255 - Color.green(color), 255 - Color.blue(color));
    }

    public void invert(Bitmap bitmap) {
        IntBuffer buffer = IntBuffer.allocate(bitmap.getWidth() * bitmap.getHeight());
        bitmap.copyPixelsToBuffer(buffer);

        // The absolute get and put calls leave the buffer position alone, but copyPixelsToBuffer
        // advanced it, so the rewind is needed before the pixels are copied back.
        for (int i = 0; i < buffer.capacity(); i++) {
            buffer.put(i, invertColor(buffer.get(i)));
        }

        ((Buffer) buffer).rewind();
        bitmap.copyPixelsFromBuffer(buffer);
    }
}

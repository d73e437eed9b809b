package com.evderio.ebookreader.readers.pdf.models;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/**
 * Immutable size and format for a bitmap; the optimizer returns a new instance instead of changing
 * one.
 */
public class BitmapData {
	public final int width;
	public final int height;
	public final Bitmap.Config bitmapConfig;

	/**
	 * @param width Desired bitmap width
	 * @param height Desired bitmap height
	 * @param bitmapConfig Desired bitmap color format
	 *
	 * @see Bitmap
	 */
	public BitmapData(int width, int height, Bitmap.Config bitmapConfig) {
		this.width = width;
		this.height = height;
		this.bitmapConfig = bitmapConfig;
	}

	/**
	 * Calculates how many bytes takes a pixel for a specific color format
	 * @param bitmapConfig Color format in question
	 * @return Byte count that a pixel takes in a specific color format
	 */
	private long getBytesPerPixel(Bitmap.Config bitmapConfig) {
		// Unlisted configs fall back to 1 byte per pixel, and a null config throws.
		switch (bitmapConfig) {
			case ALPHA_8:
				return 1;
			case RGB_565:
			case ARGB_4444:
				return 2;
			case ARGB_8888:
				return 4;
		}

		return 1;
	}

	/**
	 * Calculates the memory usage in bytes
	 * for a bitmap to be constructed from the member variables width, height and bitmapConfig
	 *
	 * @return Memory that is needed for a bitmap with width, height and bitmapConfig as member data
	 */
	public long memoryUsageBytes() {
		long bytesPerPixel = getBytesPerPixel(bitmapConfig);

		// For example, 2000 x 3000 in ARGB_8888 needs 24,000,000 bytes.
		return width * height * bytesPerPixel;
	}

	@NonNull
	@Override
	public String toString() {
		return "BitmapData{" +
				"width=" + width +
				", height=" + height +
				", bitmapConfig=" + bitmapConfig +
				'}';
	}
}

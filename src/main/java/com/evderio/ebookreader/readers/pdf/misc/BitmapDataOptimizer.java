package com.evderio.ebookreader.readers.pdf.misc;

import android.app.ActivityManager;
import android.content.Context;

import com.evderio.ebookreader.readers.pdf.models.BitmapData;
import com.evderio.ebookreader.utils.SLog;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.SLogLvl;

/**
 * Shrinks the bitmap size so that the bitmap fits into the available memory
 */
public class BitmapDataOptimizer {
	private SLog log = new SLog("BitmapDataOptimizer", SLogBase.rootLog, SLogLvl.VERBOSE);

	private long bytesToMegabytes(long bytes) {
		// Integer division rounds down, so 1.9 MB is logged as 1.
		return bytes / (1024 * 1024);
	}

	private ActivityManager.MemoryInfo getMemoryInfo(Context context) {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memoryInfo);

		return memoryInfo;
	}

	public BitmapData optimize(Context context, BitmapData bitmapData) {
		ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);
		long memoryUsage = bitmapData.memoryUsageBytes();

		log.verbose(bitmapData.toString());
		log.verbose("BMP Memory: " + bytesToMegabytes(memoryUsage) + " MB");
		log.verbose("Free Memory: " + bytesToMegabytes(memoryInfo.availMem) + " MB");
		log.verbose("Total Memory: " + bytesToMegabytes(memoryInfo.totalMem) + " MB");

		// This keeps a 20% reserve of free memory: with 500 MB free and a 1000 MB bitmap, the
		// ratio is 0.4.
		double targetRatio = (memoryInfo.availMem * 0.8) / (double) memoryUsage;

		if (targetRatio < 1.0d) {
			// Both sides are scaled by the square root of the ratio, so bytes drop by the ratio
			// itself: a ratio of 0.4 leaves 40% of the memory.
			double sideRatio = Math.sqrt(targetRatio);
			BitmapData replacement = new BitmapData((int) (bitmapData.width * sideRatio), (int) (bitmapData.height *
					sideRatio), bitmapData.bitmapConfig);

			log.verbose("transformed " + replacement);

			return replacement;
		} else {
			log.verbose("not transformed ");

			return bitmapData;
		}
	}

}

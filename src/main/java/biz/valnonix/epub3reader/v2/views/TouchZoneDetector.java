/*
 * Maps a touch point to a zone. Custom rectangles are tested first, then the default left, right
 * and centre bands if they are enabled. Before calculate is called, the default rectangles are
 * empty and contain no point.
 */
package biz.valnonix.epub3reader.v2.views;

import android.graphics.Rect;

import biz.valnonix.epub3reader.utils.ELog;

import java.util.ArrayList;
import java.util.List;

public class TouchZoneDetector {
	public enum TouchZone {
		NONE, LEFT, RIGHT, CENTER, CUSTOM_ZONE
	}

	private static final int SIDE_ZONES_SIZE_PERCENT = 20;
	private static final int CENTER_ZONE_SIZE_PERCENT = 20;

	private List<Rect> mRects;
	private Rect mLeftZone = new Rect();
	private Rect mRightZone = new Rect();
	private Rect mCenterZone = new Rect();

	private boolean mDefaultZonesEnabled;

	public TouchZoneDetector(boolean defaultZonesEnabled) {
		mDefaultZonesEnabled = defaultZonesEnabled;
		mRects = new ArrayList<>();
	}

	/**
	 * For a display 1000 wide, left covers x 0 to 200, right covers 800 to 1000 and centre covers
	 * 400 to 600. Rect.contains excludes the right edge, so x = 200 is not in left.
	 */
	public void calculate(int displaySizeX, int displaySizeY) {
		mLeftZone.set(0, 0, displaySizeX * SIDE_ZONES_SIZE_PERCENT / 100, displaySizeY);
		mRightZone.set(displaySizeX * (100 - SIDE_ZONES_SIZE_PERCENT) / 100, 0, displaySizeX, displaySizeY);
		mCenterZone.set(displaySizeX * (100 - SIDE_ZONES_SIZE_PERCENT) / 100 / 2, 0, displaySizeX * (100 + CENTER_ZONE_SIZE_PERCENT) / 100 / 2, displaySizeY);
	}

	public void enableDefaultZones(boolean enable) {
		mDefaultZonesEnabled = enable;
	}

	/**
	 * Replaces any earlier custom zones with copies of the list's entries. A null list throws at
	 * the size call.
	 */
	public void setCustomZone(List<Rect> rects) {
		ELog.v(25852, "setCustomZone [%d]", rects.size());
		mRects.clear();
		mRects.addAll(rects);
	}

	/**
	 * Coordinates are truncated to int. The first custom rectangle that matches wins. In the
	 * 1000-wide example, a touch at x 300 falls in no default zone and gives NONE.
	 */
	public TouchZone checkTouch(float x, float y) {
		ELog.v(25852, "checkTouch (%f, %f) [%d]", x, y, mRects.size());
		for (Rect rect : mRects) {
			final boolean jsCall = rect.contains((int)x, (int)y);
			ELog.v(25852, "checkTouch [%f,%f] - %s [%b]", x, y, rect, jsCall);
			if (jsCall) {
				return TouchZone.CUSTOM_ZONE;
			}
		}
		if (mDefaultZonesEnabled) {
			if (mLeftZone.contains((int)x, (int)y)) {
				return TouchZone.LEFT;
			}
			if (mRightZone.contains((int)x, (int)y)) {
				return TouchZone.RIGHT;
			}
			if (mCenterZone.contains((int)x, (int)y)) {
				return TouchZone.CENTER;
			}
		}
		return TouchZone.NONE;
	}
}

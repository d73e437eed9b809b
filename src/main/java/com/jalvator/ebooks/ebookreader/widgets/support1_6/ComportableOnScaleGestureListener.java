package com.jalvator.ebooks.ebookreader.widgets.support1_6;

/**
 * Comportable version of an OnGestureListener
 * 
 */
public interface ComportableOnScaleGestureListener {

	/**
	 * Gets called when a scale gesture is started.
	 */
	boolean onScaleBegin();
	
	/**
	 * Gets called when a scale gesture is completed.
	 */
	void onScaleEnd();
	
	/**
	 * Gets called every time there is a change in scale during a scale gesture.
	 * @param factor - A value for the scale factor which is applied to the current level of scale.
	 * @param focusX - The x coordinate of the focal point of this gesture
	 * @param focusY - The y coordinate of the focal point of this gesture
	 */
	boolean onScale(float factor, float focusX, float focusY);
	
}

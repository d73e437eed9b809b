/*
 * Callback that receives the tag constant of a clicked slider-menu toolbar button.
 */
package com.evderio.ebookreader.bookslider;

public interface SliderMenuListener {
	public void onToolButtonClick(int buttonId);
}

/*
 * Single callback reporting a slider menu tool button click by its id.
 */
package com.belnevo.ebookreader.bookslider.listener;

public interface EpubSliderMenuListener {
	void onToolButtonClick(int id);
}

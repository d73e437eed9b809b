/*
 * Callback told the new page number when the PDF page changes.
 */
package com.evderio.ebookreader.activity;

public interface IOnPdfUpdateListener {
	void onPageChanged(int newPage);
}

package com.evderio.ebookreader.activity;

public interface LibraryCreatorListener {
	public void onStartLibraryCreated();

	public void onDoneLibraryCreated();
}

/*
 * Plain mutable holder of a page's width, height, dpi, rotation and version. The no-argument
 * constructor leaves every field zero.
 */
package com.evderio.ebookreader.readers.pdf.models;

public class CodecPageInfo {

	public int width;
	public int height;
	public int dpi;
	public int rotation;
	public int version;

	public CodecPageInfo() {
	}

	public CodecPageInfo(int width, int height, int dpi, int rotation, int version) {
		super();
		this.width = width;
		this.height = height;
		this.dpi = dpi;
		this.rotation = rotation;
		this.version = version;
	}

}

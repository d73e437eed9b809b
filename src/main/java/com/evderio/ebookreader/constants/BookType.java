package com.evderio.ebookreader.constants;

//---------------------------------------------------------
//- BookType
//---------------------------------------------------------
/** All supported book types */
public enum BookType
{
	/**
	 * Names are lowercase, so name() and valueOf match these exact strings.
	 */
	epub, pdf, epub3;
}

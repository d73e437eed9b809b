package com.evderio.ebookreader.constants;

//---------------------------------------------------------
//- BookCaseMode
//---------------------------------------------------------
/** Book case mode */
public enum BookCaseMode
{
	/**
	 * Declared order fixes each ordinal, so reordering changes any ordinal-based value.
	 */
	BookCaseMode, // Icon mode
	BookListMode // List mode
}

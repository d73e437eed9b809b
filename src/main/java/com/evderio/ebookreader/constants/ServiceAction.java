/*
 * Two constants naming actions a service can be asked to perform.
 */
package com.evderio.ebookreader.constants;

//---------------------------------------------------------
//- ServiceAction
//---------------------------------------------------------
/** Service Action */
public enum ServiceAction
{
	download, cancelDownload
}

/*
 * Constants identifying five dialogs; the enum holds only names and their ordinals, with no
 * behaviour.
 */
package com.evderio.ebookreader.constants;

//---------------------------------------------------------
//- DialogTag
//---------------------------------------------------------
/** Used to tag various dialogs */
public enum DialogTag
{
	DeleteBookDialog, BookShelfContextDialog, LogOutFragmentDialog, ErrorMsgFragmentDialog, BackFragmentDialog
}

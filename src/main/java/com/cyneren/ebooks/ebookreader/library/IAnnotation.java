/*
 * Declares the accessors an annotation exposes, including the sync fields (remote id, revision,
 * update state). Also defines int codes for those states and keys for getTime(int).
 */
package com.cyneren.ebooks.ebookreader.library;

import java.util.Date;

public interface IAnnotation {
	
	public static final int NEW_VALUE = 0;
	public static final int EDITED_VALUE = 1;
	public static final int DELETED_VALUE = 2;
	public static final int UNCHANGED_VALUE = 3;

	/**
	 * Keys passed to getTime(int); the EBookReaderBookmark copy constructor reads CREATION,
	 * MODIFICATION and ACCESS this way.
	 */
	public static final int CREATION = 0;
	public static final int MODIFICATION = 1;
	public static final int ACCESS = 2;
	public static final int LATEST = 3;

	static final long NO_ID = -1;
	enum ARUpdateState {
		NEW(NEW_VALUE),
		EDITED(EDITED_VALUE),
		DELETED(DELETED_VALUE),
		UNCHANGED(UNCHANGED_VALUE);
		public final int id;


		ARUpdateState(int i) {
			id         = i;
		}

		public int getId() {
			return id;
		}

		/**
		 * Linear search over the values; an id with no matching state, such as 7, returns null, so
		 * callers must handle that.
		 */
		public static ARUpdateState getARStatebyID (int ID){
			for (ARUpdateState arUpdateState: ARUpdateState.values()) {
				if (arUpdateState.id == ID)	return arUpdateState;
			}
			return null;
		}

	}

	public long getId();
	public long getBookId();
	public char getMarkType();
	public boolean isActive();
	public Date getTime(int timeKey);
	public Date getTime();
	public String getText();
	public void setText(String text);

	public long getArId();
	public void setArId(long arId);
	public int getArRevisionVersion();
	public void setArRevisionVersion(int arRevisionVersion);
	public ARUpdateState getArUpdateState();
	public void setArUpdateState(ARUpdateState arUpdateState);

}

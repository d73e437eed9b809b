/*
 * Gson data model for one sync change entry, mapping the JSON keys id, localId and action onto
 * fields. Both ids are primitive longs, so a missing key reads 0.
 */
package com.evderio.ebookreader.sync.models.sync;

import com.google.gson.annotations.SerializedName;

public class Change {

	public String getAction() {
		return action;
	}

	public long getId() {
		return id;
	}

	public long getLocalId() {
		return localId;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setLocalId(long localId) {
		this.localId = localId;
	}

	@SerializedName("id")
	private long id;

	@SerializedName("localId")
	private long localId;

	@SerializedName("action")
	private String action;
}

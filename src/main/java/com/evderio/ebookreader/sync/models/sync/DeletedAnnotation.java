/*
 * Gson model holding only the id of a deleted annotation; a missing id reads 0.
 */
package com.evderio.ebookreader.sync.models.sync;

import com.google.gson.annotations.SerializedName;

public class DeletedAnnotation {

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@SerializedName("id")
	private long id;

}

/*
 * Gson data model for one annotation added during sync. Each private field maps through
 * @SerializedName to the JSON key of the same name, and plain getters and setters expose it.
 */
package com.evderio.ebookreader.sync.models.sync;

import com.google.gson.annotations.SerializedName;

public class AddedAnnotation {

	public long getAnnotationHash() {
		return annotationHash;
	}

	public String getComment() {
		return comment;
	}

	public String getDescription() {
		return description;
	}

	public long getId() {
		return id;
	}

	public String getPosition() {
		return position;
	}

	public String getRange() {
		return range;
	}

	public String getType() {
		return type;
	}

	public void setAnnotationHash(long annotationHash) {
		this.annotationHash = annotationHash;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * annotationHash and id are primitive longs, so they read 0 when the JSON omits them, while
	 * the string fields stay null.
	 */
	@SerializedName("annotationHash")
	private long annotationHash;

	@SerializedName("comment")
	private String comment;

	@SerializedName("type")
	private String type;

	@SerializedName("description")
	private String description;

	@SerializedName("position")
	private String position;

	@SerializedName("range")
	private String range;

	@SerializedName("id")
	private long id;

}

/*
 * Describes one annotation change sent to the sync server, mapped to JSON under the SerializedName
 * keys. The full constructor carries the annotation's content and hash. The three-argument form
 * carries only the ids and the action, leaving the content fields null.
 */
package com.evderio.ebookreader.sync.models.sync;

import com.google.gson.annotations.SerializedName;

public class AnnotationRequest {


    /**
     * Lets Gson or a caller build an empty request and fill it through the setters.
     */
    public AnnotationRequest()
    {

    }
    /**
     * String id of the annotation, paired with the numeric localId below.
     */
    @SerializedName("annotationId")
    private String annotationId;

    /* Local annotation id */
    @SerializedName("localId")
    private Long localId;

    @SerializedName("action")
    private String action;

    @SerializedName("type")
    private String type;

    @SerializedName("position")
    private String position;

    @SerializedName("description")
    private String description;

    @SerializedName("comment")
    private String comment;

    @SerializedName("range")
    private String range;

    /**
     * A primitive long, so it is 0 when never set and is always written, unlike the null fields
     * that Gson omits by default.
     */
    @SerializedName("annotationHash")
    private long annotationHash;

    public AnnotationRequest(String annotationId, Long localId, String action, String type, String position, String description, String comment, String range, long annotationHash) {
        this.annotationId = annotationId;
        this.localId = localId;
        this.action = action;
        this.type = type;
        this.position = position;
        this.description = description;
        this.comment = comment;
        this.range = range;
        this.annotationHash = annotationHash;
    }

    /**
     * Leaves type, position, description, comment and range null, so Gson's default settings drop
     * them from the JSON, and annotationHash stays 0.
     */
    public AnnotationRequest(String annotationId, Long localId, String action) {
        this.annotationId = annotationId;
        this.localId = localId;
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public long getAnnotationHash() {
        return annotationHash;
    }

    public String getAnnotationId() {
        return annotationId;
    }

    public String getComment() {
        return comment;
    }

    public String getDescription() {
        return description;
    }

    public Long getLocalId() {
        return localId;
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

    public void setAction(String action) {
        this.action = action;
    }

    public void setAnnotationHash(long annotationHash) {
        this.annotationHash = annotationHash;
    }

    public void setAnnotationId(String annotationId) {
        this.annotationId = annotationId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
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
}

/*
 * A model with a single public id, which the constructor sets to -1.
 */
package com.evderio.ebookreader.db.models;

public class AnnotationComment {
    public long id;
    public AnnotationComment() {
        id = -1;
    }
}

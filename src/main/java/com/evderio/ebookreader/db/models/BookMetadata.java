/*
 * An empty class: it declares no fields or methods, so its instances carry no data.
 */
package com.evderio.ebookreader.db.models;

public class BookMetadata {
}

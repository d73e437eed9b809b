/*
 * Plain holder of a book's title, author, publication date and cover image.
 */
package com.evderio.ebookreader.readers.plugins;

import android.graphics.Bitmap;

import java.util.Date;

public class ReaderBookMetadata {

    public String title;
    public String author;
    public Date publicationDate = null;
    public Bitmap cover;
}

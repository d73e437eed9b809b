/*
 * EBook fixed to the epub3 type that also carries a parsed EpubBook model in a public field.
 */
package com.evderio.ebookreader.library;

import biz.valnonix.epub3reader.epub.model.EpubBook;

import com.evderio.ebookreader.constants.BookType;

public class Epub3Book extends EBook {
	private static final long serialVersionUID = -5678373910406308457L;

	public EpubBook epubBook;

	public Epub3Book() {
		super(BookType.epub3);
	}
}

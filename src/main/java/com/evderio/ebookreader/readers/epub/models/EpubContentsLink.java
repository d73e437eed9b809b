/*
 * EPUB type implementing ContentsLink, adding no fields or methods.
 */
package com.evderio.ebookreader.readers.epub.models;

import com.evderio.ebookreader.readers.models.ContentsLink;

public class EpubContentsLink implements ContentsLink {
}

package com.evderio.ebookreader.readers.epub.models;

import com.evderio.ebookreader.readers.models.ReaderContentsTarget;

/**
 * Contents target of an EPUB: the path of a content document, with an optional "#fragment". The
 * unpacker first gets the path relative to the OPF and replaces it with the file URI.
 */
public class EpubContentsTarget implements ReaderContentsTarget {
    private final String path;

    public EpubContentsTarget(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * The whole target, fragment included, as EpubView2.goToAnchor takes it.
     */
    public String getAnchor() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}

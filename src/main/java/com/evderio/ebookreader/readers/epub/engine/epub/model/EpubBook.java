/*
 * Holds the state of one opened EPUB book as public mutable fields: parsed OPF models keyed by
 * string, the contents list, pagination and status flags. It exposes the contents list through the
 * ReaderBook interface.
 */
package com.evderio.ebookreader.readers.epub.engine.epub.model;

import com.evderio.ebookreader.readers.epub.bookunpacker.OpfModel;
import com.evderio.ebookreader.readers.models.ContentsItem;
import com.evderio.ebookreader.readers.plugins.ReaderBook;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class EpubBook implements ReaderBook {
    public OpfModel.ManifestItem manifestItem;
    public HashMap<String, OpfModel> opfModels = new HashMap<String, OpfModel>();
    /**
     * getContents returns this same list instance, so a caller's changes to it change this book.
     */
    public List<ContentsItem> contents = new ArrayList<ContentsItem>();

    public boolean prepaginated = false;

    public EpubBookPaginationInfo pagination = new EpubBookPaginationInfo();

    public Date lastModified = null;

    public boolean dirty = false;
    public boolean closed = false;
    public boolean ready = false;


    @Override
    public List<ContentsItem> getContents() {
        return contents;
    }
}

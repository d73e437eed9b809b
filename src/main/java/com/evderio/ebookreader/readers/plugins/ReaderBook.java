package com.evderio.ebookreader.readers.plugins;

import com.evderio.ebookreader.readers.models.ContentsItem;

import java.io.Serializable;
import java.util.List;

/**
 * A loaded book; implementations are Serializable.
 */
public interface  ReaderBook extends Serializable {

    List<ContentsItem> getContents();
}

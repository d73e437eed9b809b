/*
 * A serializable list of root file entries, each holding a full path and a media type. The list
 * starts empty and both fields start null.
 */
package com.evderio.ebookreader.readers.epub.bookunpacker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContainerModel implements Serializable {
    public List<RootFile> rootFiles = new ArrayList<RootFile>();

    public static class RootFile implements Serializable {
        public String fullPath = null;
        public String mediaType = null;
    }
}

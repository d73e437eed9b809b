/*
 * Holds the document title and author, with both starting as "", plus a navigation tree rooted at
 * navMap whose nodes nest through their children lists. A new node's label starts as "[]" and its
 * src and id start as null.
 */
package com.evderio.ebookreader.readers.epub.bookunpacker;

import java.util.ArrayList;
import java.util.List;

public class NcxModel {

    public String docTitle = "";
    public String docAuthor = "";
    public NavPoint navMap = new NavPoint();
    public boolean hasPageList = false;

    public static class NavPoint {
        /**
         * The default is the text "[]", not an empty string, so an unset label can still be told
         * apart.
         */
        public String label = "[]";
        public String src = null;
        public String id = null;
        public List<NavPoint> children = new ArrayList<NavPoint>();
    }
}

package com.evderio.ebookreader.readers.epub.bookunpacker;

import java.util.ArrayList;
import java.util.List;

public class NcxModel {

    public String title = "";
    public String author = "";
    /**
     * The root nav point is always allocated, so the tree can be walked without a null check.
     * Labels default to "[]".
     */
    public NavPoint rootNavPoint = new NavPoint();
    public boolean isNavigable = false;

    public static class NavPoint {
        public String label = "[]";
        public String contentPath = null;
        public String id = null;
        public List<NavPoint> children = new ArrayList<NavPoint>();
    }
}

/*
 * Stand-in for FBReader's org.geometerplus.zlibrary.core.filesystem.ZLFile: a file named by its
 * path.
 */
package org.geometerplus.zlibrary.core.filesystem;

public class ZLFile {
    private final String myPath;

    private ZLFile(String path) {
        myPath = path;
    }

    public static ZLFile createFileByPath(String path) {
        return path == null ? null : new ZLFile(path);
    }

    public String getPath() {
        return myPath;
    }
}

/*
 * File-backed node for the virtual file system, wrapping a java.io.File with a display title. The
 * type comes first from whether the file is a directory, then from its name via BookTypeTester,
 * with EPUB checked before PDF. Size is empty for directories.
 */
package com.evderio.ebookreader.clouds.android;

import com.evderio.ebookreader.BookTypeTester;
import com.evderio.ebookreader.clouds.virtualfs.FSNode;

import java.io.File;
import java.util.Date;

import java8.util.Optional;

public class AndroidFSNode implements FSNode {

    private final File file;
    private final String title;

    public AndroidFSNode(String filePath) {
        this(new File(filePath));
    }

    /**
     * The title defaults to the file name, such as "book.epub".
     */
    public AndroidFSNode(File file) {
        this(file, file.getName());
    }

    public AndroidFSNode(File file, String title) {
        this.file = file;
        this.title = title;
    }

    @Override
    public Optional<Long> getSize() {
        return file.isDirectory() ? Optional.empty() : Optional.of(file.length());
    }

    @Override
    public Type getType() {
        if (file.isDirectory()) {
            return Type.DIR;
        } else if (BookTypeTester.isEpub(file.getName())) {
            return Type.FILE_EPUB;
        } else if (BookTypeTester.isPdf(file.getName())) {
            return Type.FILE_PDF;
        } else {
            return Type.FILE_UNKNOWN;
        }
    }

    @Override
    public Optional<String> getSubtitle() {
        return Optional.empty();
    }

    /**
     * Only the title is upper-cased, so the query must already be upper case: title "Book" matches
     * "BOOK" but not "Book".
     */
    @Override
    public boolean matches(String query) {
        return title.toUpperCase().contains(query);
    }

    /**
     * File.lastModified returns 0 for a missing file, which gives the epoch date rather than an
     * empty result.
     */
    @Override
    public Optional<Date> getModifiedDate() {
        return Optional.of(new Date(file.lastModified()));
    }

    public File getFile() {
        return file;
    }

    @Override
    public Optional<String> getIcon() {
        return Optional.empty();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "AndroidFSNode: " + file.getAbsolutePath();
    }
}

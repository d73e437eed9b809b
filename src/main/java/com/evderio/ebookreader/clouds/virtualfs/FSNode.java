/*
 * Describes a browsable node in a virtual file system: a directory, or a file of a known or
 * unknown book format. Each node has optional metadata and a query match test. Author defaults to
 * empty, and date defaults to the modified date.
 */
package com.evderio.ebookreader.clouds.virtualfs;

import java.util.Date;

import java8.util.Optional;

public interface FSNode {
    enum Type {
        DIR,
        FILE_UNKNOWN,
        FILE_PDF,
        FILE_EPUB,
    }

    Type getType();

    Optional<String> getIcon();

    String getTitle();

    Optional<String> getSubtitle();

    Optional<Long> getSize();

    Optional<Date> getModifiedDate();

    boolean matches(String query);

    default Optional<String> getAuthor() {
        return Optional.empty();
    }

    default Optional<Date> getDate() {
        return getModifiedDate();
    }
}

/*
 * Provides an FSNode that carries only a display title. It reports the DIR type, has an empty
 * size, subtitle, date and icon, matches every pattern, and returns the title from toString.
 * GetBooksViewHolder.bind returns early for DIR nodes, so such a node never has its row filled as
 * a book.
 */
package com.evderio.ebookreader.getbooks;

import com.evderio.ebookreader.clouds.virtualfs.FSNode;

import java.util.Date;

import java8.util.Optional;

public class TitleFSNode implements FSNode {

    private String title;

    public TitleFSNode(String title) {
        this.title = title;
    }

    @Override
    public Optional<Long> getSize() {
        return Optional.empty();
    }

    @Override
    public Type getType() {
        return Type.DIR;
    }

    @Override
    public Optional<String> getSubtitle() {
        return Optional.empty();
    }

    @Override
    public boolean matches(String pattern) {
        return true;
    }

    @Override
    public Optional<Date> getModifiedDate() {
        return Optional.empty();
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
        return title;
    }
}

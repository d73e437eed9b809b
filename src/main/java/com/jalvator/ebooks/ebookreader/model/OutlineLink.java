package com.jalvator.ebooks.ebookreader.model;

/**
 * One entry of a PDF's table of contents: its title and the page it leads to, counted from 1.
 */
public class OutlineLink {
    public final String title;
    public final int targetPage;

    public OutlineLink(String title, int targetPage) {
        this.title = title;
        this.targetPage = targetPage;
    }
}

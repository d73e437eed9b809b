package com.jalvator.ebooks.ebookreader.widgets;

/**
 * A link area on a page view. PDF pages give none.
 */
public class LinkInfo {
}

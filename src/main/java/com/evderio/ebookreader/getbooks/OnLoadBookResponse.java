/*
 * Package-private interface whose single method receives a book path string.
 */
package com.evderio.ebookreader.getbooks;

interface OnLoadBookResponse {
    void onBookPathReady(String path);
}

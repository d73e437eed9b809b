/*
 * Empty class with no fields or methods.
 */
package biz.valnonix.epub3reader.epub.dom.ncx;

public class EpubContent {
}

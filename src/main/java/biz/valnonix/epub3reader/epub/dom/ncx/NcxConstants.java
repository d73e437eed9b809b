/*
 * Names used when reading an NCX table of contents: attribute names, element names and the dtb
 * meta keys, grouped in nested holder classes.
 */
package biz.valnonix.epub3reader.epub.dom.ncx;

public final class NcxConstants {

  public static final class Attribute {

    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String CONTENT = "content";
    public static final String PLAY_ORDER = "playOrder";
    public static final String SRC = "src";
    public static final String VERSION = "version";
    /**
     * Keeps its xml prefix, unlike the element names, which are matched after the base listener
     * strips prefixes.
     */
    public static final String XML_LANG = "xml:lang";
  }

  public static final class Tag {

    /**
     * Element names are local names matched case-sensitively as map keys, so "navPoint" and
     * "navpoint" differ.
     */
    public static final String NCX = "ncx";
    public static final String HEAD = "head";
    public static final String META = "meta";
    public static final String DOC_TITLE = "docTitle";
    public static final String TEXT = "text";
    public static final String NAV_MAP = "navMap";
    public static final String NAV_POINT = "navPoint";
    public static final String CONTENT = "content";
    public static final String NAV_LABEL = "navLabel";
  }

  public static final class Meta {

    /**
     * Values of the meta name attribute, each including its dtb prefix.
     */
    public static final String GENERATOR = "dtb:generator";
    public static final String UID = "dtb:uid";
    public static final String TOTAL_PAGE_COUNT = "dtb:totalPageCount";
    public static final String MAX_PAGE_NUMBER = "dtb:maxPageNumber";
    public static final String DEPTH = "dtb:depth";
  }
}

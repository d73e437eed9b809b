/*
 * One meta element: its property attribute and the text directly after its start tag.
 */
package biz.valnonix.epub3reader.epub.dom.opf;

import java.io.Serializable;

public class Meta implements Serializable {
    public static String XML_TAG = "meta";

    /**
     * The parser takes a meta whose name is cover and stores its content as the metadata coverTag.
     */
    public static final String ATTR_NAME = "name";
    public static final String ATTR_CONTENT = "content";

    public static String XML_ATR_PROPERTY = "property";

    public static final String META_COVER = "cover";
    public static String XML_ATR_PROPERTY_VALUE_RENDITION_LAYOUT = "rendition:layout";
    public static String XML_NODE_TEXT_PRE_PAGINATED = "pre-paginated";

    private static final long serialVersionUID = -4940619557619037187L;

    public String property;
    public String text;
}

/*
 * One manifest entry, with id, href, media type and properties copied from the item element's
 * attributes.
 */
package biz.valnonix.epub3reader.epub.dom.opf;

import java.io.Serializable;

public class ManifestItem implements Serializable {
    public static String XML_TAG = "item";

    public static String XML_ATR_ID = "id";
    public static String XML_ATR_HREF = "href";
    public static String XML_ATR_PROPERTIES = "properties";
    public static String XML_ATR_MEDIA_TYPE = "media-type";

    /**
     * Values that may occur in properties; the parser stores the attribute as one raw string and
     * does not split it into separate values.
     */
    public static String XML_PROPERTIES_VALUE_NAV = "nav";
    public static String XML_PROPERTIES_VALUE_COVER_IMAGE = "cover-image";
    public static String XML_PROPERTIES_VALUE_COVER_IMAGE_2 = "cover_image";
    public static String XML_PROPERTIES_VALUE_COVER = "cover";

    private static final long serialVersionUID = -6782514047448602919L;

    public String id;
    public String href;
    public String properties;
    public String mediaType;
}

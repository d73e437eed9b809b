/*
 * One rootfile entry, holding the package path and media type from its full-path and media-type
 * attributes; either may be null.
 */
package biz.valnonix.epub3reader.epub.dom.container;

import java.io.Serializable;

public class RootFile implements Serializable {

    private static final long serialVersionUID = -7258235406506260041L;
    
    public static String XML_TAG = "rootfile";

    public static String XML_ATR_FULL_PATH = "full-path";
    public static String XML_ATR_MEDIA_TYPE = "media-type";

    public String fullPath;
    public String mediaType;
}

/*
 * Holds manifest items in a map that the OPF parser keys by each item's id attribute.
 */
package biz.valnonix.epub3reader.epub.dom.opf;

import java.io.Serializable;
import java.util.Map;

public class Manifest implements Serializable {
    public static String XML_TAG = "manifest";
    private static final long serialVersionUID = 5118531041134267005L;

    public Map<String, ManifestItem> items;
}

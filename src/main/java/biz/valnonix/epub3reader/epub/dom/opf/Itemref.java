/*
 * One spine entry, pointing at a manifest item through idref.
 */
package biz.valnonix.epub3reader.epub.dom.opf;

import java.io.Serializable;

public class Itemref implements Serializable {
    public static String XML_TAG = "itemref";
    public static String XML_ATR_IDREF = "idref";
    public static String XML_ATR_LINEAR = "linear";
    public static String LINEAR_YES = "yes";

    private static final long serialVersionUID = -1845246479906161236L;

    public String idref;
    /**
     * True only for a linear attribute of yes in any letter case; a missing attribute gives false.
     */
    public boolean linear;
}

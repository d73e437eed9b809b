/*
 * Holds attribute names for the reference element; the OPF parser reads type and href and copies a
 * cover reference's image href into metadata.
 */
package biz.valnonix.epub3reader.epub.dom.opf;

import java.io.Serializable;
import java.util.List;

public class Reference implements Serializable {
    public static String XML_TAG = "reference";

    public static final String ATTR_TYPE = "type";
    public static final String ATTR_HREF = "href";

    public static final String TYPE_COVER = "cover";

    private static final long serialVersionUID = -3519436553576357836L;

    public String title;
    public String creator;
    public List<Meta> metas;
    public String cover;
}

/*
 * Package metadata gathered by the OPF parser: title, the first creator text as author, all meta
 * elements, the cover meta's content and the image href of a cover reference.
 */
package biz.valnonix.epub3reader.epub.dom.opf;

import java.io.Serializable;
import java.util.List;

public class Metadata implements Serializable {
    public static final String TAG_TITLE = "title";
    public static final String TAG_CREATOR = "creator";
    public static final String TAG_COVER = "cover";
    public static String XML_TAG = "metadata";
    private static final long serialVersionUID = -3519436553576357836L;

    public String title;
    public String author;
    public String coverTag = null;
    public List<Meta> metas;
    public String cover;
}

/*
 * Holds the rootfile entries in document order; the list stays null until one is assigned.
 */
package biz.valnonix.epub3reader.epub.dom.container;

import java.io.Serializable;
import java.util.List;

public class RootFiles implements Serializable {

    private static final long serialVersionUID = 5434023352148463267L;
    
    public static String XML_TAG = "rootfiles";

    public List<RootFile> rootFiles;
}

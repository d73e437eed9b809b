/*
 * Parsed container record: a mime string and the rootfiles element holding the package entries.
 */
package biz.valnonix.epub3reader.epub.dom.container;

import java.io.Serializable;

public class Container implements Serializable {

    private static final long serialVersionUID = 351885213741035171L;

    public static String XML_TAG = "container";

    public String mime;
    public RootFiles rootFilesElement;
}

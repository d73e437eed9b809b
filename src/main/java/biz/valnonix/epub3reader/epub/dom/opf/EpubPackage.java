/*
 * Holds one parsed OPF package: metadata, manifest and spine, which the OPF pull-parser listener
 * fills in.
 */
package biz.valnonix.epub3reader.epub.dom.opf;

import java.io.Serializable;

public class EpubPackage implements Serializable {
    public static String XML_TAG = "package";
    private static final long serialVersionUID = 5452355418158806676L;

    public Metadata metadata;
    public Manifest manifest;
    public Spine spine;
    public String fullPath;
}

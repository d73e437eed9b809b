/*
 * Reads an EPUB package document (OPF) from an entry inside a zip-packed book file and fills an
 * OpfModel with its metadata, manifest items and spine item references. parse opens the entry,
 * drives the XmlParser callbacks (onObj, on, onText, onStart, skip) over the package element, and
 * closes the entry record in a finally block. Once the whole document is read, each spine itemref
 * is linked to its manifest item by idref. Private helpers map attribute and rendition meta
 * strings to OpfModel enums, with a fallback value for null or unrecognised input.
 */
package com.evderio.ebookreader.readers.epub.bookunpacker;

import com.evderio.ebookreader.readers.epub.engine.utils.UtilsZip;
import com.evderio.ebookreader.utils.xml.XmlParser;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class OpfParser extends XmlParser {

    /**
     * Throws if the XML is malformed or the entry cannot be read; the returned model is complete
     * only when no exception escapes.
     */
    public OpfModel parse(File bookFile, String source) throws XmlPullParserException, IOException {
        UtilsZip.ZipRecord rec = UtilsZip.openEntry(bookFile, source);

        final OpfModel opf = new OpfModel();

        try {
        createParser(rec.getStream(), "UTF-8", true);

        // The first lambda stores the dir direction and returns the unique-identifier attribute,
        // which reaches the body lambda as uid for the identifier check.
        onObj("package", () -> {
            opf.pageDirection = parseDirection(attr("dir"));
            return attr("unique-identifier");
        }, uid -> on("metadata", () -> {
            // The handlers are chained with ||, so a true result stops the chain, and skip() is
            // reached only when every named alternative returns false.
            return on("identifier", () -> {
                // The identifier is kept only when its id equals the package's unique-identifier.
                // If the package has no unique-identifier, opf.uniqueIdentifier is never set.
                if (uid == null || !uid.equals(attr("id"))) return;
                onText(v -> opf.uniqueIdentifier = v);

            }) || on("title", () -> {
                return onText(v -> opf.metadata.title = v);

            }) || on("creator", () -> {
                return onText(v -> opf.metadata.author = v);

            }) || on("language", () -> {
                return onText(v -> opf.metadata.language = v);

            }) || onObj("meta", () -> {
                OpfModel.Meta meta;

                // With a property attribute the meta becomes an OpfModel.Meta; otherwise its name
                // and content are kept as an OpfModel.MetaObsolete.
                String property = attr("property");

                if (property != null) {
                    meta = new OpfModel.Meta();
                    meta.property = attr("property");
                    meta.refines = attr("refines");
                    meta.id = attr("id");

                } else {
                    OpfModel.MetaObsolete meta1 = new OpfModel.MetaObsolete();

                    meta1.name = attr("name");
                    meta1.content = attr("content");

                    opf.metadata.obsoleteMetas.add(meta1);

                    // Returning null makes the body lambda do nothing, since the obsolete meta has
                    // already been stored here.
                    meta = null;
                }

                return meta;

            }, meta -> {
                if (meta != null) {
                    onText(v -> meta.value = v);
                    // The text must be read before processMeta, because the rendition values are
                    // parsed from meta.value.
                    processMeta(opf, meta);
                    opf.metadata.metas.add(meta);
                }

            }) || skip();
        }) || on("manifest", () -> {
            return onStart("item", () -> {
                OpfModel.ManifestItem item = new OpfModel.ManifestItem();

                item.id = attr("id");
                item.href = attr("href");
                item.mediaType = attr("media-type");
                item.fallback = attr("fallback");
                item.properties = attr("properties");
                item.mediaOverlay = attr("media-overlay");

                // Items are stored under their id so that spine itemrefs can be resolved after
                // parsing ends.
                opf.manifest.put(item.id, item);
            });

        }) || on("spine", () -> {
            // Spine attributes are read in the first lambda and its itemref children in the
            // second.
            opf.spine.id = attr("id");
            opf.spine.toc = attr("toc");
            opf.spine.pageMap = attr("page-map");
            opf.spine.pageProgressionDirection = parseDirection(attr("page-progression-direction"));

        }, () -> {
            return onStart("itemref", () -> {
                OpfModel.ItemRef item = new OpfModel.ItemRef();

                item.idRef = attr("idref");

                String v = attr("linear");
                // Only the exact value "no" gives false; a missing attribute, "yes" or "No" all
                // give true.
                item.linear = v == null || !v.equals("no");

                item.id = attr("id");
                item.properties = attr("properties");

                opf.spine.itemRefs.add(item);
            });

        }) || skip());

        // destroyParser is skipped when parsing throws, while rec.close in the finally block still
        // runs.
        destroyParser();
        } finally {
            rec.close();
        }

        // Linking happens only after the whole document is read, so it works whichever order the
        // manifest and spine appear in.
        for (OpfModel.ItemRef item : opf.spine.itemRefs) {
            item.item = opf.manifest.get(item.idRef);
        }

        return opf;
    }

    /**
     * Only the three rendition properties change the metadata; a meta with any other property is
     * still added to metas by the caller.
     */
    private void processMeta(OpfModel opf, OpfModel.Meta meta) {
        if (meta.property == null) return;

        switch (meta.property) {
            case "rendition:layout":
                opf.metadata.renditionLayout = parseRenditionLayout(meta.value);
                break;

            case "rendition:orientation":
                opf.metadata.renditionOrientation = parseRenditionOrientation(meta.value);
                break;

            case "rendition:spread":
                opf.metadata.renditionSpread = parseRenditionSpread(meta.value);
                break;
        }
    }


    /**
     * Matching is case-sensitive: "rtl" gives RTL, but "RTL", an empty string or null give
     * DEFAULT.
     */
    private static OpfModel.Direction parseDirection(String v) {
        if (v == null) return OpfModel.Direction.DEFAULT;

        switch (v) {
            case "ltr":
                return OpfModel.Direction.LTR;

            case "rtl":
                return OpfModel.Direction.RTL;

            default:
                return OpfModel.Direction.DEFAULT;
        }
    }


    /**
     * Only the exact string "pre-paginated" gives PREPAGINATED; null or any other value is treated
     * as reflowable.
     */
    private static OpfModel.RenditionLayout parseRenditionLayout(String v) {
        return v != null && "pre-paginated".equals(v)
                ? OpfModel.RenditionLayout.PREPAGINATED : OpfModel.RenditionLayout.REFLOWABLE;
    }


    /**
     * "landscape" and "portrait" map to their constants; null or any other string gives AUTO.
     */
    private static OpfModel.RenditionOrientation parseRenditionOrientation(String v) {
        if (v == null) return OpfModel.RenditionOrientation.AUTO;

        switch (v) {
            case "landscape":
                return OpfModel.RenditionOrientation.LANDSCAPE;

            case "portrait":
                return OpfModel.RenditionOrientation.PORTRAIT;

            default:
                return OpfModel.RenditionOrientation.AUTO;
        }
    }


    /**
     * The four known spread values map directly; null or any other string, such as "auto", gives
     * AUTO.
     */
    private static OpfModel.RenditionSpread parseRenditionSpread(String v) {
        if (v == null) return OpfModel.RenditionSpread.AUTO;

        switch (v) {
            case "none":
                return OpfModel.RenditionSpread.NONE;

            case "landscape":
                return OpfModel.RenditionSpread.LANDSCAPE;

            case "portrait":
                return OpfModel.RenditionSpread.PORTRAIT;

            case "both":
                return OpfModel.RenditionSpread.BOTH;

            default:
                return OpfModel.RenditionSpread.AUTO;
        }
    }
}

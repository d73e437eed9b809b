/*
 * Reads an EPUB package document (OPF) at opfPath inside the archive into an OpfModel. The package
 * element's attributes supply the page direction and the id of the unique-identifier element,
 * which is passed down to the metadata handlers. Its children fill the metadata (identifier,
 * title, creator, language, meta), the manifest keyed by item id, and the spine attributes and
 * itemrefs. After parsing, each itemref is linked to its manifest item.
 */
package com.evderio.ebookreader.readers.epub.bookunpacker.parsers;

import com.evderio.ebookreader.readers.epub.bookunpacker.OpfModel;
import com.evderio.ebookreader.readers.epub.bookunpacker.OpfModel.Direction;
import com.evderio.ebookreader.readers.epub.bookunpacker.OpfModel.ItemRef;
import com.evderio.ebookreader.readers.epub.bookunpacker.OpfModel.ManifestItem;
import com.evderio.ebookreader.readers.epub.bookunpacker.OpfModel.Meta;
import com.evderio.ebookreader.readers.epub.bookunpacker.OpfModel.MetaObsolete;
import com.evderio.ebookreader.readers.epub.bookunpacker.OpfModel.RenditionLayout;
import com.evderio.ebookreader.readers.epub.bookunpacker.OpfModel.RenditionOrientation;
import com.evderio.ebookreader.readers.epub.bookunpacker.OpfModel.RenditionSpread;
import com.evderio.ebookreader.readers.epub.engine.utils.UtilsZip;
import com.evderio.ebookreader.utils.xml.XmlParser;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class OpfParser extends XmlParser {

    /**
     * The returned unique-identifier value is handed by onElementValue to parsePackageChild as
     * uniqueIdentifierId.
     */
    private String parsePackageElement(OpfModel model) throws IOException, XmlPullParserException {
        model.pageDirection = parseDirection(getAttribute("dir"));
        return getAttribute("unique-identifier");
    }

    /**
     * Matching is case-sensitive: only "ltr" and "rtl" map to a direction, while null, "RTL" or
     * "auto" give DEFAULT.
     */
    private static Direction parseDirection(String dir) {
        if (dir != null) {
            if (dir.equals("ltr"))
                return Direction.LTR;
            else if (dir.equals("rtl"))
                return Direction.RTL;
        }
        return Direction.DEFAULT;
    }

    private static void setUniqueIdentifier(OpfModel model, String uniqueIdentifier)
            throws IOException, XmlPullParserException {
        model.uniqueIdentifier = uniqueIdentifier;
    }

    /**
     * Java's || tries each matcher in order and stops at the first that returns true; anything
     * unmatched reaches skipElement, so unknown metadata children are passed over.
     */
    private boolean parseMetadataChild(String uniqueIdentifierId, OpfModel model)
            throws IOException, XmlPullParserException {
        return onElementSimple("identifier",
                () -> checkIdentifier(uniqueIdentifierId, model))
                || onElement("title",
                () -> parseTitle(model))
                || onElement("creator",
                () -> parseCreator(model))
                || onElement("language",
                () -> parseLanguage(model))
                || onElementValueVoid("meta",
                () -> parseMeta(model),
                (meta) -> addMeta(model, meta))
                || skipElement();
    }

    /**
     * Text is read before applyMetaProperty because the rendition parsers work from meta.value;
     * the meta joins the list only after its value and rendition fields are set.
     */
    private void addMeta(OpfModel model, Meta meta) throws IOException, XmlPullParserException {
        // Null means parseMeta met the name/content form and already stored it in obsoleteMetas.
        if (meta != null) {
            onText2((s) -> setMetaContent(meta, s));
            applyMetaProperty(model, meta);
            model.metadata.metas.add(meta);
        }
    }

    private static void setMetaContent(Meta meta, String value) throws IOException, XmlPullParserException {
        meta.value = value;
    }

    /**
     * A meta with a property attribute is returned for addMeta to finish. One without it, e.g.
     * <meta name="cover" content="img"/>, is stored at once as MetaObsolete, and null is returned.
     */
    private Meta parseMeta(OpfModel model) throws IOException, XmlPullParserException {
        if (getAttribute("property") != null) {
            final Meta meta = new Meta();
            meta.property = getAttribute("property");
            meta.refines = getAttribute("refines");
            meta.id = getAttribute("id");
            return meta;
        } else {
            MetaObsolete metaObsolete = new MetaObsolete();
            metaObsolete.name = getAttribute("name");
            metaObsolete.content = getAttribute("content");
            model.metadata.obsoleteMetas.add(metaObsolete);
            return null;
        }
    }

    private void applyMetaProperty(OpfModel model, Meta meta) {
        if (meta.property == null)
            return;
        // Only these three rendition properties change the model; other properties are kept only
        // in the metas list.
        switch (meta.property) {
            case "rendition:layout":
                model.metadata.renditionLayout = parseRenditionLayout(meta.value);
                break;
            case "rendition:orientation":
                model.metadata.renditionOrientation = parseRenditionOrientation(meta.value);
                break;
            case "rendition:spread":
                model.metadata.renditionSpread = parseRenditionSpread(meta.value);
                break;
        }

    }

    /**
     * Only the exact value "pre-paginated" selects PREPAGINATED; a missing or different value
     * gives REFLOWABLE.
     */
    private static RenditionLayout parseRenditionLayout(String value) {
        if (value != null && "pre-paginated".equals(value))
            return RenditionLayout.PREPAGINATED;
        else
            return RenditionLayout.REFLOWABLE;
    }

    /**
     * Unknown or missing values fall back to AUTO, as in parseRenditionSpread.
     */
    private static RenditionOrientation parseRenditionOrientation(String value) {
        if (value != null) {
            if (value.equals("portrait"))
                return RenditionOrientation.PORTRAIT;
            else if (value.equals("landscape"))
                return RenditionOrientation.LANDSCAPE;
        }
        return RenditionOrientation.AUTO;
    }

    private static RenditionSpread parseRenditionSpread(String value) {
        if (value != null) {
            switch (value) {
                case "none":
                    return RenditionSpread.NONE;
                case "landscape":
                    return RenditionSpread.LANDSCAPE;
                case "portrait":
                    return RenditionSpread.PORTRAIT;
                case "both":
                    return RenditionSpread.BOTH;
            }
        }
        return RenditionSpread.AUTO;
    }

    private boolean parseLanguage(OpfModel model)
            throws IOException, XmlPullParserException {
        return onText2((s) -> setLanguage(model, s));
    }

    private static void setLanguage(OpfModel model, String language)
            throws IOException, XmlPullParserException {
        model.metadata.language = language;
    }

    private boolean parseCreator(OpfModel model)
            throws IOException, XmlPullParserException {
        return onText2((s) -> setCreator(model, s));
    }

    private static void setCreator(OpfModel model, String creator)
            throws IOException, XmlPullParserException {
        // Each creator element overwrites author, so with several creators the last one's text is
        // kept; title and language behave the same way.
        model.metadata.author = creator;
    }

    private boolean parseTitle(OpfModel model)
            throws IOException, XmlPullParserException {
        return onText2((s) -> setTitle(model, s));
    }

    private static void setTitle(OpfModel model, String title)
            throws IOException, XmlPullParserException {
        model.metadata.title = title;
    }

    private void checkIdentifier(String id, OpfModel model)
            throws IOException, XmlPullParserException {
        // Only the identifier whose id equals the package's unique-identifier value is recorded:
        // unique-identifier="bookid" selects <identifier id="bookid">. Other identifiers, and a
        // null id, are ignored.
        if (id != null && id.equals(getAttribute("id")))
            onText2((s) -> setUniqueIdentifier(model, s));
    }

    private void parseManifestItem(OpfModel model) throws IOException, XmlPullParserException {
        final ManifestItem item = new ManifestItem();
        item.id = getAttribute("id");
        item.href = getAttribute("href");
        item.mediaType = getAttribute("media-type");
        item.fallback = getAttribute("fallback");
        item.properties = getAttribute("properties");
        item.mediaOverlay = getAttribute("media-overlay");
        // Items are stored under their id attribute, and the spine's idref values are resolved
        // against these keys after parsing.
        model.manifest.put(item.id, item);
    }

    private boolean parseManifest(OpfModel model) throws IOException, XmlPullParserException {
        return onElementWithoutChildren("item",
                () -> parseManifestItem(model));
    }

    /**
     * Reads the spine element's own attributes; onElementWithEnd is given parseSpineItemRefs for
     * its children.
     */
    private void parseSpine(OpfModel model) throws IOException, XmlPullParserException {
        model.spine.id = getAttribute("id");
        model.spine.toc = getAttribute("toc");
        model.spine.pageMap = getAttribute("page-map");
        // Uses the same ltr/rtl/DEFAULT mapping as the package dir attribute.
        model.spine.pageProgressionDirection = parseDirection(getAttribute("page-progression-direction"));
    }

    private void parseSpineItemRef(OpfModel model) throws IOException, XmlPullParserException {
        ItemRef itemRef = new ItemRef();
        itemRef.idRef = getAttribute("idref");
        String linear = getAttribute("linear");
        // An itemref is linear unless linear is exactly "no"; a missing value, "yes" or any other
        // text gives true.
        itemRef.linear = linear == null || !linear.equals("no");
        itemRef.id = getAttribute("id");
        itemRef.properties = getAttribute("properties");
        model.spine.itemRefs.add(itemRef);
    }

    private boolean parseSpineItemRefs(OpfModel model) throws IOException, XmlPullParserException {
        return onElementWithoutChildren("itemref",
                () -> parseSpineItemRef(model));
    }

    private boolean parsePackageChild(OpfModel model, String uniqueIdentifierId)
            throws IOException, XmlPullParserException {
        // Matchers are tried in order, and elements other than metadata, manifest and spine are
        // skipped.
        return onElement("metadata",
                () -> parseMetadataChild(uniqueIdentifierId, model))
                || onElement("manifest",
                () -> parseManifest(model))
                || onElementWithEnd("spine",
                () -> parseSpine(model),
                () -> parseSpineItemRefs(model))
                || skipElement();
    }

    public OpfModel parseOpf(File epubFile, String opfPath) throws XmlPullParserException, IOException {
        UtilsZip.ZipRecord record = UtilsZip.getEntryOrThrow(epubFile, opfPath);
        OpfModel model = new OpfModel();
        try {
            parse3(record.getInputStream(), "UTF-8", true);
            onElementValue("package",
                    () -> parsePackageElement(model),
                    (String uniqueIdentifierId) -> parsePackageChild(model, uniqueIdentifierId));
        } finally {
            // Runs in finally, so the parser and zip record are freed even when parsing throws.
            release();
            record.close2();
        }

        // Linking waits until the whole document is read, so the order of spine and manifest in
        // the file does not matter; each itemref gets the manifest entry stored under its idref.
        for (ItemRef itemRef : model.spine.itemRefs) {
            itemRef.item = model.manifest.get(itemRef.idRef);
        }
        return model;
    }

}

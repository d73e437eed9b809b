/*
 * A serializable in-memory form of a package document. It holds a unique identifier, the metadata,
 * a manifest map from string keys to items, a spine of item references, a page direction, and the
 * cover and NCX paths. Every nested class is Serializable, and the enums are serializable by
 * default, so the whole model can be written out in one piece.
 */
package com.evderio.ebookreader.readers.epub.bookunpacker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpfModel implements Serializable {
    public String uniqueIdentifier = null;

    public enum Direction {
        DEFAULT,
        LTR,
        RTL
    }
    /**
     * Starts as DEFAULT. It is a separate field from the spine's own pageProgressionDirection.
     */
    public Direction pageDirection = Direction.DEFAULT;

    public static class Metadata implements Serializable {
        public String identifier = "";
        public String title = "";
        public String author = "";
        public String language = "";
        public List<Meta> metas = new ArrayList<Meta>();
        public List<MetaObsolete> obsoleteMetas = new ArrayList<MetaObsolete>();
        /**
         * Unlike metas and obsoleteMetas, links and the three rendition fields start as null
         * rather than empty, so readers of this model must null-check them.
         */
        public List<Link> links = null;
        public RenditionLayout renditionLayout = null;
        public RenditionOrientation renditionOrientation = null;
        public RenditionSpread renditionSpread = null;
    }
    public Metadata metadata = new Metadata();

    public static class Meta implements Serializable {
        public String property;
        public String value;
        public String id = null;
        public String refines = null;
    }
    public static class MetaObsolete implements Serializable {
        public String name;
        public String content;
    }
    public static class Link implements Serializable {
        public String rel = null;
        public String href = null;
        public String mediaType = null;
    }

    public enum RenditionLayout {
        REFLOWABLE,
        PREPAGINATED
    }
    public enum RenditionOrientation {
        AUTO,
        PORTRAIT,
        LANDSCAPE
    }
    public enum RenditionSpread {
        AUTO,
        NONE,
        BOTH,
        PORTRAIT,
        LANDSCAPE
    }

    /**
     * A HashMap, so iterating over the manifest gives no defined order.
     */
    public Map<String, ManifestItem> manifest = new HashMap<String, ManifestItem>();

    public static class ManifestItem implements Serializable {
        public String id;
        public String href;
        public String mediaType;
        public String properties = null;
        public String mediaOverlay = null;
        public String fallback = null;
    }

    public static class Spine implements Serializable {
        public String id = null;
        public String toc = null;
        public String pageMap = null;
        public Direction pageProgressionDirection = Direction.DEFAULT;

        public List<ItemRef> itemRefs = new ArrayList<ItemRef>();
    }

    public Spine spine = new Spine();

    public static class ItemRef implements Serializable {
        public String idRef;
        /**
         * Carries the manifest item object itself next to the idRef string, and is null until
         * someone fills it.
         */
        public ManifestItem item;
        /**
         * A spine entry counts as linear unless it is set to false.
         */
        public boolean linear = true;
        public String properties = null;
        public String id = null;
    }

    /**
     * EpubPlugin.readMetadata opens this path directly with FileInputStream, so it must be a
     * readable file path, and it skips the path when it ends with "svg".
     */
    public String coverPath = null;
    public String ncxPath = null;
}

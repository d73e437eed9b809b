/*
 * Describes a clickable region on a PDF page: its rectangle, a link type, and a type-specific
 * payload. Hit tests and conversion to an Android RectF read the rectangle. The GotoFlags helpers
 * decode a bit mask that tells which parts of a go-to target are set.
 */
package com.evderio.ebookreader.readers.pdf.models;

import android.graphics.RectF;

public class PdfLink {
    public enum Type {
        NONE,
        GOTO,
        URI,
        LAUNCH,
        NAMED,
        GOTOR,
    }

    public static class GotoFlags {
        public static final int LEFT_IS_VALID = (1 << 0);
        public static final int TOP_IS_VALID = (1 << 1);
        public static final int RIGHT_IS_VALID = (1 << 2);
        public static final int BOTTOM_IS_VALID = (1 << 3);
        public static final int FIT_HORIZONTALLY = (1 << 4);
        public static final int FIT_VERTICALLY = (1 << 5);
        public static final int RIGHT_IS_ZOOM = (1 << 6);

        /**
         * True when either the left or the top bit is set, not only when both are; for example,
         * flags 0b01 returns true.
         */
        public static boolean isLeftTopValid(int flags) {
            return (flags & (LEFT_IS_VALID | TOP_IS_VALID)) != 0;
        }

        /**
         * As above, either the right or the bottom bit alone makes this true.
         */
        public static boolean isRightBottomValid(int flags) {
            return (flags & (RIGHT_IS_VALID | BOTTOM_IS_VALID)) != 0;
        }

        public static boolean shouldFitHorizontally(int flags) {
            return (flags & FIT_HORIZONTALLY) != 0;
        }

        public static boolean shouldFitVertically(int flags) {
            return (flags & FIT_VERTICALLY) != 0;
        }

        public static boolean hasZoom(int flags) {
            return (flags & RIGHT_IS_ZOOM) != 0;
        }
    }

    public PdfRect rect;
    public Type type;
    public Data data;

    public PdfLink(Type type, Data data, PdfRect rect) {
        this.type = type;
        this.data = data;
        this.rect = rect;
    }

    /**
     * Both edges are inclusive and leftTop is taken to be the smaller corner; with the rect
     * (10,20)-(30,40), the point (30,40) counts as inside. A null rect throws here.
     */
    public boolean contains(float x, float y) {
        return x >= rect.leftTop.x && y >= rect.leftTop.y
                && x <= rect.rightBottom.x && y <= rect.rightBottom.y;
    }

    public RectF getRect() {
        return new RectF(rect.leftTop.x, rect.leftTop.y,
                rect.rightBottom.x, rect.rightBottom.y);
    }

    /**
     * Empty base type for the payload; callers check the concrete subclass, such as DataUri or
     * DataGoto.
     */
    public static class Data {

    }

    public static class DataUri extends Data {
        public String uri;
        public int isMap;

        public DataUri(String uri) {
            this.uri = uri;
        }
    }

    public static class DataGoto extends Data {
        public PdfRect rect;
        public int page;
        public int flags;
        public int newWindow;
        public String fileSpec;

        /**
         * Only page and rect are set here; flags, newWindow and fileSpec keep their defaults until
         * assigned.
         */
        public DataGoto(int page, PdfRect rect) {
            this.page = page;
            this.rect = rect;
        }
    }
}

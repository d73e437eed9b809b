/*
 * Stand-in for FBReader's org.geometerplus.zlibrary.text.model.ZLTextWritablePlainModel: the text
 * model with the records that place each word of a paragraph in the EPUB spine.
 */
package org.geometerplus.zlibrary.text.model;

import java.util.ArrayList;
import java.util.List;

public class ZLTextWritablePlainModel extends ZLTextModel {

    public static class ZLParagraphTranslator {
        public final List<ZLWordTranslator> wordTranslators = new ArrayList<>();
    }

    /**
     * A word: its spine item, its text node there, its first character in the node and in the
     * spine item, and its text.
     */
    public static class ZLWordTranslator {
        public int spineIndex;
        public int nodeIndex;
        public int charIndex;
        public int offsetInSpin;
        public String text;
    }
}

/*
 * Stand-in for FBReader's org.geometerplus.zlibrary.text.model.ZLTextModel: a book's text as
 * paragraphs of words, each word knowing where it stands in the EPUB spine.
 */
package org.geometerplus.zlibrary.text.model;

import java.util.ArrayList;
import java.util.List;

public class ZLTextModel {
    final List<ZLTextWritablePlainModel.ZLParagraphTranslator> myParagraphs = new ArrayList<>();
    final List<Integer> mySpineSizes = new ArrayList<>();

    public List<ZLTextWritablePlainModel.ZLParagraphTranslator> getMyParagraphs() {
        return myParagraphs;
    }

    /**
     * The number of characters of the spine item.
     */
    public int getSpineSize(int spineIndex) {
        return mySpineSizes.get(spineIndex);
    }
}

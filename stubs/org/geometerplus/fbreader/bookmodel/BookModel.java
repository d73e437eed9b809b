/*
 * Stand-in for FBReader's org.geometerplus.fbreader.bookmodel.BookModel. FBReader's text engine,
 * which lays a book out as paragraphs and words, is not rebuilt: the model of every book is empty,
 * so positions taken from it convert to nothing.
 */
package org.geometerplus.fbreader.bookmodel;

import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.text.model.ZLTextModel;
import org.geometerplus.zlibrary.text.model.ZLTextWritablePlainModel;

public class BookModel {
    private final ZLTextModel myTextModel = new ZLTextWritablePlainModel();

    private BookModel() {
    }

    public static BookModel createModel(Book book) {
        return new BookModel();
    }

    public ZLTextModel getTextBookModel() {
        return myTextModel;
    }
}

/*
 * Stand-in for the app's patched copy of FBReader's org.geometerplus.fbreader.library.Bookmark
 * (FBReader is not served): a mark at a text position of a book, with its texts, dates, type and
 * the annotation-server (AR) sync fields of com.cyneren's IAnnotation, kept in the BooksDatabase.
 */
package org.geometerplus.fbreader.library;

import com.cyneren.ebooks.ebookreader.library.IAnnotation;
import com.evderio.ebookreader.constants.BookType;

import org.geometerplus.zlibrary.text.view.ZLTextFixedPosition;
import org.geometerplus.zlibrary.text.view.ZLTextPosition;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;

import java.util.Comparator;
import java.util.Date;

public class Bookmark extends ZLTextFixedPosition implements IAnnotation {

    /**
     * Newest first.
     */
    public static class ByTimeComparator implements Comparator<IAnnotation> {
        @Override
        public int compare(IAnnotation first, IAnnotation second) {
            return second.getTime().compareTo(first.getTime());
        }
    }

    private long myId;
    private final long myBookId;
    private BookType myBookType;
    private final String myBookTitle;
    private String myText;
    private final Date myCreationDate;
    private Date myModificationDate;
    private Date myAccessDate;
    private final int myAccessCount;
    public final String ModelId;
    public final boolean IsVisible;
    protected char mMarkType;
    protected long mArId;
    protected int mArRevisionVersion;
    protected ARUpdateState mArUpdateState;
    protected boolean myIsChanged;

    public Bookmark(long id, long bookId, BookType bookType, String bookTitle, String text, Date creationDate,
            Date modificationDate, Date accessDate, int accessCount, String modelId, int paragraphIndex,
            int elementIndex, int charIndex, boolean isVisible) {
        super(paragraphIndex, elementIndex, charIndex);
        myId = id;
        myBookId = bookId;
        myBookType = bookType;
        myBookTitle = bookTitle;
        myText = text;
        myCreationDate = creationDate;
        myModificationDate = modificationDate;
        myAccessDate = accessDate;
        myAccessCount = accessCount;
        ModelId = modelId;
        IsVisible = isVisible;
    }

    /**
     * A new mark, not stored yet. A book read from its file is in no database, so the book id is
     * unknown (-1).
     */
    public Bookmark(Book book, BookType bookType, String modelId, ZLTextPosition position, String text,
            boolean isVisible) {
        this(NO_ID, NO_ID, bookType, book.getTitle(), text, new Date(), null, null, 1, modelId,
                position.getParagraphIndex(), position.getElementIndex(), position.getCharIndex(), isVisible);
        myIsChanged = true;
    }

    /**
     * The text from the cursor on. FBReader's text model is not rebuilt here (see BookModel), so
     * there is none to take.
     */
    public static String createBookmarkText(ZLTextWordCursor cursor, int maxLength) {
        return "";
    }

    @Override
    public long getId() {
        return myId;
    }

    @Override
    public long getBookId() {
        return myBookId;
    }

    public BookType getBookType() {
        return myBookType;
    }

    public void setBookType(BookType bookType) {
        myBookType = bookType;
        myIsChanged = true;
    }

    public String getBookTitle() {
        return myBookTitle;
    }

    @Override
    public String getText() {
        return myText;
    }

    @Override
    public void setText(String text) {
        myText = text;
        myModificationDate = new Date();
        myIsChanged = true;
    }

    public int getAccessCount() {
        return myAccessCount;
    }

    /**
     * CREATION, MODIFICATION, ACCESS, or LATEST: the latest of the three that are set.
     */
    @Override
    public Date getTime(int timeKey) {
        switch (timeKey) {
            case CREATION:
                return myCreationDate;
            case MODIFICATION:
                return myModificationDate;
            case ACCESS:
                return myAccessDate;
            default:
                Date latest = myCreationDate;
                if (myModificationDate != null && (latest == null || myModificationDate.after(latest))) {
                    latest = myModificationDate;
                }
                if (myAccessDate != null && (latest == null || myAccessDate.after(latest))) {
                    latest = myAccessDate;
                }
                return latest;
        }
    }

    @Override
    public Date getTime() {
        return getTime(LATEST);
    }

    @Override
    public char getMarkType() {
        return mMarkType;
    }

    /**
     * A mark is active until it is deleted.
     */
    @Override
    public boolean isActive() {
        return mArUpdateState != ARUpdateState.DELETED;
    }

    @Override
    public long getArId() {
        return mArId;
    }

    @Override
    public void setArId(long arId) {
        mArId = arId;
        myIsChanged = true;
    }

    @Override
    public int getArRevisionVersion() {
        return mArRevisionVersion;
    }

    @Override
    public void setArRevisionVersion(int arRevisionVersion) {
        mArRevisionVersion = arRevisionVersion;
        myIsChanged = true;
    }

    @Override
    public ARUpdateState getArUpdateState() {
        return mArUpdateState;
    }

    @Override
    public void setArUpdateState(ARUpdateState arUpdateState) {
        mArUpdateState = arUpdateState;
        myIsChanged = true;
    }

    /**
     * The next save writes the mark even if nothing was set since the last one.
     */
    public void makeDirty() {
        myIsChanged = true;
    }

    /**
     * Writes the mark when it changed; a new mark gets its id from the database.
     */
    public void save() {
        if (myIsChanged) {
            myId = BooksDatabase.getInstance().saveBookmark(this);
            myIsChanged = false;
        }
    }

    /**
     * Removes the mark from the database for good.
     */
    public void purge() {
        if (myId != NO_ID) {
            BooksDatabase.getInstance().deleteBookmark(this);
            myId = NO_ID;
        }
    }

    /**
     * The same place (book, text model and start) is the same mark.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Bookmark)) {
            return false;
        }
        Bookmark other = (Bookmark) obj;
        return myBookId == other.myBookId && ParagraphIndex == other.ParagraphIndex
                && ElementIndex == other.ElementIndex && CharIndex == other.CharIndex
                && (ModelId == null ? other.ModelId == null : ModelId.equals(other.ModelId));
    }

    @Override
    public int hashCode() {
        return (int) myBookId * 31 * 31 * 31 + ParagraphIndex * 31 * 31 + ElementIndex * 31 + CharIndex;
    }
}

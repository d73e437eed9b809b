package com.evderio.ebookreader.library;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import biz.valnonix.epub3reader.highlights.Highlight;
import biz.valnonix.epub3reader.utils.ELog;

import com.evderio.ebookreader.EBookReaderApplication;
import com.evderio.ebookreader.contentprovider.UsersContract;
import com.jalvator.ebooks.ebookreader.model.EpubAnnotation;
import com.belnevo.ebookreader.bookmark.EpubBookmark;
import com.belnevo.ebookreader.bookmark.EpubHighlight;
import com.belnevo.ebookreader.bookmark.EpubNote;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds notes ('N'), bookmarks ('B') and highlights ('H') for all users in one table. Rows are
 * told apart by record_type and scoped by login plus ebook_id. A row whose ar_update_state_id is 2
 * counts as deleted: the query methods skip it. Only purgeMark and deleteBookmarks remove rows
 * physically.
 */
public class Epub3SqlHelper
{
    public static final String EPUB3_BOOKMARK_TABLE = "epub3_book_notes_bookmarks";
    private static final int NOT_DEFINED = -1;
    private static final String INTEGER = " INTEGER ";
    private static final String PRIMARY_KEY_AUTOINCREMENT = " PRIMARY KEY AUTOINCREMENT ";
    private static final String NOT_NULL = " NOT NULL ";
    private static final String DEFAULT = " DEFAULT ";
    private static final String TEXT = " TEXT ";

    /**
     * Each constant's name() is used as the column name in every statement here. Renaming a
     * constant renames the column in the SQL, which then no longer matches tables that already
     * exist.
     */
    public enum Epub3Bookmarks
    {
        record_id,
        ebook_id,
        login,
        book_progress,
        note_text,
        time,
        record_type,
        spin_number,
        start_node_number,
        start_char_index,
        end_node_number,
        end_char_index,
        ar_id,
        ar_update_state_id,
        ar_revision_version,        
    }


    /**
     * Creates the script that creates the table for notes, bookmarks and highlights.
     * @return script for creation table
     */
    public static String createBookmarkTableScript()
    {
        // The fragments join with their padding spaces, so ar_id becomes "ar_id INTEGER DEFAULT
        // -1". The last column has no trailing comma before ")". A default only applies to a
        // column the insert leaves out. addCommon always sets the position columns, so notes and
        // bookmarks hold -1 there, not 1. ar_id and ar_update_state_id are never set on insert, so
        // new rows start at -1 and 0.
        return
            "CREATE TABLE " + EPUB3_BOOKMARK_TABLE + " ( " +
                Epub3Bookmarks.record_id.name() + INTEGER + PRIMARY_KEY_AUTOINCREMENT + "," +
                Epub3Bookmarks.ebook_id.name() + INTEGER + NOT_NULL + "REFERENCES ebooks_general(ebook_id)," +
                Epub3Bookmarks.login.name() + TEXT + NOT_NULL + "REFERENCES users ( login )," +
                Epub3Bookmarks.book_progress.name()  + INTEGER + DEFAULT + 1 + "," +
                Epub3Bookmarks.note_text.name()  + TEXT + NOT_NULL + "," +

                Epub3Bookmarks.time.name() + INTEGER + "," + // long type in component
                Epub3Bookmarks.record_type.name() + TEXT + "(1)" + DEFAULT + "N" + "," +
                Epub3Bookmarks.spin_number.name() + INTEGER + DEFAULT + 1 + "," +
                Epub3Bookmarks.start_node_number.name() + INTEGER + DEFAULT + 1 + "," +
                Epub3Bookmarks.start_char_index.name() + INTEGER + DEFAULT + 1 + "," +
                Epub3Bookmarks.end_node_number.name() + INTEGER + DEFAULT + 1 + "," +
                Epub3Bookmarks.end_char_index.name() + INTEGER + DEFAULT + 1 + "," +
                // AR update request fields
                Epub3Bookmarks.ar_id.name() + INTEGER + DEFAULT + NOT_DEFINED + "," +
                Epub3Bookmarks.ar_update_state_id.name() + INTEGER + DEFAULT + String.valueOf(0) + "," +
                Epub3Bookmarks.ar_revision_version.name() + INTEGER + DEFAULT + 0 +
            ");";
    }


    /**
     * Does not remove the row. It sets ar_update_state_id to 2, which the query methods filter
     * out. Returns the number of rows changed, which is 0 when no row has this record_id.
     */
    public static int deleteMark(SQLiteDatabase db, String recordId)
    {
        ContentValues values = new ContentValues();
        values.put(Epub3Bookmarks.ar_update_state_id.name(), 2);

        return db.update(EPUB3_BOOKMARK_TABLE, values,
                Epub3Bookmarks.record_id.name() + "=? ",
                new String[] {recordId}
        );
    }


    /**
     * Removes the row whatever its ar state is, and returns the number of rows deleted.
     */
    public static int purgeMark(SQLiteDatabase db, String recordId)
    {
        return db.delete(EPUB3_BOOKMARK_TABLE,
                Epub3Bookmarks.record_id.name() + "=? ",
                new String[] {recordId} );
    }


    // notes

    /**
     * Adds note to database, if it not exists here.
     * @param db database
     * @param bookId book id in database
     * @param spineIndex spine item index
     * @param progress progress within the spine item
     * @param noteText note comment
     * @param noteTime note creation time
     * @return note id in database if the note added or -1 if has been not
     */
    public static long addNote(SQLiteDatabase db, String bookId, int spineIndex, int progress, String noteText, long noteTime)
    {
        // A note has no node or char range. -1 goes into those four columns, and the duplicate
        // check in addCommon compares against that same -1.
        return addCommon(db, bookId, progress, noteText, noteTime, 'N',
                spineIndex,  NOT_DEFINED, NOT_DEFINED, NOT_DEFINED, NOT_DEFINED);
    }


    /**
     * Updates one note in data base
     * @param db database
     * @param noteId note id in database
     * @param newText new note comment
     * @param newTime new note creation time
     * @return 1 if note has been updated and a 0 otherwise
     */
    public static int updateNote(SQLiteDatabase db, long  noteId, String newText, long  newTime)
    {
        // updateCommon also sets ar_update_state_id to 1.
        return updateCommon(db, noteId, newText, newTime);
    }


    /**
     * Finds book notes.
     * @param db database
     * @param bookId book id from database
     * @return cursor over the matching records in the database
     */
    public static Cursor queryNotes(SQLiteDatabase db, String bookId)
    {
        return queryCommon(db, bookId, 'N');
    }


    /**
     * Finds book notes in a specified range.
     */
    public static Cursor queryNotes(SQLiteDatabase db, String bookId, int spineIndex, int start, int end)
    {
        return
            queryCommon(db, bookId, spineIndex, start, end, 'N');
    }


    /**
     * Creates note from the record the cursor points to.
     */
    public static EpubNote createNoteFromCursor(Cursor cur)
    {
        // The cursor must be positioned on a row. getColumnIndex returns -1 for a column the
        // cursor lacks, so the cursor must select every column read below, as queryNotes does.
        int id = cur.getInt(cur.getColumnIndex(Epub3Bookmarks.record_id.name()));
        long bookId = cur.getInt(cur.getColumnIndex(Epub3Bookmarks.ebook_id.name()));
        int spineProgress = cur.getInt(cur.getColumnIndex(Epub3Bookmarks.book_progress.name()));
        int spineIndex = cur.getInt(cur.getColumnIndex(Epub3Bookmarks.spin_number.name()));        
        String text = cur.getString(cur.getColumnIndex(Epub3Bookmarks.note_text.name()));
        // The stored long is passed unchanged to java.sql.Date, which reads it as milliseconds
        // since the epoch.
        Date date = new Date(cur.getLong(cur.getColumnIndex(Epub3Bookmarks.time.name())));
        return new EpubNote(id, bookId, spineIndex, spineProgress, text, date);
    }


    /**
     * Creates note list from all records of the cursor.
     */
    public static List<EpubAnnotation> createNotesListFromCursor(Cursor cur)
    {
        ArrayList<EpubAnnotation> templist = new ArrayList<EpubAnnotation>();
        // On an empty cursor moveToFirst is false and the list comes back empty. The cursor is
        // left open; the caller still owns it and must close it.
        if( cur.moveToFirst() )
        {
            EpubAnnotation record;
            do{
                record =
                    createNoteFromCursor(cur);
                templist.add(record);
            }while(cur.moveToNext());
        }
        return templist;
    }

    // bookmarks

    /**
     * Adds bookmark to database, if it not exists here.
     * @param db database
     * @param bookId book id in database
     * @param spineIndex spine item index
     * @param progress progress within the spine item
     * @param bookmarkText bookmark comment
     * @param bookmarkTime bookmark creation time
     * @return bookmark id in database if the bookmark added or -1 if has been not
     */
    public static long addBookmark(
            SQLiteDatabase db, String bookId, int spineIndex, int progress, String bookmarkText, long bookmarkTime)
    {
        // Logs the spine index and progress before delegating.
        ELog.v(10026, "addBookmark: [%d,%d]", new Object[]{spineIndex, progress});
        return
            addCommon(db, bookId, progress, bookmarkText, bookmarkTime, 'B',
                spineIndex, NOT_DEFINED, NOT_DEFINED, NOT_DEFINED, NOT_DEFINED);
    }


    /**
     * Updates one bookmark in database
     * @param db database
     * @param bookmarkId bookmark id
     * @param newText new bookmark comment
     * @param newTime new bookmark creation time
     * @return 1 if bookmark has been updated and a 0 otherwise
     */
    public static int updateBookmark(SQLiteDatabase db, long bookmarkId, String newText, long newTime)
    {
        return updateCommon(db, bookmarkId, newText, newTime);
    }


    /**
     * Finds book bookmarks.
     * @param db database
     * @param bookId book id from database
     * @return cursor over the matching records in the database
     */
    public static Cursor queryBookmarks(SQLiteDatabase db, String bookId)
    {
        return queryCommon(db, bookId, 'B');
    }


    /**
     * Finds book bookmarks in a specified range.
     */
    public static Cursor queryBookmarks(SQLiteDatabase db, String bookId, int spineIndex, int startProgress, int endProgress)
    {
        return
            queryCommon(db, bookId, spineIndex, startProgress, endProgress, 'B');
    }


    /**
     * Removes the bookmarks of one spine item whose progress lies in [startProgress, endProgress],
     * both ends inclusive, so 10..20 matches 10 and 20. A row with an ar_id is first only marked
     * with state 2. Rows without an ar_id, or already in state 2, are removed outright.
     */
    public static void deleteBookmarks(SQLiteDatabase db, String bookId, int spineIndex, int startProgress, int endProgress)
    {
        final String[] columns = {
            Epub3Bookmarks.record_id.name(),
            Epub3Bookmarks.ar_id.name(),
            Epub3Bookmarks.ar_update_state_id.name()
        };
        final String selection =
            Epub3Bookmarks.login.name() + "=? AND " +
                Epub3Bookmarks.ebook_id.name() + "=? AND " +
                Epub3Bookmarks.spin_number.name() + "=? AND " +
                Epub3Bookmarks.book_progress.name() + ">=? AND " +
                Epub3Bookmarks.book_progress.name() + "<=? AND " +
                Epub3Bookmarks.record_type.name() + "=? ";

        final String[] selectionArgs = {
            getLogin(bookId),
            bookId,
            String.valueOf(spineIndex),
            String.valueOf(startProgress),
            String.valueOf(endProgress),
            String.valueOf('B')
        };
        final Cursor cursor = db.query(EPUB3_BOOKMARK_TABLE, columns, selection, selectionArgs, null, null, null);

        int colRecordId = cursor.getColumnIndex(Epub3Bookmarks.record_id.name());
        int colArId = cursor.getColumnIndex(Epub3Bookmarks.ar_id.name());
        int colArState = cursor.getColumnIndex(Epub3Bookmarks.ar_update_state_id.name());

        while(cursor.moveToNext())
        {
            final long recordId = cursor.getLong(colRecordId);
            final long arId = cursor.getLong(colArId);
            final int arState = cursor.getInt(colArState);

            final String whereClause = Epub3Bookmarks.record_id.name() + "=? ";
            final String[] whereArgs = new String[]{String.valueOf(recordId)};

            // NOT_DEFINED (-1) is the column default, so it means no ar_id was ever stored for the
            // row.
            if( (arId != NOT_DEFINED) && (arState != 2) )
            {
                // record has an AR id: mark it as deleted instead of removing it
                ContentValues values = new ContentValues();
                // The text "2" is stored as integer 2 because the column has INTEGER affinity, so
                // the "<>?" filters bound to "2" match it.
                values.put(Epub3Bookmarks.ar_update_state_id.name(), String.valueOf( 2 ) );
                db.update(EPUB3_BOOKMARK_TABLE, values, whereClause, whereArgs);
            }
            else
            {
                // can delete
                db.delete(EPUB3_BOOKMARK_TABLE, whereClause, whereArgs);
            }
        }
        cursor.close();
    }


    /**
     * Creates bookmark from the record the cursor points to.
     * @param cur cur that point to this bookmark
     */
    public static EpubBookmark createBookmarkFromCursor(Cursor cur)
    {
        int id = cur.getInt(cur.getColumnIndex(Epub3Bookmarks.record_id.name()));
        long bookId = cur.getInt(cur.getColumnIndex(Epub3Bookmarks.ebook_id.name()));

        int bookProgress = cur.getInt(cur.getColumnIndex(Epub3Bookmarks.book_progress.name()));
        int spineIndex = cur.getInt(cur.getColumnIndex(Epub3Bookmarks.spin_number.name()));

        String text = cur.getString(cur.getColumnIndex(Epub3Bookmarks.note_text.name()));
        Date date = new Date(cur.getLong(cur.getColumnIndex(Epub3Bookmarks.time.name())));

        return new EpubBookmark(id, bookId, spineIndex, bookProgress, text, date);
    }


    /**
     * Creates bookmark list from all records of the cursor.
     */
    public static List<EpubAnnotation> createBookmarksListFromCursor(Cursor cur)
    {
        ArrayList<EpubAnnotation> templist = new ArrayList<EpubAnnotation>();
        if( cur.moveToFirst() )
        {
            EpubAnnotation record;
            do{
                record =
                    createBookmarkFromCursor(cur);
                templist.add(record);
            }while(cur.moveToNext());
        }
        return templist;
    }



    // higlights


    /**
     * Adds highlight to database, if it not exists here.
     * @param db database
     * @param bookId book id in database
     * @param progress progress within the spine item
     * @param hlText highlight comment
     * @param hlTime highlight creation time
     * @return highlight id in database if the highlight added or -1 if has been not
     */
    public static long addHighlight(
        SQLiteDatabase db, String bookId, int progress, String hlText, long hlTime, int spineIndex, int startNodeNumber, int startCharIndex, int endNodeNumber, int endCharIndex)
    {

        // The spine index is logged twice, once for the start point and once for the end point.
        ELog.v(10026, "addHighlight: [%d,%d,%d] [%d,%d,%d] (%d)", new Object[]{
            spineIndex, startNodeNumber, startCharIndex, spineIndex, endNodeNumber, endCharIndex, progress
        });

        ELog.v(2501, "addHighlight spine {%d, %d}", new Object[]{ spineIndex, progress});
        // A null text returns -1 without touching the database. This is the same value addCommon
        // returns for a duplicate, so callers cannot tell the two cases apart.
        if( hlText == null )
        {
            return -1;
        }
        else
        {
            // Caps the stored text at 300 chars, so a 450-char selection keeps its first 300. The
            // duplicate check in addCommon compares this cut text.
            final String hlText2 = (hlText.length() <= 300) ? hlText : hlText.substring(0, 300);
            return
                addCommon(db, bookId, progress, hlText2, hlTime, 'H',
                    spineIndex, startNodeNumber, startCharIndex, endNodeNumber, endCharIndex);
        }
    }


    /**
     * Rewrites the text, time and full position of one highlight. Unlike updateCommon, it leaves
     * ar_update_state_id as it was. Returns -1 for null text, otherwise the number of rows
     * updated.
     */
    public static int updateHighlight(SQLiteDatabase db, long highlightId, int bookProgress, String hlText, long hlTime, int spineIndex, int startNodeNumber, int startCharIndex, int endNodeNumber, int endCharIndex)
    {

        ELog.v(10026, "updateHighlight: [%d,%d,%d] [%d,%d,%d] (%d)", new Object[]{
            spineIndex, startNodeNumber, startCharIndex, spineIndex, endNodeNumber, endCharIndex, bookProgress
        });

        if( hlText == null )
        {
            return -1;
        }
        else
        {
            // Same 300-char cap as addHighlight, so both paths store the same text for the same
            // selection.
            final String hlText2 = (hlText.length() <= 300) ? hlText : hlText.substring(0, 300);

            ContentValues values = new ContentValues();
            values.put(Epub3Bookmarks.book_progress.name(), bookProgress);
            values.put(Epub3Bookmarks.note_text.name(), hlText2);
            values.put(Epub3Bookmarks.time.name(), hlTime);

            values.put(Epub3Bookmarks.spin_number.name(), spineIndex);
            values.put(Epub3Bookmarks.start_node_number.name(), startNodeNumber);
            values.put(Epub3Bookmarks.start_char_index.name(), startCharIndex);
            values.put(Epub3Bookmarks.end_node_number.name(), endNodeNumber);
            values.put(Epub3Bookmarks.end_char_index.name(), endCharIndex);

            return db.update(EPUB3_BOOKMARK_TABLE, values,
                    Epub3Bookmarks.record_id.name() + "=? ",
                    new String[]{String.valueOf(highlightId)}
            );
        }
    }


    /**
     * Finds book highlights.
     * @param db database
     * @param bookId book id from database
     * @return cursor over the matching records in the database
     */
    public static Cursor queryHighlights(SQLiteDatabase db, String bookId)
    {
        // Unlike queryCommon, this selects the node and char columns that
        // createHighlightFromCursor reads.
        final String login = getLogin(bookId);
        final String[] columns = new String[]{
            Epub3Bookmarks.ebook_id.name(),
            Epub3Bookmarks.book_progress.name(),
            Epub3Bookmarks.note_text.name(),
            Epub3Bookmarks.time.name(),
            Epub3Bookmarks.record_id.name(),
            Epub3Bookmarks.spin_number.name(),
            Epub3Bookmarks.start_node_number.name(),
            Epub3Bookmarks.start_char_index.name(),
            Epub3Bookmarks.end_node_number.name(),
            Epub3Bookmarks.end_char_index.name()
        };

        final String selection =
            Epub3Bookmarks.login.name() + "=? AND " +
                Epub3Bookmarks.ebook_id.name() + "=? AND " +
                Epub3Bookmarks.record_type.name() + "=? AND " +
                Epub3Bookmarks.ar_update_state_id.name() + "<>? ";

        // Binding "2" against the INTEGER column compares numerically, so rows in state 2 are
        // excluded.
        final String[] selectionArgs = new String[]{login, bookId, String.valueOf('H'), String.valueOf(2)};

        return
            db.query(EPUB3_BOOKMARK_TABLE, columns, selection, selectionArgs,
                    null, null, null);
    }


    public static Cursor queryHighlights(SQLiteDatabase db, String bookId, int spineIndex)
    {
        ELog.v(1213, "queryHighlights %d", new Object[]{spineIndex});

        final String login = getLogin(bookId);
        final String[] columns = new String[]{
            Epub3Bookmarks.ebook_id.name(),
            Epub3Bookmarks.book_progress.name(),
            Epub3Bookmarks.note_text.name(),
            Epub3Bookmarks.time.name(),
            Epub3Bookmarks.record_id.name(),
            Epub3Bookmarks.spin_number.name(),
            Epub3Bookmarks.start_node_number.name(),
            Epub3Bookmarks.start_char_index.name(),
            Epub3Bookmarks.end_node_number.name(),
            Epub3Bookmarks.end_char_index.name()
        };

        final String selection =
            Epub3Bookmarks.login.name() + "=? AND " +
                Epub3Bookmarks.ebook_id.name() + "=? AND " +
                Epub3Bookmarks.record_type.name() + "=? AND " +
                Epub3Bookmarks.spin_number.name() + "=? AND " +
                Epub3Bookmarks.ar_update_state_id.name() + "<>? ";

        final String[] selectionArgs = new String[]{login, bookId, String.valueOf('H'), String.valueOf(spineIndex), String.valueOf(2)};

        return
            db.query(EPUB3_BOOKMARK_TABLE, columns, selection, selectionArgs,
                    null, null, null);
    }


    /**
     * Creates highlight from the record the cursor points to.
     * @param cur cur that point to this highlight
     */
    public static EpubHighlight createHighlightFromCursor(Cursor cur)
    {
        // Needs a cursor from queryHighlights. The cursors from queryCommon lack the start and end
        // node and char columns, and getColumnIndex would return -1 for them.
        int id = cur.getInt(cur.getColumnIndex(Epub3Bookmarks.record_id.name()));
        long bookId = cur.getInt(cur.getColumnIndex(Epub3Bookmarks.ebook_id.name()));
        int bookProgress = cur.getInt(cur.getColumnIndex(Epub3Bookmarks.book_progress.name()));
        String text = cur.getString(cur.getColumnIndex(Epub3Bookmarks.note_text.name()));

        Date date = new Date(cur.getLong(cur.getColumnIndex(Epub3Bookmarks.time.name())));

        int spineIndex = cur.getInt(cur.getColumnIndex(Epub3Bookmarks.spin_number.name()));
        int startNodeNum = cur.getInt(cur.getColumnIndex(Epub3Bookmarks.start_node_number.name()));
        int startPos = cur.getInt(cur.getColumnIndex(Epub3Bookmarks.start_char_index.name()));

        int endNodeNum = cur.getInt(cur.getColumnIndex(Epub3Bookmarks.end_node_number.name()));
        int endPos = cur.getInt(cur.getColumnIndex(Epub3Bookmarks.end_char_index.name()));

        return new EpubHighlight(id, bookId, bookProgress, text, date, spineIndex, startNodeNum, startPos, endNodeNum, endPos);
    }

    public static List<EpubAnnotation> createHighlightListFromCursor(Cursor cur)
    {
        ArrayList<EpubAnnotation> templist = new ArrayList<EpubAnnotation>();
        if( cur.moveToFirst() )
        {
            EpubAnnotation record;
            do{
                record =
                    createHighlightFromCursor(cur);
                templist.add(record);
            }while(cur.moveToNext());
        }
        return templist;
    }


    /**
     * Walks the cursor the same way as createHighlightListFromCursor, but keeps only the Highlight
     * that getHighlight returns for each record.
     */
    public static List<Highlight> createComponentHighlightListFromCursor(Cursor cur)
    {
        ArrayList<Highlight> templist = new ArrayList<Highlight>();
        if( cur.moveToFirst() )
        {
            Highlight record;
            do{
                record =
                    createHighlightFromCursor(cur).getHighlight();
                templist.add(record);
            }while(cur.moveToNext());
        }
        return templist;
    }



    // common functions

    /**
     * Adds bookmark/note/highlight to database, if it not exists here.
     * @param db database
     * @param bookId book id in database
     * @param progress progress within the spine item
     * @param text bookmark/note/highlight comment
     * @param time bookmark/note/highlight creation time
     * @param mark 'H' for highlights, 'B' for bookmarks and 'N' for notes
     * @return bookmark/note/highlight id in database if it added or -1 if it has been not
     */
    private static long addCommon(SQLiteDatabase db, String bookId, int progress, String text, long  time, char mark,
                                  int spineIndex, int startNodeNumber, int startCharIndex, int endNodeNumber, int endCharIndex)
    {
        // If a row matches the book, login, type, every position field and the text, this returns
        // -1 without inserting. The match skips rows in state 2, so a deleted mark does not block
        // the insert.
        final String login = getLogin(bookId);
        Cursor cursor = db.query(EPUB3_BOOKMARK_TABLE,
                new String[] {Epub3Bookmarks.ebook_id.name()},
                Epub3Bookmarks.ebook_id.name() + "=? AND " +
                        Epub3Bookmarks.login.name() + "=? AND " +
                        Epub3Bookmarks.book_progress.name() + "=? AND " +
                        Epub3Bookmarks.record_type.name() + "=? AND " +

                        // fields for component integration
                        Epub3Bookmarks.spin_number.name() + "=? AND " +
                        Epub3Bookmarks.start_node_number.name() + "=? AND " +
                        Epub3Bookmarks.start_char_index.name() + "=? AND " +
                        Epub3Bookmarks.end_node_number.name() + "=? AND " +
                        Epub3Bookmarks.end_char_index.name() + "=? AND " +
                        Epub3Bookmarks.ar_update_state_id.name() + "<>? AND " +

                        Epub3Bookmarks.note_text.name() + "=?",
                new String[] {
                        String.valueOf(bookId),
                        login,
                        String.valueOf(progress),
                        String.valueOf(mark),
                        String.valueOf(spineIndex),
                        String.valueOf(startNodeNumber),
                        String.valueOf(startCharIndex),
                        String.valueOf(endNodeNumber),
                        String.valueOf(endCharIndex),
                        String.valueOf(2),
                        text
                },
                null, null, null);
        // A null cursor is treated as no match.
        final boolean exists = cursor != null && cursor.getCount() > 0;
        if(cursor != null) {
            cursor.close();
        }
        if(!exists) {
            ContentValues values = new ContentValues();
            values.put(Epub3Bookmarks.ebook_id.name(), bookId);
            values.put(Epub3Bookmarks.login.name(), login);
            values.put(Epub3Bookmarks.book_progress.name(), progress);
            values.put(Epub3Bookmarks.note_text.name(), text);
            values.put(Epub3Bookmarks.time.name(), time);

            values.put(Epub3Bookmarks.record_type.name(), String.valueOf(mark));
            values.put(Epub3Bookmarks.spin_number.name(), spineIndex);
            values.put(Epub3Bookmarks.start_node_number.name(), startNodeNumber);
            values.put(Epub3Bookmarks.start_char_index.name(), startCharIndex);
            values.put(Epub3Bookmarks.end_node_number.name(), endNodeNumber);
            values.put(Epub3Bookmarks.end_char_index.name(), endCharIndex);

            // insert returns the new record_id, or -1 if the insert fails.
            return db.insert(EPUB3_BOOKMARK_TABLE, null, values);
        }
        else
        {
            return -1;
        }
    }


    /**
     * Updates one bookmark/note/highlight in database
     * @param db database
     * @param id bookmark/note/highlight id
     * @param newText new bookmark/note/highlight comment
     * @param newTime new bookmark/note/highlight creation time
     * @return 1 if bookmark/note/highlight has been updated and a 0 otherwise
     */
    private static int updateCommon(SQLiteDatabase db, long  id, String newText, long  newTime)
    {
        ContentValues values = new ContentValues();
        values.put(Epub3Bookmarks.note_text.name(), newText);
        values.put(Epub3Bookmarks.time.name(), newTime);

        // Every edit through here sets the state to 1, whatever it was before, including 2.
        values.put(Epub3Bookmarks.ar_update_state_id.name(), 1);

        return db.update(EPUB3_BOOKMARK_TABLE, values, Epub3Bookmarks.record_id.name() + "=? ",
            new String[] { String.valueOf(id) });
    }


    /**
     * Gets the user login the bookmark/note/highlight belongs to
     * @param id book id
     * @return "@imported" for imported books, the current user login otherwise
     */
    private static String getLogin(String id)
    {
        // Marks of imported books are kept under the fixed login "@imported", so they appear for
        // whichever user is current. Other books use the current user's login. Every insert and
        // query here filters on this value, so a user never sees another user's rows.
        final boolean imported = Library.getInstance(EBookReaderApplication.getAppContext())
                .getBookByID( String.valueOf(id) ).isImported();
        
        if(imported){
            return "@imported";
        }
        
        return UsersContract.getCurrentUserLogin();
    }


    /**
     * Common function to find book bookmarks/notes
     * @param db database
     * @param bookId book id from database
     * @param mark 'H' for highlights, 'B' for bookmarks and 'N' for notes
     * @return cursor over the matching records in the database
     */
    private static Cursor queryCommon(SQLiteDatabase db, String bookId, char mark)
    {
        final String login = getLogin(bookId);
        final String[] columns =
            new String[] {
                Epub3Bookmarks.ebook_id.name(),
                Epub3Bookmarks.book_progress.name(),
                Epub3Bookmarks.note_text.name(),
                Epub3Bookmarks.spin_number.name(),
                Epub3Bookmarks.time.name(),
                Epub3Bookmarks.record_id.name()
            };


        final String selection =
            Epub3Bookmarks.login.name() + "=? AND " +
                Epub3Bookmarks.ebook_id.name() + "=? AND " +
                Epub3Bookmarks.record_type.name() + "=? AND " +
                Epub3Bookmarks.ar_update_state_id.name() + "<>? ";

        // String.valueOf(mark) turns the char into a one-letter string such as "N", which matches
        // record_type.
        final String[] selectionArgs = new String[] {login, bookId, String.valueOf(mark), String.valueOf(2)};

        final Cursor cursor = db.query(EPUB3_BOOKMARK_TABLE, columns, selection, selectionArgs, null, null, null);
        return cursor;
    }


    /**
     * Common function to find book bookmarks/notes in the range
     */
    private static Cursor queryCommon(SQLiteDatabase db, String bookId, int spineIndex, int startProgress, int endProgress, char mark)
    {
        final String login = getLogin(bookId);
        final String[] columns =
            new String[] {
                Epub3Bookmarks.ebook_id.name(),
                Epub3Bookmarks.book_progress.name(),
                Epub3Bookmarks.note_text.name(),
                Epub3Bookmarks.spin_number.name(),
                Epub3Bookmarks.time.name(),
                Epub3Bookmarks.record_id.name()
            };

        // Both progress bounds are inclusive, and only one spine item is searched.
        final String selection =
            Epub3Bookmarks.login.name() + "=? AND " +
            Epub3Bookmarks.ebook_id.name() + "=? AND " +
            Epub3Bookmarks.spin_number.name() + "=? AND " +
                Epub3Bookmarks.book_progress.name() + ">=? AND " +
                Epub3Bookmarks.book_progress.name() + "<=? AND " +
                Epub3Bookmarks.record_type.name() + "=? AND " +
                Epub3Bookmarks.ar_update_state_id.name() + "<>? ";

        final String[] selectionArgs = new String[] {
            login, bookId,
            String.valueOf(spineIndex), String.valueOf(startProgress), String.valueOf(endProgress), String.valueOf(mark),
            String.valueOf(2)
        };

        final Cursor cursor = db.query(EPUB3_BOOKMARK_TABLE, columns, selection, selectionArgs,
            null, null, null);
        return cursor;
    }


}

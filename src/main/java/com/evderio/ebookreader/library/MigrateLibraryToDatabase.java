/*
 * Runs a one-off library migration on a background thread, then tells a callback on the main
 * thread. Two flags given at construction choose the steps. One step copies the bundled library
 * XML, books and covers out of the app assets. Another parses the bundled XML into template EBook
 * records for SQLiteLibrary. When both flags say those steps were already done, a final step moves
 * bookmarks for free books and deletes downloaded book files. That final step is guarded by a
 * boolean in the "Already Run" preferences, which is set once it completes.
 */
package com.evderio.ebookreader.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.AsyncTask;

import com.evderio.ebookreader.constants.BookType;
import com.evderio.ebookreader.lazybitmap.FileCache;
import com.evderio.ebookreader.utils.Utils;
import com.cyneren.ebooks.ebookreader.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.geometerplus.fbreader.Paths;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * An AsyncTask with no parameters or result; all work happens in doInBackground and completion is
 * reported through mCallback.
 */
public class MigrateLibraryToDatabase extends AsyncTask<Void, Void, Void> {
    private static final String CONTENT_DIRECTORY = "books";
    private static final String COVERS_DIRECTORY = "covers";
    private static final String IS_ALREADY_NEW_DEVICEID = "isAlreadyNewDeviceID";

    /**
     * Formats reading progress with one decimal place, for example 5.0, using the default locale's
     * separator.
     */
    private final DecimalFormat mFloatFormat;
    private final Context mContext;
    private final MigrateLibraryToDatabaseCallback mCallback;
    private final FileCache mFileCache;

    /**
     * These defaults are always overwritten by the constructor; false means the matching step
     * still has to run.
     */
    private boolean mAlreadyRun = true;
    private boolean mConvertedXML = true;

    public MigrateLibraryToDatabase(Context context, MigrateLibraryToDatabaseCallback callback, boolean alreadyRun, boolean convertedXML) {
        mContext = context;
        mCallback = callback;
        mAlreadyRun = alreadyRun;
        mConvertedXML = convertedXML;

        mFloatFormat = new DecimalFormat("##.0");
        mFileCache = new FileCache(Paths.cacheDirectory());
    }

    /**
     * The steps run in a fixed order: copy assets, then convert the XML, then the guarded cleanup.
     * Cleanup checks the constructor flags, not whether the earlier steps ran now, so a call that
     * copies or converts skips cleanup until a later call passes both flags as true.
     */
    @Override
    protected Void doInBackground(Void... params) {

        if (!mAlreadyRun) {
            copyFiles();
        }

        if (!mConvertedXML) {
            List<EBook> booksInXml = getBooksFromXml();
            if (booksInXml.size() > 0) {
                SQLiteLibrary.getInstance().migrateFromXmlToTemplateBooks(booksInXml);
            }
        }

        // Mode 0 is Context.MODE_PRIVATE; the same preferences file also stores
        // "reloadBooksDialog" from removeOldBook.
        SharedPreferences mPrefs = mContext.getSharedPreferences("Already Run", 0);
        boolean isAlreadyNewDeviceID = mPrefs.getBoolean(IS_ALREADY_NEW_DEVICEID, false);

        if ((mAlreadyRun == true) && (mConvertedXML == true) && (isAlreadyNewDeviceID != true)) {
            migrateBookmarksForFreeBooks();
            removeOldBook();
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(IS_ALREADY_NEW_DEVICEID, true);
            // commit writes synchronously, which is acceptable here because this runs off the main
            // thread.
            editor.commit();
        }


        return null;
    }

    /**
     * Walks every row of the free-book cursor and passes the rebuilt EBook first to Library and
     * then to SQLiteLibrary. Any exception stops the loop for the remaining rows, but the cursor
     * is still closed in finally.
     */
    private void migrateBookmarksForFreeBooks() {
        Cursor cursor = null;

        try {
            cursor = SQLiteLibrary.getInstance().getCursorEBookGeneralForFree(mContext);

            while (cursor.moveToNext()) {

                EBook bookBytems = SQLiteLibrary.createGeneralEBook(cursor);

                Library.getInstance(mContext).updateBookInCaseExistBookmark(bookBytems);

                SQLiteLibrary.getInstance().updateSetBookmarksForFreeBook(mContext, bookBytems);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();

        }
    }

    /**
     * Deletes the file at column 11 of each downloaded-book row and marks the row as not
     * downloaded using its column 0 value. The row is updated even when the file is already gone.
     * needShowDialog ends true if at least one file was actually deleted.
     */
    private void removeOldBook() {
        Log.POINT();
        Cursor cursor = null;

        try {
            cursor = SQLiteLibrary.getInstance().getCursorEBookGeneralForDownloadBook(mContext);
            boolean needShowDialog = false;

            while (cursor.moveToNext()) {
                File fileBook = new File(cursor.getString(11));

                if (fileBook.exists()) {
                    fileBook.delete();
                    needShowDialog = true;
                }

                SQLiteLibrary.getInstance().updateSetUnDownLoadBook(mContext, cursor.getString(0));
            }

            SharedPreferences mPrefs = mContext.getSharedPreferences("Already Run", 0);
            SharedPreferences.Editor editor = mPrefs.edit();
            // Stored only after the loop completes; an exception partway through leaves the
            // previous value in place.
            editor.putBoolean("reloadBooksDialog", needShowDialog);
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Writes to the library storage path only when the SD card is writable and internalStorage is
     * false. Otherwise it writes to the app's private files under dstName, so with no writable
     * card the books also land in internal storage.
     */
    private void saveStreamToFile(InputStream is, String dstName, boolean internalStorage) throws IOException {
        OutputStream os;
        if (Utils.isSDCardWritable() && !internalStorage) {

            final File f = new File(Library.getStoragePath(mContext), dstName);
            os = new FileOutputStream(f);
        } else {
            os = mContext.openFileOutput(dstName, Context.MODE_PRIVATE);
        }
        copyAndClose(is, os);
    }

    private void saveCoverToFile(InputStream is, File dstFile) throws IOException {
        copyAndClose(is, new FileOutputStream(dstFile));
    }

    /**
     * Copies the input to os, then closes os whether or not the copy succeeded; is stays open.
     */
    private static void copyAndClose(InputStream is, OutputStream os) throws IOException {
        try {
            // 0x2800 is a 10240-byte copy buffer.
            byte[] buffer = new byte[0x2800];
            int len;
            do {
                len = is.read(buffer);
                // read returns -1 only at end of stream, which ends the copy.
                if (len < 0) {
                    break;
                }
                os.write(buffer, 0, len);
            } while (true);
            os.flush();
        } finally {
            os.close();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        mCallback.doneMigrateToDatabase();
    }

    /**
     * Each asset copy sits in its own try, so one failing book or cover does not stop the others.
     * Only a failure to list a directory skips that whole section.
     */
    private void copyFiles() {
        AssetManager assManager = mContext.getAssets();
        String files_xml[];
        //---------------- Create XML library ---------------------------------------
        try {

            String xml_file = "library.xml";
            InputStream is = assManager.open(xml_file);
            try {
                // Passing true keeps library.xml in app-private storage whatever the SD card
                // state.
                saveStreamToFile(is, xml_file, true);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        //---------------- Copy books to library directory --------------------------
        try {
            files_xml = assManager.list(CONTENT_DIRECTORY);
            for (String file : files_xml) {
                try {
                    InputStream is = assManager.open(CONTENT_DIRECTORY + "/" + file);
                    try {
                        saveStreamToFile(is, file, false);
                    } finally {
                        is.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        //---------------- Copy covers ----------------------------------------------
        final File d = mFileCache.getCacheDir();
        // A failed mkdirs is only reported; each cover write below would then fail and be logged
        // one by one.
        if (!d.exists() && !d.mkdirs()) {
            Utils.printFileException(d);
        }
        try {
            files_xml = assManager.list(COVERS_DIRECTORY);
            for (String file : files_xml) {
                try {
                    InputStream is = assManager.open(COVERS_DIRECTORY + "/" + file);
                    try {
                        // The cache file name comes from the same FileCache key used for bitmap
                        // URLs, so copied covers sit where the cache looks them up.
                        final File cachefile = mFileCache.getFile(com.evderio.ebookreader.lazybitmap.Utils.createBitmapUrl(file));
                        saveCoverToFile(is, cachefile);
                    } finally {
                        is.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Parses library.xml from the assets, not the copied file, into one template EBook per book
     * element. Every book is marked downloaded and given a path under the storage directory named
     * by its ID plus its type's extension. An unreadable or unparsable file returns an empty list.
     */
    private List<EBook> getBooksFromXml() {
        final File dir = Library.getStoragePath(mContext);
        List<EBook> list = new ArrayList<EBook>();
        //---------------- Parse XML ------------------------------------------------
        InputStream is;
        try {
            is = mContext.getAssets().open("library.xml");
        } catch (IOException e) {
            e.printStackTrace();
            return list;
        }
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is2 = new InputSource(is);
            doc = db.parse(is2);

            doc.getDocumentElement().normalize();
        } catch (Exception e) {
            e.printStackTrace();
            return list;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String current_string;
        NodeList books_list = doc.getElementsByTagName("book");
        //---------------- XML parsed -----------------------------------------------
        for (int i = 0; i < books_list.getLength(); ++i) {
            Node book = books_list.item(i);
            Element current_element = (Element) book;
            current_string = getXMLElementValue(current_element, "ID");

            BookType bookType;

            // These three fixed IDs are treated as PDF books; every other ID becomes epub3.
            if (current_string.equals("230276") || current_string.equals("240276") || current_string.equals("250276")) {
                bookType = BookType.pdf;
            } else {
                bookType = BookType.epub3;
            }

            EBook templateBook = EBook.createEmptyBookFromBookType(bookType);

            templateBook.setID(current_string);
            templateBook.setTitle(getXMLElementValue(current_element, "title"));
            templateBook.setAuthor(getXMLElementValue(current_element, "author"));
            templateBook.setAuthorSortByString(getXMLElementValue(current_element, "authorsortbystring"));
            templateBook.setPublicationDate(getXMLElementValue(current_element, "publicationDate"));
            templateBook.setSubjectID(getXMLElementValue(current_element, "subjectID"));
            templateBook.setSubject(getXMLElementValue(current_element, "subject"));
            templateBook.setTotalBookPage(getXMLElementValue(current_element, "totalBookPage"));
            templateBook.setCurrentPage(getXMLElementValue(current_element, "currentPage"));
            templateBook.setReadsNumber(0);
            templateBook.setInternalFBReaderBookID(getXMLElementValue(current_element, "currentSymbol"));
            templateBook.setInvoiceID(Integer.valueOf(getXMLElementValue(current_element, "orderID")));
            templateBook.setDownloaded(true);
            final File out = new File(dir, current_string + templateBook.getExtension());

            // Must run after both currentPage and totalBookPage are set, because it reads them
            // back from the book.
            String currentPrefText = changeCurrentPageString(templateBook);

            templateBook.setCurrentPage(currentPrefText);
            templateBook.setPath(out.getAbsolutePath());

            list.add(templateBook);
        }

        return list;
    }

    /**
     * Turns numeric page values into a progress label. For current "12" and total "240", percent
     * is 100*12/240 = 5, giving "Page 12 of 240 (5.0%)". If either value fails to parse as an
     * integer, the raw current-page text is returned unchanged.
     */
    private String changeCurrentPageString(EBook book) {

        float currentPage = 0;
        float totalPage = 0;
        float percent;
        String pageString = "";

        try {
            currentPage = Integer.parseInt(book.getCurrentPage());
            totalPage = Integer.parseInt(book.getTotalBookPage());

            percent = 100 * currentPage / totalPage;
            pageString = "Page " + book.getCurrentPage() + " of " + book.getTotalBookPage() + " (" + mFloatFormat.format(percent) + "%)";

        } catch (Exception e) {
            pageString = book.getCurrentPage();
        }

        return pageString;
    }

    /**
     * Returns the text of the first child of the first descendant named value_name. For example,
     * <title>Foo</title> gives "Foo". A missing tag or an element with no children throws inside
     * the try and yields "".
     */
    private String getXMLElementValue(Element element, String value_name) {
        Element value;
        String result = "";
        try {
            value = (Element) element.getElementsByTagName(value_name).item(0);
            result = value.getChildNodes().item(0).getNodeValue();
        } catch (Exception e) {
            // missing element or empty content yields an empty string
        }
        return result;
    }
}

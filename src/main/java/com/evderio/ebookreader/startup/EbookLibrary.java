/*
 * Seeds the book database from catalogues bundled in the app's assets. importLibrary reads two
 * JSON catalogues in turn, the first with jpg covers and the second with png covers. For each
 * array entry, parseBookJson fills a new Book and returns its catalogue id, importBookAndCover
 * copies the book asset and a scaled cover into app storage and records their paths, and the book
 * is then inserted or updated in the given database. Files that already exist are reused rather
 * than rewritten. Each catalogue has its own error handling, so a failure ends that catalogue
 * only.
 */
package com.evderio.ebookreader.startup;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evderio.ebookreader.EbookReaderPaths;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBook;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.logging.Logs;
import com.evderio.ebookreader.utils.UtilsString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EbookLibrary {

    /**
     * Pairs the bitmap compression format with the extension, which names both the cover asset and
     * the written cover file.
     */
    private enum CoverType {
        JPG(Bitmap.CompressFormat.JPEG, "jpg"),
        PNG(Bitmap.CompressFormat.PNG, "png");

        private CoverType(Bitmap.CompressFormat compressFormat, String extension) {
            this.compressFormat = compressFormat;
            this.extension = extension;
        }

        private Bitmap.CompressFormat compressFormat;
        private String extension;
    }

    /**
     * Chosen per catalogue by importLibrary: the main catalogue uses jpg covers and the extended
     * one uses png covers.
     */
    private static final CoverType jpgCover = CoverType.JPG;
    private static final CoverType pngCover = CoverType.PNG;

    /**
     * Asset names come from catalogueId and local file names from the book's unique key. For example,
     * catalogueId 42 with a jpg cover reads "library/42.jpg". filePath and coverPath are set even when the files
     * already existed; a cover that can't be written leaves coverPath unset.
     */
    private static void importBookAndCover(Context context, AssetManager assetManager, Book book, long catalogueId, CoverType coverType) throws IOException {
        // The book file and the cover file share this base name; only the cover gets an extension
        // appended.
        String fileName = UtilsString.toFileName(book.uniqueId);

        String bookAssetName = "library/" + UtilsString.format("%d.%s", catalogueId, book.type.extension);
        File bookFile = new File(EbookReaderPaths.getBooksDir(context), fileName);
        // createNewFile returns false when the file already exists, so an earlier copy is kept and
        // not copied again.
        if (bookFile.createNewFile()) {
            try (InputStream inStream = assetManager.open(bookAssetName);
                 OutputStream outStream = new FileOutputStream(bookFile)) {
                IOUtils.copy(inStream, outStream);
            } catch (IOException ex) {
                // Removing the partial file matters because an existing file is treated as a
                // finished copy on the next run.
                bookFile.delete();
                throw ex;
            }
        }

        book.filePath = bookFile.getAbsolutePath();

        String coverAssetName = "library/" + UtilsString.format("%d.%s", catalogueId, coverType.extension);
        File coverFile = new File(EbookReaderPaths.getCoversDir(context), fileName + "." + coverType.extension);

        // scale asset image to real dimensions
        Resources resources = context.getResources();
        final int dstCoverW = resources.getDimensionPixelSize(R.dimen.bookshelf_item_cover_width);
        final int dstCoverH = resources.getDimensionPixelSize(R.dimen.bookshelf_item_cover_height);

        // The cover is decoded and scaled only when its file is newly created; an existing cover
        // is reused as it is.
        if (coverFile.createNewFile()) {
            InputStream inStream = assetManager.open(coverAssetName);
            Bitmap assetImage = BitmapFactory.decodeStream(inStream);

            // Scales to the exact bookshelf cover size without keeping the aspect ratio;
            // filter=false skips bilinear filtering.
            Bitmap coverImage = Bitmap.createScaledBitmap(assetImage, dstCoverW, dstCoverH, false);

            OutputStream outStream = new FileOutputStream(coverFile);
            boolean written = false;
            try {
                // Quality 90 applies to JPEG; Android ignores the quality value for PNG. A
                // compress failure is logged, not rethrown.
                written = coverImage.compress(coverType.compressFormat, 90, outStream);
            } catch (Exception ex) {
                Logs.appLog.error(ex);
            } finally {
                inStream.close();
                outStream.close();
            }
            // The empty file is deleted so that a later run tries again. The book is still
            // inserted by the caller, without a cover path.
            if (!written) {
                coverFile.delete();
                return;
            }
        }

        book.coverPath = coverFile.getAbsolutePath();
    }

    /**
     * The two catalogues are imported in sequence. A failure in the first is logged inside
     * importCatalogue and does not stop the second.
     */
    public static void importLibrary(Context context, SQLiteDatabase db) {
        AssetManager assetManager = context.getAssets();

        importCatalogue(context, assetManager, "library/catalogue.json", jpgCover, db);
        importCatalogue(context, assetManager, "library/extended.json", pngCover, db);
    }

    /**
     * Returns the numeric catalogue id, which is 0 when "id" is absent. The unique key combines
     * that id with the type ordinal, so id 42 with ordinal 1 gives "42-1". The store node is
     * "42:Epub:-1": a store book of no purchase. Only PDF maps to the Pdf id type; every other type
     * maps to Epub.
     */
    private static long parseBookJson(JSONObject bookJson, Book book) {
        long id = bookJson.optLong("id");
        book.title = bookJson.optString("title");
        // The titleSort value is stored as originalTitle, and the plain title is used when it is
        // absent.
        book.originalTitle = bookJson.optString("titleSort", null);
        if (book.originalTitle == null) {
            book.originalTitle = book.title;
        }
        book.author = bookJson.optString("author");
        book.authorSort = bookJson.optString("authorSort", null);
        if (book.authorSort == null) {
            // When authorSort is absent it is derived from the author string, so the sort key is
            // never left null.
            book.authorSort = book.reverseLastWordFirst(book.author);
        }
        // type must be set before the unique key and the store node, because both are derived
        // from it.
        book.type = Book.Type.fromIndex(bookJson.optInt("bookType", -1));
        book.uniqueId = UtilsString.format("%d-%d", id, book.type.ordinal());
        // Tags every bundled book with the same provider id as store books.
        book.fsProviderId = "ebookscom";
        book.encodedNode = EbooksComBook.Id.create(-1L, id, book.type == Book.Type.PDF ?
                EbooksComBook.Type.Pdf : EbooksComBook.Type.Epub).toString();

        return id;
    }

    private static void importCatalogue(Context context, AssetManager assetManager, String catalogueFile, CoverType coverType, SQLiteDatabase db) {
        // One catch covers the whole catalogue, so a bad entry or a failed copy ends the loop.
        // Books already written to the database stay there.
        try (InputStream inStream = assetManager.open(catalogueFile)) {
            String jsonString = IOUtils.toString(inStream);

            JSONTokener tokener = new JSONTokener(jsonString);
            // The top-level JSON value must be an array; any other value fails the cast and is
            // handled by the catch below.
            JSONArray booksJsonArray = (JSONArray) tokener.nextValue();
            for (int i = 0; i < booksJsonArray.length(); ++i) {
                JSONObject bookJson = booksJsonArray.getJSONObject(i);

                Book book = new Book();
                long id = parseBookJson(bookJson, book);
                // Files are imported before the database write so that filePath and coverPath are
                // set on the stored row. If copying the book fails, the book is not inserted.
                importBookAndCover(context, assetManager, book, id, coverType);

                BooksContract.insertOrUpdateBookInDb(book, db);
            }
        } catch (Exception ex) {
            Logs.appLog.warn(ex);
        }
    }
}

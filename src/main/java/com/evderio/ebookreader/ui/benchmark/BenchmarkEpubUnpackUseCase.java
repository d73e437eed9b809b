/*
 * Copies a sample EPUB from the app assets into a fixed book directory and unpacks it there,
 * passing the unpacker a function that deciphers streams.
 */
package com.evderio.ebookreader.ui.benchmark;

import android.content.Context;

import com.evderio.ebookreader.EbookReaderPaths;
import com.evderio.ebookreader.crypto.EB20Decipher;
import com.evderio.ebookreader.readers.epub.engine.epub.EpubBookUnpacker;
import com.evderio.ebookreader.readers.epub.engine.epub.model.EpubBook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class BenchmarkEpubUnpackUseCase {

    private static InputStream decryptStream(InputStream is)
    {
        return EB20Decipher.getInstance().decipherStream(is);
    }

    public static EpubBook unpackSampleBook(Context context) throws InterruptedException, IOException {
        // prepare book dir
        // directory with unpacked content
        File bookDir = EbookReaderPaths.getBookDir(context, -1100);

        if (!bookDir.exists())
            bookDir.mkdirs();

        // prepare epub file
        // original epub file
        File epubFile = new File(bookDir, "1801951.epub");

        // copy asset to location
        if ( epubFile.createNewFile() )
        {
            // createNewFile returns true only when the file did not exist, so the asset is copied
            // on the first run and later runs reuse that copy.
            try(InputStream in = context.getAssets().open("library/1801951.epub");
                OutputStream out = new FileOutputStream(epubFile))
            {
                IOUtils.copy(in, out);
            }
            catch (IOException e)
            {
                // Removing the partial file makes the next run copy again. Otherwise createNewFile
                // would return false and the truncated file would be unpacked.
                epubFile.delete();
                throw e;
            }
        }

        // unpack epub file to book dir
        final EpubBook epubBook = EpubBookUnpacker.unpack(epubFile, stream -> decryptStream(stream), bookDir);

        return epubBook; // return book
    }
}

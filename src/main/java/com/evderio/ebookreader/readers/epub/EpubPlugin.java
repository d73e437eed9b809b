/*
 * Adapts EPUB books to the reader plugin interface: it gives ranges for the reading settings,
 * parses positions, and makes the fragment, controller builder and listeners. readMetadata unpacks
 * a book into a folder, takes the title and author from its first OPF model, and decodes its cover
 * unless the cover is SVG. The current book comes in through setBook, which tells the registered
 * change listener. The fixed-layout, paged-mode and position-visibility answers all read that
 * book's prepaginated flag.
 */
package com.evderio.ebookreader.readers.epub;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.evderio.ebookreader.crypto.ImageResourceLocalDecoder;
import com.evderio.ebookreader.readers.epub.bookunpacker.OpfModel;
import com.evderio.ebookreader.readers.epub.engine.epub.EpubBookUnpacker;
import com.evderio.ebookreader.readers.epub.engine.epub.StubDecrypter;
import com.evderio.ebookreader.readers.epub.engine.epub.model.EpubBook;
import com.evderio.ebookreader.readers.epub.engine.fragments.Epub3Fragment;
import com.evderio.ebookreader.readers.epub.engine.utils.Scripts;
import com.evderio.ebookreader.readers.epub.listeners.EpubAnnotationsListener;
import com.evderio.ebookreader.readers.epub.listeners.EpubSearchListener;
import com.evderio.ebookreader.readers.epub.listeners.EpubSettingsListener;
import com.evderio.ebookreader.readers.epub.listeners.EpubSliderMenuListener;
import com.evderio.ebookreader.readers.models.PositionTextCursor;
import com.evderio.ebookreader.readers.plugins.ReaderBookMetadata;
import com.evderio.ebookreader.readers.plugins.ReaderPlugin;
import com.evderio.ebookreader.readers.ui.BaseReaderControllerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import java8.util.Optional;

public class EpubPlugin implements ReaderPlugin<Epub3Fragment,
        EpubSliderMenuListener,
        EpubAnnotationsListener,
        EpubSettingsListener,
        EpubSearchListener> {

    @Nullable
    @Override
    public boolean isFixedLayout() {
        // Fixed layout only when a book is set and is prepaginated. A null book
        // gives false.
        return book != null &&
                book.prepaginated;
    }

    @Nullable
    @Override
    public StepProperties getLineSpacingSteps() {
        return new StepProperties(90, 200, 10, 100);
    }

    @Nullable
    @Override
    public StepProperties getFontSizeSteps() {
        return new StepProperties(50, 325, 25, 100);
    }

    @Nullable
    @Override
    public StepProperties getPaddingSteps() {
        return new StepProperties(0, 50, 10, 30);
    }

    @Override
    public ScrollingDirection getScrollingDirection() {
        return ScrollingDirection.HORIZONTAL;
    }

    /**
     * The raw file stream goes through ImageResourceLocalDecoder before BitmapFactory sees it.
     * BitmapFactory returns null for data it cannot decode, so the cover can end up null without
     * any error.
     */
    private static void loadCover(ReaderBookMetadata metadata, FileInputStream stream) {
        metadata.cover = BitmapFactory.decodeStream(new ImageResourceLocalDecoder().decodeStream(stream));
    }

    /**
     * Swallows the IOException so that a failed close does not replace the result or exception of
     * the cover decoding.
     */
    private static void closeQuietly(FileInputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            //ignore
        }
    }

    /**
     * Stays null until setBook is called. While it is null, isPagedMode and isFixedLayout return
     * false and isPositionVisible returns true.
     */
    private EpubBook book = null;
    /**
     * Holds only one listener, and each call to setBookChangedListener replaces it.
     */
    private transient ReaderPlugin.OnBookChangedListener bookChangedListener;

    /**
     * The core script is loaded with the given Context as soon as the plugin is built.
     */
    public EpubPlugin(Context context) {
        Scripts.loadCoreScript(context);
    }

    @Override
    public boolean isPagedMode() {
        return book != null &&
                book.prepaginated;
    }

    /**
     * Returns true when there is no book or the book is reflowable, and false for a prepaginated
     * book.
     */
    @Override
    public boolean isPositionVisible(PositionTextCursor position) {
        return book == null || !book.prepaginated;
    }

    /**
     * The answer depends only on position.isBetween(start, end).
     */
    @Override
    public boolean isRangeInside(
            PositionTextCursor position,
            PositionTextCursor otherPosition,
            PositionTextCursor start,
            PositionTextCursor end
    ) {
        return position.isBetween(start, end);
    }

    @Override
    public void setBookChangedListener(ReaderPlugin.OnBookChangedListener listener) {
        this.bookChangedListener = listener;
    }

    /**
     * TextUtils.isEmpty is also true for null, so both null and "" fall back to the cursor parsed
     * from "0,-1".
     */
    @Override
    public PositionTextCursor findPosition(String position) {
        if(TextUtils.isEmpty(position))
            return PositionTextCursor.parse("0,-1");
        return PositionTextCursor.parse(position);
    }

    /**
     * This is a plain, case-sensitive suffix test. "book.epub" is accepted, "book.EPUB" is
     * rejected, and any name ending in the letters "epub" is accepted, even with no dot.
     */
    @Override
    public boolean canOpen(String fileName) {
        return fileName.endsWith("epub");
    }

    @Override
    public ReaderBookMetadata readMetadata(
            Context context,
            File file,
            File outputPath
    ) throws Exception {
        final ReaderBookMetadata metadata = new ReaderBookMetadata();

        // Creates the output folder so the unpacker has a place to write the extracted book.
        if (!outputPath.exists())
            outputPath.mkdirs();

        // If the unpacker returns null, the metadata below is never filled and the method returns
        // an empty ReaderBookMetadata.
        final EpubBook book = EpubBookUnpacker.unpack(file, new StubDecrypter(), outputPath);

        if (book != null) {
            // Uses the first element in the map's iteration order. An empty opfModels map makes
            // toArray()[0] throw ArrayIndexOutOfBoundsException.
            final OpfModel opfModel = (OpfModel) book.opfModels.values().toArray()[0];
            final OpfModel.Metadata opfMetadata = opfModel.metadata;

            metadata.title = opfMetadata.title;
            metadata.author = opfMetadata.author;
            metadata.publicationDate = book.lastModified;

            final String coverPath = opfModel.coverPath;
            Optional<FileInputStream> streamOpt = Optional.empty();

            // SVG covers are skipped because BitmapFactory cannot decode vector images, so such
            // books get no cover.
            if (coverPath != null &&
                    !coverPath.endsWith("svg")) {
                // The FileInputStream constructor either returns a stream or throws
                // FileNotFoundException, which leaves readMetadata. The Optional is therefore
                // always present here.
                streamOpt = Optional.ofNullable(new FileInputStream(coverPath));
                try {
                    streamOpt.ifPresent(stream -> loadCover(metadata, stream));
                } finally {
                    // The finally block closes the stream even when decoding throws.
                    streamOpt.ifPresent(EpubPlugin::closeQuietly);
                }
            }

            // For a decoded cover this closes the stream a second time, which FileInputStream
            // treats as a no-op. When there is no cover, the Optional is empty and nothing
            // happens.
            streamOpt.ifPresent(EpubPlugin::closeQuietly);
        }

        return metadata;
    }

    @Override
    public Epub3Fragment getReaderFragment() {
        return new Epub3Fragment();
    }

    @Override
    public BaseReaderControllerBuilder<Epub3Fragment, EpubSliderMenuListener, EpubAnnotationsListener, EpubSettingsListener, EpubSearchListener> createControllerBuilder(Epub3Fragment readerFragment) {
        return new EpubReaderControllerBuilder(this, readerFragment);
    }

    /**
     * This getter and the three after it build a new listener on every call, so callers never
     * share an instance.
     */
    @Override
    public EpubAnnotationsListener getAnnotationsListener() {
        return new EpubAnnotationsListener();
    }

    @Override
    public EpubSearchListener getSearchListener() {
        return new EpubSearchListener();
    }

    @Override
    public EpubSettingsListener getSettingsListener() {
        return new EpubSettingsListener();
    }

    @Override
    public EpubSliderMenuListener getSliderMenuListener() {
        return new EpubSliderMenuListener();
    }

    /**
     * The listener is told even when the same book is passed again, and also when the book is set
     * to null.
     */
    public void setBook(EpubBook book) {
        this.book = book;

        if (bookChangedListener != null)
            bookChangedListener.onBookChanged();
    }
}

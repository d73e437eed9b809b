/*
 * Produces a ParsedTOC for an unpacked book. parseToc walks the directory tree for files ending in
 * .ncx or toc.xhtml and parses each with TocParserImpl, decrypting first when a Decrypter is
 * given. It keeps the first one that has items. If none does, it builds a flat TOC from
 * contentPaths, with one depth-0 entry per path named after its last segment. Either TOC is then
 * converted to ContentsItem entries whose targets are EpubContentsTarget hrefs.
 */
package com.evderio.ebookreader.readers.epub.bookunpacker.parsers;

import android.net.Uri;

import com.evderio.ebookreader.readers.Decrypter;
import com.evderio.ebookreader.readers.epub.Logs;
import com.evderio.ebookreader.readers.epub.bookunpacker.TOC;
import com.evderio.ebookreader.readers.epub.bookunpacker.parsers.toc.ITocParser;
import com.evderio.ebookreader.readers.epub.bookunpacker.parsers.toc.TocParserImpl;
import com.evderio.ebookreader.readers.epub.models.EpubContentsTarget;
import com.evderio.ebookreader.readers.models.ContentsItem;
import com.evderio.ebookreader.utils.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.apache.commons.io.FilenameUtils;

/**
 * Builds book contents from the .ncx or toc.xhtml files found in the book directory.
 * When none of them yields items, contents are created from the content files:
 * - Create path name pairs from path.
 * - Remove paths without name
 * - Remove .html/.xhtml extension
 * - Create TOC items from the pairs
 */
public class ContentFilesParser {

    private final File directory;
    /**
     * May be null, in which case files are parsed as read from disk.
     */
    private final Decrypter decrypter;
    /**
     * Used only by the fallback TOC; their order becomes the entry order.
     */
    private final List<String> contentPaths;

    public ContentFilesParser(final File directory,
                              Decrypter decrypter,
                              final List<String> contentPaths) {
        this.directory = directory;
        this.decrypter = decrypter;
        this.contentPaths = contentPaths;
    }

    /**
     * Creates a TOC with one item per content file that has a name.
     */
    private static TOC buildToc(List<String> contentPaths) {
        return StreamSupport.stream(contentPaths)
                .map(path -> createPathNamePair(path))
                .filter(pair -> hasName(pair))
                .map(pair -> stripHtmlExtension(pair))
                .map(pair -> keepPairValue(pair))
                .map(pair -> toTocItem(pair))
                .collect(Collectors.collectingAndThen(Collectors.toList(), TOC::new));
    }

    /**
     * first holds the full path, later used as the href. second holds the last segment from
     * Android's Uri parsing, e.g. "OEBPS/Text/ch1.html" gives "ch1.html"; it is null when the path
     * has no segments, and hasName then drops the pair.
     */
    private static Pair createPathNamePair(final String path) {
        return Pair.create(path, Uri.parse(path).getLastPathSegment());
    }

    private static boolean hasName(final Pair pair) {
        return pair.second != null;
    }

    /**
     * Remove .html/.xhtml extensions from the pair's name.
     */
    private static Pair stripHtmlExtension(final Pair pair) {
        final String name = (String) pair.second;
        // String.replace removes every occurrence, not only a suffix. "ch1.xhtml" becomes "ch1",
        // because ".html" does not match there (the character before "html" is 'x'). "a.html.bak"
        // becomes "a.bak".
        return pair.derive(name.replace(".html", "")
                .replace(".xhtml", ""));
    }

    private static Pair keepPairValue(final Pair pair) {
        return pair.derive((String) pair.second);
    }

    /**
     * Maps a pair to a TOC item at depth 0.
     */
    private static TOC.TocItem toTocItem(final  Pair pair) {
        return new TOC.TocItem((String) pair.second,
                (String) pair.first,
                0);
    }

    private static ContentsItem toContentsItem(final TOC.TocItem tocItem) {
        return new ContentsItem(tocItem.title,
                new EpubContentsTarget(tocItem.href),
                tocItem.depth);
    }

    private Optional<TOC> buildTocFromPaths() {
        return Optional.of(buildToc(contentPaths));
    }

    private ParsedTOC toParsedTOC(final TOC toc) {
        return new ParsedTOC(toContentsItems(toc.items),
                toc.isGenerated);
    }

    private List<ContentsItem> toContentsItems(final List<TOC.TocItem> tocItems) {
         return StreamSupport.stream(tocItems)
                .map(tocItem -> toContentsItem(tocItem))
                .collect(Collectors.toList());
    }

    /**
     * Any exception from opening, decrypting or parsing is logged and turned into null, so
     * findFirstValidToc moves on to the next candidate; try-with-resources closes both streams.
     */
    private TOC parseContentFile(final File contentFile,
                                 final ITocParser tocParser,
                                 final Decrypter decrypter) {
        try (InputStream inputStream = new FileInputStream(contentFile);
             InputStream decryptedStream = decrypter != null
                     ? decrypter.decrypt(inputStream)
                     : inputStream) {
            return tocParser.parse(decryptedStream);
        } catch (Exception e) {
            Logs.epubLog.error(e, "Cannot parse content file: " + contentFile);
            return null;
        }
    }

    private Optional<TOC> findFirstValidToc(final List<String> tocPaths,
                                            Decrypter decrypter) {
        for (String tocPath : tocPaths) {
            // FilenameUtils gives the text after the last dot, "ncx" or "xhtml" for the matched
            // suffixes, and that selects the format TocParserImpl reads.
            final String extension = FilenameUtils.getExtension(tocPath);
            final TOC toc = parseContentFile(new File(tocPath),
                    new TocParserImpl(extension),
                    decrypter);
            // A TOC that parses but has no items counts as invalid, so an empty nav file does not
            // block the fallback.
            if (toc != null && toc.hasItems()) {
                return Optional.of(toc);
            }
        }

        return Optional.empty();
    }

    /**
     * fileSuffix is matched against lowercased absolute paths, so "TOC.XHTML" matches, as does any
     * name ending in "toc.xhtml". extensionName is the extension text without the dot.
     */
    public enum TocExtension {
        NCX("ncx", ".ncx"),
        XHTML("xhtml", "toc.xhtml");

        public final String extensionName;
        public final String fileSuffix;

        TocExtension(final String extensionName, final String fileSuffix) {
            this.extensionName = extensionName;
            this.fileSuffix = fileSuffix;
        }
    }

    /**
     * Parsed book contents.
     */
    public class ParsedTOC {
        public final List<ContentsItem> items;
        public final boolean generated;

        public ParsedTOC() {
            items = new ArrayList<>();
            generated = false;
        }

        /**
         * The given list is copied into a new ArrayList, so later changes to it do not affect this
         * object; null becomes an empty list.
         */
        public ParsedTOC(final List<ContentsItem> items, final boolean generated) {
            this.generated = generated;
            if (items != null)
                this.items = new ArrayList<>(items);
            else
                this.items = new ArrayList<>();
        }
    }

    private List<String> findTocPaths(final String directory) {
        List<String> tocPaths = new ArrayList<>();
        File[] files = new File(directory).listFiles();
        // listFiles returns null when the path is not a directory or cannot be read; the empty
        // list then means no TOC file was found.
        if (files == null)
            return tocPaths;

        for (File file : files) {
            if (file.isDirectory()) {
                // Results of subdirectories are appended in File.listFiles order, which is not
                // guaranteed, so with several TOC files the one tried first can vary.
                tocPaths.addAll(findTocPaths(file.getAbsolutePath()));
            } else {
                // found .ncx or toc.xhtml file
                if (file.getAbsolutePath().toLowerCase().endsWith(TocExtension.NCX.fileSuffix)
                        || file.getAbsolutePath().toLowerCase().endsWith(TocExtension.XHTML.fileSuffix)) {
                    tocPaths.add(file.getAbsolutePath());
                }
            }
        }
        return tocPaths;
    }

    public ParsedTOC parseToc() {
        // Fallback order: the first TOC file with items, then a TOC built from the content paths,
        // then an empty ParsedTOC with generated false.
        return findFirstValidToc(findTocPaths(directory.getAbsolutePath()), decrypter)
                .or(() -> buildTocFromPaths())
                .map(toc -> toParsedTOC(toc))
                .orElse(new ParsedTOC());
    }
}

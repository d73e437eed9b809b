/*
 * Unpacks an EPUB archive into a directory and builds an EpubBook describing it. unpack reads the
 * container to find package files and parses each one for cover, layout and HTML file names. It
 * then extracts every zip entry, decrypting non-HTML entries and passing images through the local
 * encoder. After extraction it builds the page list from the first package's spine, parses the
 * table of contents from the extracted files and rewrites its targets as file URIs, and may
 * finally read the fixed-layout flag from the display-options file.
 */
package com.evderio.ebookreader.readers.epub.engine.epub;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;

import com.evderio.ebookreader.crypto.ImageResourceLocalEncoder;
import com.evderio.ebookreader.readers.Decrypter;
import com.evderio.ebookreader.readers.epub.Logs;
import com.evderio.ebookreader.readers.epub.bookunpacker.ContainerModel;
import com.evderio.ebookreader.readers.epub.bookunpacker.OpfModel;
import com.evderio.ebookreader.readers.epub.bookunpacker.parsers.ContainerParser;
import com.evderio.ebookreader.readers.epub.bookunpacker.parsers.ContentFilesParser;
import com.evderio.ebookreader.readers.epub.bookunpacker.parsers.IBooksDisplayOptionsParser;
import com.evderio.ebookreader.readers.epub.bookunpacker.parsers.OpfParser;
import com.evderio.ebookreader.readers.epub.bookunpacker.parsers.RightsParser;
import com.evderio.ebookreader.readers.epub.engine.epub.model.EpubBook;
import com.evderio.ebookreader.readers.epub.engine.epub.model.EpubBookHtmlPageInfo;
import com.evderio.ebookreader.readers.epub.engine.utils.UtilsZip;
import com.evderio.ebookreader.readers.epub.models.EpubContentsTarget;
import com.evderio.ebookreader.readers.models.ContentsItem;
import com.evderio.ebookreader.utils.UtilsLang;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import java8.util.stream.StreamSupport;

import org.apache.commons.io.FilenameUtils;
import org.xmlpull.v1.XmlPullParserException;

public class EpubBookUnpacker {

	/**
	 * Ids or mediaOverlay values that mark an image manifest item as the cover when the package
	 * names no cover in its metadata; see checkCoverItem.
	 */
	private static final List<String> coverNames = new ArrayList<>();

	static {
		coverNames.add("cover");
		coverNames.add("cover-image");
		coverNames.add("cover_image");
	}


	private static void buildPageList(final EpubBook book) {
		// Uses the first model returned by the map's values; later packages add no pages.
		final List<OpfModel> models = new ArrayList<>(book.opfModels.values());

		if (models.size() > 0) {
			final OpfModel defaultModel = models.get(0);
			final List<OpfModel.ItemRef> itemRefs = defaultModel.spine.itemRefs;

			final List<EpubBookHtmlPageInfo> htmlInfoList = new ArrayList<>(itemRefs.size());
			int index = 0;
			for (final OpfModel.ItemRef itemRef : itemRefs) {
				final OpfModel.ManifestItem item = defaultModel.manifest.get(itemRef.idRef);
				if (item == null) {
					// throwCorrupted always throws, so a missing item never reaches the href
					// lookup below.
					throwCorrupted(new IllegalStateException("Spine item is missing from the manifest: " + itemRef.idRef));
				}
				// ncxPath holds the absolute directory of the package file inside bookDir, so the
				// href resolves against the extracted files.
				final File file = new File(new File(defaultModel.ncxPath), item.href);
				String pageUrl = Uri.fromFile(file).toString();

				// Decode the URL
				try {
					// Uri.fromFile percent-encodes the path and this turns it back, e.g.
					// ".../Text/chapter%20one.xhtml" becomes ".../Text/chapter one.xhtml"; on
					// failure the encoded form is kept as the label.
					pageUrl = URLDecoder.decode(pageUrl, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Logs.unpackerLog.error(e, "Cannot decode URL");
				}
				final EpubBookHtmlPageInfo info = new EpubBookHtmlPageInfo();
				info.label = pageUrl;
				// Indexes run from 0 in spine order, so a page's index equals its spine position.
				info.index = index++;
				htmlInfoList.add(info);
			}

			book.pagination.setPages(htmlInfoList);

			// Each manifest item whose mediaOverlay is "nav" is assigned in turn, so the last one
			// in iteration order ends up in book.manifestItem; with none, it stays unchanged.
			StreamSupport
				.stream(defaultModel.manifest.values())
				.filter(EpubBookUnpacker::isNavItem)
				.forEach(item -> setNavItem(book, item));
		}
		else {
			// Reached when no package file could be parsed, since unpack only logs failed
			// packages.
			throw new IllegalStateException("Book doesn't have any packages or OPF files.");
		}
	}


	private static void parseToc(final EpubBook book, final File bookDir, final Decrypter decrypter) throws IOException {
		final List<String> labelList = new ArrayList<>();

		// Reads the decoded file URLs written by buildPageList, so this must run after it; null
		// labels are skipped.
		for (int i = 0; i < book.pagination.getPageInfoCount(); i++) {
			final String label = book.pagination.getPageLabel(i);
			if (label != null) {
				labelList.add(label);
			}
		}

		final ContentFilesParser parser = new ContentFilesParser(bookDir, decrypter, labelList);
		final ContentFilesParser.ParsedTOC toc = parser.parseToc();
		// A table of contents that had to be generated marks the book dirty.
		if (toc.generated) {
			book.dirty = true;
		}

		book.contents.clear();
		// fixContentsPaths then turns each relative target into a file URI, or replaces a null
		// list with an empty one.
		book.contents = toc.items;
		fixContentsPaths(book);
	}


	// Helper methods

	private static boolean isImageName(@Nullable final String href) {
		if (href == null) {
			return false;
		}
		// Case-sensitive suffix match, so "cover.PNG" or "cover.jpeg" give false.
		return href.endsWith("png") || href.endsWith("jpg") || href.endsWith("gif") || href.endsWith("tiff");
	}

	private static boolean isImageMimeType(final String name) {
		final String extension = FilenameUtils.getExtension(name);
		final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		// An unknown extension gives a null MIME type, which String.valueOf turns into "null", so
		// the result is false.
		return String.valueOf(mimeType).contains("image");
	}

	private static boolean isNavItem(final OpfModel.ManifestItem item) {
		return "nav".equalsIgnoreCase(item.mediaOverlay);
	}

	private static void setNavItem(final EpubBook book, final OpfModel.ManifestItem item) {
		book.manifestItem = item;
	}


	public static EpubBook unpack(File book, Decrypter decrypter, File bookDir) throws IllegalStateException, IOException {
		// Returns null instead of throwing when the archive is not a file or the target directory
		// is missing; bookDir itself must not be null.
		if (book == null || !book.isFile() || !bookDir.exists() || !bookDir.isDirectory()) {
			return null;
		}

		Logs.unpackerLog.info("Unpacking file [%s]", book.getAbsolutePath());
		final EpubBook epub = new EpubBook();

		try {
			final ContainerModel container = new ContainerParser().readContainer(book);
			// The rights expiration date, or null without rights data, is stored as lastModified.
			epub.lastModified = readRightsDate(book);
			final List<ContainerModel.RootFile> rootFiles = container.rootFiles;

			boolean isIBooks = false;
			final List<String> htmlFileNames = new ArrayList<>();
			for (final ContainerModel.RootFile file : rootFiles) {
				// Only package root files are parsed; other root files are ignored.
				if (file.mediaType.equals("application/oebps-package+xml")) {
					try {
						final OpfModel opf = new OpfParser().parseOpf(book, file.fullPath);
						// Records the extracted package file's parent directory, later used to
						// resolve hrefs, the cover and TOC targets.
						opf.ncxPath = new File(bookDir, file.fullPath).getParentFile().getAbsolutePath();
						epub.opfModels.put(file.fullPath, opf);
						final List<OpfModel.MetaObsolete> metaList = opf.metadata.obsoleteMetas;
						String coverId = null;
						// The loop has no break, so the last "cover" meta wins.
						for (final OpfModel.MetaObsolete meta : metaList) {
							if ("cover".equals(meta.name)) {
								coverId = meta.content;
							}
						}

						final Collection<OpfModel.ManifestItem> values = opf.manifest.values();
						for (final OpfModel.ManifestItem item : values) {
							collectHtmlName(item, htmlFileNames);
							checkCoverItem(opf, item, coverId);
							if (item.fallback != null) {
								// Any manifest item with a fallback marks the whole book closed.
								epub.closed = true;
							}
						}

						if (opf.spine.toc != null) {
							// A spine toc reference also marks the book dirty.
							epub.dirty = true;
						}

						if (opf.coverPath != null) {
							// Makes the cover path absolute, e.g. directory "/data/b/OEBPS" and
							// href "img/c.jpg" give "/data/b/OEBPS/img/c.jpg".
							opf.coverPath = opf.ncxPath + "/" + opf.coverPath;
						}

						final OpfModel.RenditionLayout layout = opf.metadata.renditionLayout;

						// A declared rendition layout makes the iBooks display options irrelevant
						if (layout != null) {
							if (layout == OpfModel.RenditionLayout.PREPAGINATED) {
								epub.prepaginated = true;
							}
							// Set for every declared layout, not only pre-paginated, so the
							// display-options file is then skipped; with several packages, one
							// declaring a layout is enough.
							isIBooks = true;
						}
					} catch (XmlPullParserException | IOException e) {
						// A broken package is only logged and skipped; if none parses,
						// buildPageList throws.
						Logs.unpackerLog.error(e, "Cannot parse opf file");
					}
				}
			}

			final ImageResourceLocalEncoder encoder = new ImageResourceLocalEncoder();

			// Must follow the package loop, since openEntryStream reads the finished htmlFileNames
			// list, and must precede parseToc, which reads the extracted files.
			UtilsZip.forEachEntry(book, record -> processZipRecord(bookDir, decrypter, encoder, htmlFileNames, epub, record));

			buildPageList(epub);

			parseToc(epub, bookDir, decrypter);

			// If the options file is missing, epub.prepaginated stays as it was. If it exists, its value
			// replaces the old one.
			if (!isIBooks) {
				// The file is looked up in the extracted directory, so this step must stay after
				// extraction.
				final File iBooksOptsFile = new File(bookDir.getPath() + "/META-INF/com.apple.ibooks.display-options.xml");
				try (FileInputStream iBooksOptsStream = new FileInputStream(iBooksOptsFile)) {
					// The logged value is the flag before the options file replaces it.
					Logs.details.debug("iBooks options file is present; isFixedLayout: %s", epub.prepaginated);
					final IBooksDisplayOptionsParser optsParser = new IBooksDisplayOptionsParser();
					epub.prepaginated = optsParser.parseDisplayOptions(iBooksOptsStream).fixedLayout;
				}
				catch (FileNotFoundException e) {
					// no action performed
				}
			}
		} catch (XmlPullParserException e) {
			// Parser, missing-file and other I/O failures all become an IllegalStateException with
			// the cause attached.
			throwCorrupted(e);
		} catch (FileNotFoundException e) {
			throwCorrupted(e);
		} catch (IOException e) {
			// A full disk is rethrown unchanged so callers can tell it apart from a damaged book.
			if (e.getMessage() != null && e.getMessage().contains("No space left on device")) {
				throw e;
			}

			throwCorrupted(e);
		}

		return epub;
	}

	private static void fixContentsPaths(final EpubBook epub) {
		final List<OpfModel> models = new ArrayList<>(epub.opfModels.values());
		if (models.size() > 0) {
			// Uses the same first package as buildPageList, so TOC targets and page labels share
			// one base directory.
			String ncxPath = models.get(0).ncxPath;
			if (epub.contents == null) {
				epub.contents = new ArrayList<>();
			} else {
				for (final ContentsItem item : epub.contents) {
					// The cast requires every parsed TOC item to carry an EpubContentsTarget.
					final EpubContentsTarget contentsTarget = (EpubContentsTarget) item.getTarget();
					final String relPath = contentsTarget.getPath();
					final File appPath = new File(ncxPath, relPath);
					// Uri.fromFile escapes these characters, e.g. "Text/ch1.xhtml#sec2" would
					// otherwise end as "...ch1.xhtml%23sec2".
					String path = Uri.fromFile(appPath).toString();
					// Restore '#' and '@' escaped by the file Uri
					path = path.replace("%23", "#").replace("%40", "@");
					item.setTarget(new EpubContentsTarget(path));
				}
			}
		}
	}


	private static void throwCorrupted(final Exception exc) throws IllegalStateException {
		// Always throws; the void return only lets callers use it as a statement.
		throw new IllegalStateException("Book file is corrupted", exc);
	}

	// Record management

	private static void processZipRecord(File targetDir, Decrypter decrypter, ImageResourceLocalEncoder encoder, List htmlFileNames, EpubBook epub, UtilsZip.ZipRecord record) {
		Logs.details.debug("[unp] %s", record.getEntry().toString());

		// openEntry supplies the stream that is written under targetDir, already decrypted or
		// encoded as needed.
		UtilsZip.extractEntry(targetDir, record, r -> openEntry(decrypter, encoder, htmlFileNames, r));

		// Mark the book as containing embedded fonts
		String name = record.getEntry().getName();
		// A substring test, so any entry whose name contains ".otf" or ".ttf" anywhere sets
		// epub.ready.
		if (name.contains(".otf") || name.contains(".ttf")) {
			epub.ready = true;
		}
	}

	private static InputStream openEntry(final Decrypter decrypter, final ImageResourceLocalEncoder encoder, final List htmlFileNames, final UtilsZip.ZipRecord record) {
		return openEntryStream(record, decrypter, encoder, htmlFileNames);
	}

	private static InputStream openEntryStream(final UtilsZip.ZipRecord record, final Decrypter decrypter, final ImageResourceLocalEncoder encoder, final List<String> htmlFileNames) {
		final String uri = record.getEntry().getName();
		// Matches on the last path segment only, e.g. entry "OEBPS/Text/ch01.xhtml" counts as HTML
		// if "ch01.xhtml" was collected from any package, whatever its folder.
		final boolean htmlFile = UtilsLang
			.last(Uri.parse(uri).getPathSegments())
			.map(htmlFileNames::contains)
			.orElse(false);

		InputStream stream = record.getInputStream();

		// HTML files are left as stored; every other entry passes through the decrypter when one
		// is given.
		if (decrypter != null && !htmlFile) {
			stream = decryptStream(stream, decrypter);
		}

		// Runs after decryption, so the encoder receives the decrypted bytes of an image entry.
		if (isImageMimeType(uri)) {
			stream = encodeStream(stream, encoder);
		}

		return stream;
	}

	private static InputStream encodeStream(InputStream stream, ImageResourceLocalEncoder encoder) {
		return encoder.encodeStream(stream);
	}

	private static InputStream decryptStream(InputStream stream, Decrypter decrypter) {
		return decrypter != null ? decrypter.decrypt(stream) : stream;
	}


	// Additional info

	@Nullable
	private static Date readRightsDate(final File book) {
		final RightsParser rightsParser = new RightsParser();
		final RightsParser.RightsModel model = rightsParser.readRights(book);
		// Returns null when the rights parser yields no model.
		return model != null ? model.expirationDate : null;
	}


	private static void checkCoverItem(OpfModel opf, OpfModel.ManifestItem item, @Nullable String coverId) {
		// With a cover id, only the item with that id is taken; otherwise an image href whose id
		// or mediaOverlay is in coverNames qualifies. Each match overwrites coverPath, so the last
		// matching item wins.
		if (null != coverId) {
			if (item.id.equals(coverId)) {
				opf.coverPath = item.href;
			}
		} else {
			String id = item.id;
			String mediaOverlay = item.mediaOverlay;
			if (isImageName(item.href) && (coverNames.contains(id) || coverNames.contains(mediaOverlay))) {
				opf.coverPath = item.href;
			}
		}
	}

	private static void collectHtmlName(final OpfModel.ManifestItem item, final List<String> names) {
		// Case-sensitive suffix match that stores only the file name, e.g. "Text/ch01.xhtml" adds
		// "ch01.xhtml", so the list may hold duplicates.
		if (item.href.endsWith(".html") || item.href.endsWith(".htm") || item.href.endsWith(".xhtml")) {
			final List<String> segments = Uri.parse(item.href).getPathSegments();
			names.add(segments.get(segments.size() - 1));
		}
	}

}

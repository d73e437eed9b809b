/*
 * Caches book covers by file path and reads missing ones through the OEB plugin. Entries are weak
 * references, so a collected cover is read again, while a shared sentinel marks paths that gave no
 * image.
 */
package org.geometerplus.fbreader.library;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.geometerplus.fbreader.formats.oeb.OEBPlugin;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.image.ZLImage;

public final class Library {
	public static final int STATE_NOT_INITIALIZED = 0;
	public static final int STATE_FULLY_INITIALIZED = 1;

	/**
	 * Lookups and reads both run under this map's monitor, so concurrent calls are serialized.
	 */
	private static final HashMap<String,WeakReference<ZLImage>> ourCoverMap = new HashMap<String,WeakReference<ZLImage>>();
	private static final WeakReference<ZLImage> NULL_IMAGE = new WeakReference<ZLImage>(null);

	public static ZLImage getCover(final ZLFile file) {
		if (file == null) {
			return null;
		}
		ZLImage image = null;
		synchronized (ourCoverMap) {
			final String path = file.getPath();
			final WeakReference<ZLImage> ref = ourCoverMap.get(path);
			// Identity check against the sentinel; a path marked this way returns null without
			// reading.
			if (ref != NULL_IMAGE) {
				if (ref != null) {
					image = ref.get();
					if (image != null) {
						return image;
					}
				}
				// Reached on a first lookup or after the weak reference was cleared.
				image = null;
				final OEBPlugin oeb = OEBPlugin.getInstance();
				if (oeb != null) {
					image = oeb.readCover(file);
				}
				if (image == null) {
					ourCoverMap.put(path, NULL_IMAGE);
				} else {
					ourCoverMap.put(path, new WeakReference<ZLImage>(image));
				}
			}
		}
		return image;
	}
}

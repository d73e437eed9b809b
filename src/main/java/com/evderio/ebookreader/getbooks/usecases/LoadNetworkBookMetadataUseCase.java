/*
 * Fetches a remote node's metadata through the given FSProvider and, when a cover bitmap comes
 * with it, writes that bitmap as PNG to coverFile. Any exception from the provider becomes a
 * Failure carrying it, an empty result becomes Failure.Unknown, and cover write errors are only
 * logged.
 */
package com.evderio.ebookreader.getbooks.usecases;

import android.graphics.Bitmap;

import com.evderio.ebookreader.clouds.virtualfs.EncodedFsNode;
import com.evderio.ebookreader.clouds.virtualfs.FSProvider;
import com.evderio.ebookreader.logging.Logs;
import com.evderio.ebookreader.readers.plugins.ReaderBookMetadata;
import com.evderio.ebookreader.usecases.BaseUseCase;
import com.evderio.ebookreader.utils.Either;
import com.evderio.ebookreader.utils.Failure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import java8.util.Optional;

public class LoadNetworkBookMetadataUseCase extends BaseUseCase<LoadNetworkBookMetadataUseCase.Request, ReaderBookMetadata> {
	public static class Request {
		private FSProvider provider;
		private EncodedFsNode node;
		private File coverFile;

		public Request(FSProvider provider, EncodedFsNode node, File coverFile) {
			this.provider = provider;
			this.node = node;
			this.coverFile = coverFile;
		}
	}

	@Override
	protected Either<Failure, ReaderBookMetadata> perform(Request params) {
		try {
			Optional<ReaderBookMetadata> metadata = params.provider.getBookMetadata(params.node);
			if (metadata.isPresent()) {
				Bitmap cover = metadata.get().cover;
				if (cover != null) {
					// The cover stays on the returned metadata and is not recycled, so callers can
					// still use it.
					try (OutputStream outputStream = new FileOutputStream(params.coverFile)) {
						cover.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					} catch (IOException e) {
						Logs.getBooksLog.logException(e, "Could not create cover");
					}
				}
				return Either.right(metadata.get());
			}
		} catch (Exception e) {
			return Either.left(new Failure(e));
		}
		// Reached only when the provider returns an empty Optional.
		return Either.left(new Failure.Unknown());
	}
}

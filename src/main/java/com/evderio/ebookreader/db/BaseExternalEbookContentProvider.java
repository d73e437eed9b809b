/*
 * Content provider under a separate external authority whose write, batch and call entry points
 * all do nothing; both the Bundle-based and the selection-based overloads are overridden, so no
 * write path reaches the base class.
 */
package com.evderio.ebookreader.db;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evderio.ebookreader.utils.cpao.BaseContentProvider;

import java.util.ArrayList;

public class BaseExternalEbookContentProvider extends BaseContentProvider {

	@Override
	public String getAuthority() {
		// Differs from the main provider's authority, so URIs for this provider never collide with
		// the main provider's.
		return "com.evderio.ebookreader.external_provider";
	}

	@NonNull
	@Override
	public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		// Returns an empty result array, not null, since the method is declared non-null.
		return new ContentProviderResult[0];
	}

	@Nullable
	@Override
	public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
		// No method is handled; null means no result Bundle.
		return null;
	}

	@Override
	public int delete(@NonNull Uri uri, @Nullable Bundle extras) {
		// Reports zero rows affected; no data changes.
		return 0;
	}

	@Nullable
	@Override
	public Uri insert(@NonNull Uri uri, @Nullable ContentValues v) {
		// null stands for no row inserted.
		return null;
	}

	@Override
	public int update(@NonNull Uri uri, @Nullable ContentValues v, @Nullable Bundle extras) {
		// Zero rows changed, as with delete.
		return 0;
	}

	@NonNull
	@Override
	public ContentProviderResult[] applyBatch(@NonNull String authority, @NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		return new ContentProviderResult[0];
	}

	@Nullable
	@Override
	public Bundle call(@NonNull String authority, @NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
		return null;
	}

	@Override
	public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Nullable
	@Override
	public Uri insert(@NonNull Uri uri, @Nullable ContentValues v, @Nullable Bundle extras) {
		return null;
	}

	@Override
	public int update(@NonNull Uri uri, ContentValues v, String selection, String[] selectionArgs) {
		return 0;
	}
}

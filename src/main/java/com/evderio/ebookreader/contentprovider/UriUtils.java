package com.evderio.ebookreader.contentprovider;

import android.net.Uri;

public class UriUtils {

	/**
	 * Only the last segment is read. It returns -1 when there is none and throws
	 * NumberFormatException when that segment is not numeric.
	 */
	public static long parseId(Uri contentUri) {
        String last = contentUri.getLastPathSegment();
        return last == null ? -1 : Long.parseLong(last);
    }
    
    public static Uri.Builder appendId(Uri.Builder builder, String id) {
        // Long.valueOf throws NumberFormatException for text that is not numeric.
        return appendId(builder, Long.valueOf(id).longValue());
    }
    
    /**
     * Appends a specified ID onto a URI; a negative ID is written as a "-" segment followed by its absolute value.
     */
    public static Uri.Builder appendId(Uri.Builder builder, long id) {
        // For example, -5 is appended as the segments "-" and "5".
        if(id < 0) {
            builder.appendPath("-");
        }
        return builder.appendEncodedPath(String.valueOf(Math.abs(id)));
    }
    
    /**
     * Returns a URI with an appended ID portion.
     */
    public static Uri withAppendedId(Uri contentUri, String id) {
        return withAppendedId(contentUri, Long.valueOf(id).longValue());
    }
    
    /**
     * Returns a URI with an appended ID portion.
     */
    public static Uri withAppendedId(Uri contentUri, long id) {
        return appendId(contentUri.buildUpon(), id).build();
    }
	
}

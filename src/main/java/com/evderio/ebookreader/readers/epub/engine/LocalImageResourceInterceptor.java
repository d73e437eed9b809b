/*
 * Serves local image files to a web view after running their bytes through a decoder. A request
 * path whose extension maps to an image MIME type is opened from disk, decoded and wrapped in a
 * WebResourceResponse. Anything else returns null, which lets the web view load it the usual way.
 */
package com.evderio.ebookreader.readers.epub.engine;

import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.annotation.RequiresApi;

import com.evderio.ebookreader.crypto.ImageResourceLocalDecoder;
import com.evderio.ebookreader.utils.SLogBase;

import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class LocalImageResourceInterceptor {
    private ImageResourceLocalDecoder decoder = new ImageResourceLocalDecoder();

    private String getMimeType(String filename) {
        String extension = FilenameUtils.getExtension(filename);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    private boolean isImage(String filename) {
        // String.valueOf turns an unknown extension's null type into "null", which has no "image",
        // so such files are not intercepted. "cover.jpg" maps to "image/jpeg" and is.
        return String.valueOf(getMimeType(filename)).contains("image");
    }

    @RequiresApi
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        String target = request.getUrl().getPath();

        return loadImageResponse(target);
    }

    public WebResourceResponse loadImageResponse(String target) {
        if (!isLocalImage(target)) {
            return null;
        }
        WebResponse response = null;

        // The target is parsed as a URI and only its path is used as the file to open.
        Uri uri = Uri.parse(target);
        String path = uri.getPath();

        if (path == null) {
            return null;
        }

        String mimeType = getMimeType(path);

        InputStream is = null;
        try {
            is = new FileInputStream(path);
            response = new WebResponse(decoder.decodeStream(is), mimeType);
        } catch (Exception e) {
            SLogBase.rootLog.logThrowableMessage(e, "Cannot load image: " + path);
            IOUtils.closeQuietly(is);
            return null;
        }

        return new WebResourceResponse(response.mimeType, response.contentParams, response.stream);
    }

    protected boolean isLocalImage(String target) {
        return target != null && isImage(target);
    }

    protected static class WebResponse {
        public InputStream stream;
        public String contentParams;
        public String mimeType;
        public String encoding;

        public WebResponse(InputStream stream, String contentType) {
            this(stream, contentType, null);
        }

        public WebResponse(InputStream stream, String contentType, String encoding) {
            this.stream = stream;
            this.encoding = encoding;

            // Split "type/subtype; params" into the mime type and its parameters
            int semicolonPos = contentType.indexOf(';');
            if (semicolonPos >= 0) {
                this.mimeType = contentType.substring(0, semicolonPos).trim();
                this.contentParams = contentType.substring(semicolonPos).trim();
            } else {
                this.mimeType = contentType;
                this.contentParams = null;
            }
        }
    }
}

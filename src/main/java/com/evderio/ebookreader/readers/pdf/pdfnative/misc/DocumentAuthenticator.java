/*
 * Tries a password on a MuPDF document through native code, only when the document asks for one.
 */
package com.evderio.ebookreader.readers.pdf.pdfnative.misc;

import com.artifex.mupdf.fitz.Document;

public class DocumentAuthenticator {

    public boolean authenticate(final Document doc,  final String password) {
        boolean result;
        if(doc.needsPassword()) {
            result = unencrypt(doc, password);
        } else {
            // Documents that need no password also give false.
            result = false;
        }
        return result;
    }

    private native boolean unencrypt(final Document doc, final String password);
}

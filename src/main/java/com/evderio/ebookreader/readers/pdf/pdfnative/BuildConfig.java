package com.evderio.ebookreader.readers.pdf.pdfnative;

public final class BuildConfig {
}

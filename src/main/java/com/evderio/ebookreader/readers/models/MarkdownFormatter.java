/*
 * Turns annotations into Markdown: a level-three heading holding the title, then one bullet per
 * annotation's text in list order, each followed by a blank line.
 */
package com.evderio.ebookreader.readers.models;

import java.util.List;

/**
 * Formats a list of annotations to human-readable Markdown
 */
public class MarkdownFormatter {
    public static String buildMarkdown(String title, List<ReaderAnnotation> annotations) {
        StringBuilder str = new StringBuilder();

        // With title "Notes" and texts "a" and "b" the result is "### Notes\n\n* a\n\n* b\n\n"; an
        // empty list yields only the heading.
        str.append("### ").append(title).append("\n\n");

        annotations.forEach(a -> {
            appendAnnotation(str, a);
        });

        return str.toString();
    }

    private static String annotationLine(ReaderAnnotation a) {
        StringBuilder str = new StringBuilder()
                .append("* ")
                .append(a.text)
                .append("\n\n");

        return str.toString();
    }

    private static void appendAnnotation(StringBuilder str, ReaderAnnotation a) {
        str.append(annotationLine(a));
    }
}

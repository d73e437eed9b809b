/*
 * Stand-in for MuPDF's com.artifex.mupdf.fitz.Page (a native renderer that no registry here
 * serves). Only the members the app calls: bounds, drawing, text with character boxes and search
 * are handed to Apache PDFBox. Coordinates are page space in points, origin top left, y going down.
 */
package com.artifex.mupdf.fitz;

import com.artifex.mupdf.fitz.android.AndroidDrawDevice;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class Page {
    private Document document;
    private final int number;
    private StructuredText text;

    Page(Document document, int number) {
        this.document = document;
        this.number = number;
    }

    /**
     * The crop box, turned by the page rotation, with its top left corner at 0,0.
     */
    public Rect getBounds() {
        PDPage page = document().pdf().getPage(number);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        return new Rect(0, 0,
                turned ? box.getHeight() : box.getWidth(),
                turned ? box.getWidth() : box.getHeight());
    }

    /**
     * Draws the page through ctm onto a white picture of the device's size.
     */
    public void run(AndroidDrawDevice device, Matrix ctm) {
        int width = device.getWidth();
        int height = device.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setBackground(Color.WHITE);
            graphics.clearRect(0, 0, width, height);
            graphics.transform(new AffineTransform(ctm.a, ctm.b, ctm.c, ctm.d, ctm.e, ctm.f));
            document().renderer().renderPageToGraphics(number, graphics);
        } catch (IOException e) {
            throw new RuntimeException("cannot draw page " + number, e);
        } finally {
            graphics.dispose();
        }
        device.drawPixels(image.getRGB(0, 0, width, height, null, 0, width));
    }

    /**
     * Case-insensitive; a space in the needle matches a space or a line end. Gives one box per
     * line that a hit touches.
     */
    public Rect[] search(String needle) {
        List<Integer> codes = new ArrayList<>();
        List<Rect> boxes = new ArrayList<>();
        for (StructuredText.TextBlock block : toStructuredText().getBlocks()) {
            for (StructuredText.TextLine line : block.lines) {
                for (StructuredText.TextSpan span : line.spans) {
                    for (StructuredText.TextChar ch : span.chars) {
                        codes.add(ch.c);
                        boxes.add(ch.bbox);
                    }
                }
                codes.add((int) ' ');
                boxes.add(null);
            }
        }
        int[] wanted = needle.codePoints().map(Character::toLowerCase).toArray();
        List<Rect> hits = new ArrayList<>();
        if (wanted.length == 0) {
            return new Rect[0];
        }
        for (int start = 0; start + wanted.length <= codes.size(); start++) {
            int i = 0;
            while (i < wanted.length && Character.toLowerCase(codes.get(start + i)) == wanted[i]) {
                i++;
            }
            if (i < wanted.length) {
                continue;
            }
            Rect hit = null;
            for (i = start; i < start + wanted.length; i++) {
                Rect box = boxes.get(i);
                if (box == null) {
                    hit = null;
                } else if (hit == null) {
                    hit = new Rect(box.x0, box.y0, box.x1, box.y1);
                    hits.add(hit);
                } else {
                    hit.x0 = Math.min(hit.x0, box.x0);
                    hit.y0 = Math.min(hit.y0, box.y0);
                    hit.x1 = Math.max(hit.x1, box.x1);
                    hit.y1 = Math.max(hit.y1, box.y1);
                }
            }
            start += wanted.length - 1;
        }
        return hits.toArray(new Rect[0]);
    }

    /**
     * Blocks are paragraphs, each line holds one span, and a word gap becomes a space character.
     */
    public StructuredText toStructuredText() {
        // The text is built once per Page and cached, so each call returns the same object. MuPDF
        // builds a new StructuredText on each call.
        if (text == null) {
            TextCollector collector = new TextCollector();
            collector.setStartPage(number + 1);
            collector.setEndPage(number + 1);
            try {
                collector.writeText(document().pdf(), Writer.nullWriter());
            } catch (IOException e) {
                throw new RuntimeException("cannot read the text of page " + number, e);
            }
            text = collector.build();
        }
        return text;
    }

    /**
     * The link annotations of the page: go-to links with their target page, URI links with their
     * address. Read by the native "pdf" library stand-in.
     */
    public Link[] getLinks() {
        PDPage page = document().pdf().getPage(number);
        PDRectangle box = page.getCropBox();
        List<Link> links = new ArrayList<>();
        try {
            for (PDAnnotation annotation : page.getAnnotations()) {
                if (!(annotation instanceof PDAnnotationLink)) {
                    continue;
                }
                PDAnnotationLink link = (PDAnnotationLink) annotation;
                PDRectangle r = link.getRectangle();
                Rect bounds = new Rect(r.getLowerLeftX() - box.getLowerLeftX(), box.getUpperRightY() - r.getUpperRightY(),
                        r.getUpperRightX() - box.getLowerLeftX(), box.getUpperRightY() - r.getLowerLeftY());
                PDAction action = link.getAction();
                PDDestination destination = action instanceof PDActionGoTo
                        ? ((PDActionGoTo) action).getDestination() : link.getDestination();
                if (action instanceof PDActionURI) {
                    links.add(new Link(bounds, -1, ((PDActionURI) action).getURI()));
                } else if (destination instanceof PDPageDestination) {
                    PDPageDestination target = (PDPageDestination) destination;
                    int index = target.getPage() != null
                            ? document().pdf().getPages().indexOf(target.getPage()) : target.getPageNumber();
                    links.add(new Link(bounds, index, null));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("cannot read the links of page " + number, e);
        }
        return links.toArray(new Link[0]);
    }

    /**
     * Only the Java references are dropped, since this stub has no native page to free as MuPDF
     * does. After this, any call that needs the document throws "page is destroyed".
     */
    public void destroy() {
        document = null;
        text = null;
    }

    private Document document() {
        if (document == null) {
            throw new RuntimeException("page is destroyed");
        }
        return document;
    }

    private static class TextCollector extends PDFTextStripper {
        private final List<List<List<StructuredText.TextChar>>> blocks = new ArrayList<>();
        private List<List<StructuredText.TextChar>> block;
        private List<StructuredText.TextChar> line;
        private boolean wordGap;

        @Override
        protected void writeParagraphStart() {
            block = null;
            line = null;
        }

        @Override
        protected void writeLineSeparator() {
            line = null;
        }

        @Override
        protected void writeWordSeparator() {
            wordGap = true;
        }

        @Override
        protected void writeString(String string, List<TextPosition> positions) {
            if (block == null) {
                block = new ArrayList<>();
                blocks.add(block);
            }
            if (line == null) {
                line = new ArrayList<>();
                block.add(line);
                wordGap = false;
            }
            for (TextPosition position : positions) {
                String unicode = position.getUnicode();
                if (unicode == null || unicode.isEmpty()) {
                    continue;
                }
                float x0 = position.getX();
                float y1 = position.getY();
                float x1 = x0 + position.getWidth();
                float y0 = y1 - position.getHeight();
                if (wordGap && !line.isEmpty()) {
                    Rect previous = line.get(line.size() - 1).bbox;
                    line.add(newChar(' ', new Rect(previous.x1, y0, Math.max(previous.x1, x0), y1)));
                }
                wordGap = false;
                int[] codes = unicode.codePoints().toArray();
                float width = (x1 - x0) / codes.length;
                for (int i = 0; i < codes.length; i++) {
                    line.add(newChar(codes[i], new Rect(x0 + i * width, y0, x0 + (i + 1) * width, y1)));
                }
            }
        }

        private static StructuredText.TextChar newChar(int c, Rect bbox) {
            StructuredText.TextChar ch = new StructuredText.TextChar();
            ch.c = c;
            ch.bbox = bbox;
            return ch;
        }

        StructuredText build() {
            List<StructuredText.TextBlock> result = new ArrayList<>();
            for (List<List<StructuredText.TextChar>> lines : blocks) {
                StructuredText.TextBlock textBlock = new StructuredText.TextBlock();
                textBlock.lines = new StructuredText.TextLine[lines.size()];
                for (int i = 0; i < lines.size(); i++) {
                    StructuredText.TextSpan span = new StructuredText.TextSpan();
                    span.chars = lines.get(i).toArray(new StructuredText.TextChar[0]);
                    textBlock.lines[i] = new StructuredText.TextLine();
                    textBlock.lines[i].spans = new StructuredText.TextSpan[]{span};
                }
                result.add(textBlock);
            }
            return new StructuredText(result.toArray(new StructuredText.TextBlock[0]));
        }
    }
}

/*
 * Base for streaming XML readers built on an XmlPullParser. A subclass opens input with parse3 or
 * parseStreamWithBom, which leaves the parser on the first start tag, then tests handlers against
 * the current event. Each onElement variant acts only when the parser is on the named start tag:
 * it runs a start action, passes every following event to an inner action until that element's end
 * tag, then runs an end action. The values map lets the start, inner and end actions of one
 * element share an object keyed by the element name.
 */
package com.evderio.ebookreader.utils.xml;

import android.util.Xml;

import com.evderio.ebookreader.utils.SLogBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {
    // ------------------------------- data

    protected static final Listener alwaysTrue = XmlParser::returnTrue;

    protected static final ListenerVoid noopListener = XmlParser::noop;

    private XmlPullParser parser = null;
    /**
     * Keyed by element name only, so a nested element with the same name overwrites the outer
     * one's entry.
     */
    private Map<String, Object> values = new HashMap<>();

    /**
     * Static, so it switches logging for every parser instance.
     */
    protected static boolean logEnabled = false;

    // ------------------------------- listener

    public interface Listener {
        public boolean check() throws IOException, XmlPullParserException;
    }

    public interface ListenerVoid {
        public void run() throws IOException, XmlPullParserException;
    }

    public interface ListenerNew<T> {
        public T create() throws IOException, XmlPullParserException;
    }

    public interface ListenerObjVoid<T> {
        public void consume(T v) throws IOException, XmlPullParserException;
    }

    public interface ListenerObj<T> {
        public boolean accept(T v) throws IOException, XmlPullParserException;
    }

    public interface Repeater {
    }

    /**
     * Mutable holder: a lambda cannot assign a captured local, but it can set a Ref's value for
     * the enclosing method to read.
     */
    public static class Ref<Inner> {
        public Inner value;
    }

    // ------------------------------- private

    private static void noop() throws IOException, XmlPullParserException { }

    /**
     * A parser error whose message contains the DOCDECL token text is swallowed and next() is
     * called again; any other error propagates.
     */
    private int nextEvent() throws XmlPullParserException, IOException {
        while (true) {
            try {
                return parser.next();
            } catch (XmlPullParserException ex) {
                String msg = ex.getMessage();
                if (msg.contains("Unexpected token (position:DOCDECL")) {
                    // ignore
                } else {
                    throw ex;
                }
            }
        }
    }

    /**
     * The mark is detected and left out of the stream. Its charset wins over defaultCharset, which
     * is used only when none of the five listed marks is found.
     */
    private InputStreamReader createBomReader(InputStream inputStream, String defaultCharset) throws IOException {
        BOMInputStream bomInputStream = new BOMInputStream(inputStream, false,
                ByteOrderMark.UTF_8,
                ByteOrderMark.UTF_16BE,
                ByteOrderMark.UTF_16LE,
                ByteOrderMark.UTF_32BE,
                ByteOrderMark.UTF_32LE);
        return bomInputStream.hasBOM() ?
                new InputStreamReader(bomInputStream, bomInputStream.getBOMCharsetName()) :
                new InputStreamReader(bomInputStream, defaultCharset);
    }

    private static boolean returnTrue() throws IOException, XmlPullParserException {
        return true;
    }

    // ------------------------------- compose

    private static boolean runListener(ListenerVoid listener) throws IOException, XmlPullParserException {
        // Adapts a ListenerVoid to a Listener by always reporting true.
        listener.run();
        return true;
    }

    /**
     * Stores whatever create returns, null included, replacing any earlier entry under the name.
     */
    private void putNewValue(String name, ListenerNew newValue) throws IOException, XmlPullParserException {
        values.put(name, newValue.create());
    }

    private void passValue(ListenerObjVoid acceptor, String name) throws IOException, XmlPullParserException {
        acceptor.consume(values.get(name));
    }

    /**
     * Removing after the end action keeps the entry alive from the element's start to its end
     * only.
     */
    private void passAndRemove(ListenerObjVoid acceptor, String name) throws IOException, XmlPullParserException {
        acceptor.consume(values.get(name));
        values.remove(name);
    }

    /**
     * The accept result is ignored.
     */
    private void passIfPresent(String name, ListenerObj acceptor) throws IOException, XmlPullParserException {
        Object v = values.get(name);
        if (v != null) {
            acceptor.accept(v);
        }
    }

    /**
     * A null result leaves the map unchanged, so an earlier entry under the name stays visible to
     * the inner action.
     */
    private void storeCreatedIfNotNull(ListenerNew createValue, String name) throws IOException, XmlPullParserException {
        Object created = createValue.create();
        if (created != null) {
            values.put(name, created);
        }
    }

    private void storeCreatedIfNotNullAgain(ListenerNew createValue, String name) throws IOException, XmlPullParserException {
        Object created = createValue.create();
        if (created != null) {
            values.put(name, created);
        }
    }

    private void passValueIfPresent(String name, ListenerObjVoid acceptor) throws IOException, XmlPullParserException {
        if (values.get(name) != null) {
            acceptor.consume(values.get(name));
        }
    }

    // ------------------------------- protected

    protected void logDebug(String message, Object... params) {
        // Formatting uses Locale.ENGLISH and happens only while logEnabled is set.
        if (logEnabled) {
            SLogBase.rootLog.verboseFormat("xml-parser", String.format(Locale.ENGLISH, message, params));
        }
    }

    /**
     * The listener's return value is ignored by onElementBlock.
     */
    protected boolean onElement(String name, Listener listener) throws XmlPullParserException, IOException {
        return onElementBlock(name, noopListener, listener, noopListener);
    }

    protected boolean onElementSimple(String name, ListenerVoid onElement) throws XmlPullParserException, IOException {
        return onElementWithAll(name, noopListener, onElement, noopListener);
    }

    protected boolean onElementWithEnd(String name, ListenerVoid onStart, Listener onText) throws XmlPullParserException, IOException {
        return onElementBlock(name, onStart, onText, noopListener);
    }

    /**
     * Returns false without moving the parser unless it is on a START_TAG with this name;
     * otherwise it leaves the parser on the element's END_TAG. Inner actions see text and child
     * tags alike. One that hands a child to a nested onElement call or to skipElement moves the
     * parser past that child's end tag, so the child's END_TAG is not met here.
     */
    protected boolean onElementBlock(String name, ListenerVoid onStart, Listener onText, ListenerVoid onEnd) throws XmlPullParserException, IOException {
        if (this.parser.getEventType() == XmlPullParser.START_TAG && this.getElementName().equals(name)) {
            // The id attribute is read only for the log line.
            String id = this.parser.getAttributeValue(null, "id");
            this.logDebug("on(" + name + ") start %s", id == null ? "" : ("(id: " + id + ")"));
            onStart.run();
            while (true) {
                int eventType = nextEvent();
                if (eventType == XmlPullParser.END_TAG && this.getElementName().equals(name)) {
                    break;
                }
                // Runs on every event after the start tag, including whitespace text and child
                // END_TAGs.
                onText.check();
            }
            onEnd.run();
            this.logDebug("on(" + name + ") end");
            return true;
        }
        return false;
    }

    protected boolean onElementWithStartEnd(String name, ListenerVoid onStart, ListenerVoid onElement) throws XmlPullParserException, IOException {
        return onElementWithAll(name, onStart, onElement, noopListener);
    }

    /**
     * onElement runs for each inner event and onEnd once after the end tag, as they are passed
     * to onElementBlock.
     */
    protected boolean onElementWithAll(String name, ListenerVoid onStart, ListenerVoid onElement, ListenerVoid onEnd) throws XmlPullParserException, IOException {
        // runListener turns the void inner action into the Listener that onElementBlock expects.
        return onElementBlock(name, onStart, () -> runListener(onElement), onEnd);
    }

    // stores the value created at the element start and passes it on for each event inside the element
    protected <T> boolean onElementValue(String name, ListenerNew<T> createValue, ListenerObj<T> onElement) throws XmlPullParserException, IOException {
        // With no entry under the name, the inner action is skipped for each event.
        return onElementWithStartEnd(name,
            () -> storeCreatedIfNotNull(createValue, name),
            () -> passIfPresent(name, onElement)
        );
    }

    protected <T> boolean onElementValueVoid(String name, ListenerNew<T> createValue, ListenerObjVoid<T> onElement) throws XmlPullParserException, IOException {
        return onElementWithStartEnd(name,
                () -> storeCreatedIfNotNullAgain(createValue, name),
                () -> passValueIfPresent(name, onElement)
        );
    }

    /**
     * Example: for <book>, createValue runs at the start tag and its result is stored under
     * "book". Each inner event passes it to onElement, and at </book> onEnd gets it before the
     * entry is removed.
     */
    protected <T> boolean onElementValueStore(String name, ListenerNew<T> createValue, ListenerObjVoid<T> onElement, ListenerObjVoid<T> onEnd) throws XmlPullParserException, IOException {
        return onElementWithAll(name,
                () -> putNewValue(name, createValue),
                () -> passValue(onElement, name),
                () -> passAndRemove(onEnd, name)
        );
    }

    /**
     * Only onStart acts, while the parser still sits on the start tag and its attributes can be
     * read. Everything up to the end tag is consumed unhandled.
     */
    protected boolean onElementWithoutChildren(String name, ListenerVoid onStart) throws XmlPullParserException, IOException {
        return onElementBlock(name, onStart, alwaysTrue, noopListener);
    }

    /**
     * Acts only on a TEXT event and reports whether it did, leaving the parser where it is.
     */
    protected boolean onText2(ListenerObjVoid<String> onText) throws XmlPullParserException, IOException {
        if (parser.getEventType() == XmlPullParser.TEXT)
        {
            String token = getElementText();
            logDebug("onText(): %s", token);
            onText.consume(token);
            return true;
        }
        return false;
    }

    /**
     * From a START_TAG, counts open tags until the matching END_TAG, where the parser is left.
     * Example: <a><b/></a> gives depth 1, then 2 at <b>, 1 at its end, and 0 at </a>. On any other
     * event it does nothing yet still returns true.
     */
    protected boolean skipElement() throws XmlPullParserException, IOException {
        if (parser.getEventType() == XmlPullParser.START_TAG)
        {
            int depth = 1;
            while (depth != 0) {
                switch (nextEvent()) {
                    case XmlPullParser.END_TAG: depth -= 1; break;
                    case XmlPullParser.START_TAG: depth += 1; break;
                }
            }
        }
        return true;
    }

    protected String getElementName() {
        return parser.getName();
    }

    protected String getElementText() {
        return parser.getText();
    }

    protected String getAttribute(String name) {
        return getAttributeNs(null, name);
    }

    protected String getAttributeNs(String ns, String name) {
        return parser.getAttributeValue(ns, name);
    }

    protected void parse3(InputStream inputStream, String encoding, boolean isNamespaceAware) throws XmlPullParserException, IOException {
        parseStreamWithBom(inputStream, encoding, isNamespaceAware, false);
    }

    /**
     * Each call makes a fresh parser, replacing any earlier one; the values map is kept.
     */
    protected void parseStreamWithBom(InputStream inputStream, String encoding, boolean isNamespaceAware, boolean needToCheckForBOM) throws XmlPullParserException, IOException {
        parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, isNamespaceAware);

        if (needToCheckForBOM) {
            // With the BOM check, the reader's charset overrides encoding whenever a mark is
            // found. Without it, the parser gets the raw stream and the encoding as given.
            parser.setInput(createBomReader(inputStream, encoding));
        }
        else {
            parser.setInput(inputStream, encoding);
        }

        // Skips the prolog, comments and whitespace to the root start tag, so an onElement call
        // for the root can follow at once.
        parser.nextTag();
    }


    /**
     * Calls that read the current event fail after this until a parse method runs again.
     */
    protected void release() {
        parser = null;
    }

    protected boolean isStartTag() throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.START_TAG;
    }
}

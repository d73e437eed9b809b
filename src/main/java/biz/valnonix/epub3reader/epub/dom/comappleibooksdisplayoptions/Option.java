/*
 * Names used to find an option element named "fixed-layout" whose text is "true"; the fields are
 * mutable statics.
 */
package biz.valnonix.epub3reader.epub.dom.comappleibooksdisplayoptions;

/**
 * &lt;option name="fixed-layout"&gt;true&lt;/option&gt;
 */
public class Option {

    public static String XML_TAG = "option";
    public static String XML_ATR_NAME = "name";
    public static String XML_ATR_NAME_VALUE_FIXED_LAYOUT = "fixed-layout";
    public static String XML_TRUE = "true";
}

/*
 * Holds shared values: the JavaScript interface name string and a buffer size of 8192.
 */
package biz.valnonix.epub3reader;

public class Constants {
    public final static String JSINTERFACE_NAME = "JSInterface";
    public static final int BUFFER_SIZE = 8192;

}

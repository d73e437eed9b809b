/*
 * Turns a stored stream of book data into a readable stream.
 */
package biz.valnonix.epub3reader.epub;

import java.io.InputStream;

public interface Decrypter {
    public InputStream decrypt(InputStream in);
}

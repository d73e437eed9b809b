/*
 * Decrypter that returns the input stream itself, unchanged and unwrapped.
 */
package biz.valnonix.epub3reader.epub;

import java.io.InputStream;

public class StubDecrypter implements Decrypter {
    @Override
    public InputStream decrypt(InputStream in) {
        return in;
    }
}

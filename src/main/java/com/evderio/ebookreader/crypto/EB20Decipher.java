/*
 * Recognizes enciphered book content by a fixed header and passes it to a native library with a
 * device-bound key. buildDeviceInfo hashes digits from build properties plus a stored seed, and
 * deriveKey keeps the tail of that hash. getKey caches the key for decipherStream, while
 * fetchRequestId derives it afresh for the native getRequestId, whose result the image encoder and
 * decoder use.
 */
package com.evderio.ebookreader.crypto;

import android.content.Context;
import android.os.Build;

import com.evderio.ebookreader.EbookReaderAppBase;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.readers.Logs;
import com.evderio.ebookreader.utils.NativeLibs;
import com.evderio.ebookreader.utils.UtilsString;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class EB20Decipher {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object.
     */
    private static volatile EB20Decipher instance;

    static {
        // Runs on first use of the class, so the native methods are bound before any call.
        NativeLibs.loadLibrary(EbookReaderAppBase.getAppContext(), "decipher");
    }

    // The key is the last 6 characters of a value derived from the device build properties.
    private static byte[] deriveKey() {
        String info = buildDeviceInfo();
        // The hash must yield at least six characters or substring throws; getBytes uses the
        // platform default charset.
        return info.substring(info.length() - 6).getBytes();
    }

    private static String buildDeviceInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("355");
        // Each field adds one digit, its length mod 10: a BOARD of 12 characters adds 2.
        sb.append(Build.BOARD.length() % 10);
        sb.append(Build.BRAND.length() % 10);
        sb.append(getAbi().length() % 10);
        sb.append(Build.DEVICE.length() % 10);
        sb.append(Build.DISPLAY.length() % 10);
        sb.append(Build.HOST.length() % 10);
        sb.append(Build.ID.length() % 10);
        sb.append(Build.MANUFACTURER.length() % 10);
        sb.append(Build.MODEL.length() % 10);
        sb.append(Build.PRODUCT.length() % 10);
        sb.append(Build.TAGS.length() % 10);
        sb.append(Build.TYPE.length() % 10);
        sb.append(Build.USER.length() % 10);
        sb.append(getPrefsSeed());
        return UtilsString.hash(sb.toString());
    }

    private static String getAbi() {
        final String[] allAbis = Build.SUPPORTED_ABIS;
        final String[] abis32Bits = Build.SUPPORTED_32_BIT_ABIS;
        // On a 64-bit-only device the 32-bit list is empty, so the first of all ABIs is used.
        if (abis32Bits != null && abis32Bits.length > 0) {
            return abis32Bits[0];
        } else {
            return allAbis[0];
        }
    }

    /**
     * Filled on the first getKey call and never refreshed, even if the stored seed changes.
     */
    private static byte[] key = null;

    private static byte[] getKey() {
        if (key == null) {
            key = deriveKey();
        }
        return key;
    }

    private static long getPrefsSeed() {
        return EbookReaderPrefs.General.getInitTime();
    }


    private static final byte[] header = "EB20FBReader".getBytes();
    /**
     * Reused by every decipherStream call on this singleton.
     */
    private final byte[] headerBuffer = new byte[header.length];

    private static boolean matchesHeader(byte[] headerBuffer) {
        for (int i = 0; i < header.length; ++i) {
            if (headerBuffer[i] != header[i]) {
                return false;
            }
        }
        return true;
    }

    private static native String getRequestId(byte[] header);

    public static EB20Decipher getInstance() {
        if (instance == null) {
            synchronized (EB20Decipher.class) {
                if (instance == null) {
                    instance = new EB20Decipher();
                }
            }
        }
        return instance;
    }

    /**
     * Loads the native library with the given application context, which can deploy a copy from
     * the assets when the system has none (a library that is already loaded stays as it is).
     */
    public void init(Context context) {
        NativeLibs.loadLibrary(context, "decipher");
    }

    /**
     * The id the store knows this device by: the request id the native library makes for this
     * device (the older code sends the same value as its device id).
     */
    public static String getDeviceId() {
        return fetchRequestId();
    }

    public static String fetchRequestId() {
        return getRequestId(deriveKey());
    }

    /**
     * The older callers' name for fetchRequestId.
     */
    public String getRequestStringID(Context context) {
        return fetchRequestId();
    }

    private static native byte[] decipher(byte[] data, byte[] key);

    public InputStream decipherStream(InputStream stream) {
        // The buffer and mark let the header check read ahead and then reset to byte zero.
        BufferedInputStream bufferedInputStream = new BufferedInputStream(stream, 128);
        bufferedInputStream.mark(128);

        try {
            int readResult = bufferedInputStream.read(headerBuffer);
            boolean isHeader = matchesHeader(headerBuffer);
            // A read shorter than the header counts as no header, even on a longer stream.
            boolean readLengthAsHeader = readResult == headerBuffer.length;
            if (!isHeader || !readLengthAsHeader) {
                // Non-enciphered content is returned rewound and unchanged.
                bufferedInputStream.reset();
                return bufferedInputStream;
            }
        } catch (Exception e) {
            Logs.readerLog.warnThrowableMessage(e, "Cannot decipher stream");
            return stream;
        }

        byte[] data = null;

        try {
            // Rewinds so the native routine receives the header too, and holds the whole stream in
            // memory.
            bufferedInputStream.reset();
            data = IOUtils.toByteArray(bufferedInputStream);
        } catch (IOException e) {
            Logs.readerLog.warnThrowableMessage(e, "Cannot decipher stream");
        }
        // Data no longer than the header, or a failed read, yields null.
        if (data != null && data.length > header.length) {
            byte[] jniDeciphered = decipher(data, getKey());
            return new ByteArrayInputStream(jniDeciphered);
        }

        return null;
    }
}

/*
 * Base64-decodes the input, XORs it with the key's bytes repeated cyclically, and builds a String
 * from the result in the platform default charset.
 */
package com.evderio.ebookreader.utils;

import android.util.Base64;

public class StringXORProcessor{
    private static byte[] base64Decode (String input) {
        return Base64.decode(input, Base64.DEFAULT);
    }

    public static String decodeWithKey(String input, String key) {
        return new String(xorBytes(base64Decode(input), key.getBytes()));
    }

    private static byte[] xorBytes(byte[] input, byte[] key){
        byte[] output = new byte[input.length];
        for(int i=0; i < input.length; i++) {
            // Key bytes repeat: with a 3-byte key, input byte 4 uses key byte 1.
            output[i] = (byte)(input[i] ^ key[i % key.length]);
        }
        return output;
    }
}

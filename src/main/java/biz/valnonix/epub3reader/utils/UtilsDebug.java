/*
 * Debug switch that always returns false and has no other branch.
 */
package biz.valnonix.epub3reader.utils;

public class UtilsDebug {

    public static boolean shouldFailDecipher() {
        return false;
    }

}

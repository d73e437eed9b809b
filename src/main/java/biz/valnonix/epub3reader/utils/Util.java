/*
 * Range helpers that accept the two bounds in either order and count both ends as inside.
 */
package biz.valnonix.epub3reader.utils;

public class Util {

    /**
     * Example: isBetween(5, 10, 0) is true.
     */
    public static boolean isBetween(int num, int val1, int val2) {
        int max = Math.max(val1, val2);
        int min = Math.min(val1, val2);
        return (min <= num) && (num <= max);
    }

    public static float clamp(float num, float val1, float val2) {
        float max = Math.max(val1, val2);
        float min = Math.min(val1, val2);
        if (num < min) num = min;
        if (num > max) num = max;
        return num;
    }

    /**
     * Example: clamp(15, 10, 0) returns 10.
     */
    public static int clamp(int num, int val1, int val2) {
        int max = Math.max(val1, val2);
        int min = Math.min(val1, val2);
        if (num < min) num = min;
        if (num > max) num = max;
        return num;
    }

}

/*
 * Holds the font-size range, default and step, with STEP_DOWN the negation of STEP_UP so that
 * steps up and down are symmetric.
 */
package com.belnevo.ebookreader.preferences;

public final class EpubConstants {
    public static final class FontSize {
        public static final int MIN = 50;
        public static final int DEFAULT = 100;
        public static final int MAX = 325;
        public static final int STEP_UP = 25;
        public static final int STEP_DOWN = -STEP_UP;
    }
}

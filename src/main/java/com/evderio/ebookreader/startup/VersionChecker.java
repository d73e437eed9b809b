/*
 * Groups empty nested classes with a feature enum whose one constant stores a fixed flag.
 */
package com.evderio.ebookreader.startup;

public class VersionChecker {
    private static final class Platforms {
    }

    private static final class Tokens {
    }

    public static class Message {
    }

    public enum AppFeature {
        /**
         * Constructed with true, so its enabled field holds true.
         */
        ANNOTATIONS_SYNC_OLD(true);

        private final boolean enabled;

        AppFeature(boolean enabled) {
            this.enabled = enabled;
        }
    }
}

package com.evderio.ebookreader.dev;

/**
 * Feature flags, derived from the build flavor name.
 */
public class FeatureFlags {
    private static boolean lenovoDevice;
    private static boolean tclDevice;
    private static boolean oemDevice;

    static {
        // The flavor is lowercased before matching, giving "androidproduction", which contains
        // neither tag. With this value every OEM-derived flag below starts from false.
        String flavor = "androidProduction";
        lenovoDevice = flavor.toLowerCase().contains("android_lenovo");
        tclDevice = flavor.toLowerCase().contains("android_tcl");
        // Nested classes read these fields. Their first use triggers this initializer, so the
        // fields are already set.
        oemDevice = lenovoDevice || tclDevice;
    }

    static boolean isTclDevice() {
        return tclDevice;
    }

    /**
     * EPUB reader feature flags.
     */
    public static class Epub {
        /**
         * Values are fixed when each nested class initializes. The fields are public and can be
         * reassigned at runtime.
         */
        public static boolean enabled = lenovoDevice;
        public static boolean useLegacyParser = false;
        public static int marginSize = oemDevice ? 17 : 10;
        /**
         * Scroll factor of the reader's drag scrolling, in tenths: 10 moves one to one. The
         * developer dialog changes it at runtime.
         */
        public static int scrollFactor = 10;
        public static boolean lenovoEpub = lenovoDevice;
        public static boolean useLegacyRenderer = false;
    }

    /**
     * Sync feature flags.
     */
    public static class Sync {
        /**
         * No initializer, so false until assigned.
         */
        public static boolean enabled;
        public static boolean autoSync = true;
        public static boolean conflictResolution = false;
        /**
         * Lets the reader sync annotations when the sync settings allow it.
         */
        public static boolean forceSync = true;
        /**
         * Selects the development sync server instead of the production one.
         */
        public static boolean useDevSyncServer = false;
    }

    /**
     * Reader controls visibility.
     */
    public static class Controls {
        public static boolean showToolbar = oemDevice;
        public static boolean showSearch = lenovoDevice;
        /**
         * Same as !tclDevice, read through the accessor.
         */
        public static boolean showNightMode = !isTclDevice();
        public static boolean showFontPicker = lenovoDevice;
        public static boolean showMargins = oemDevice;
        public static boolean showProgress = lenovoDevice;
        public static boolean showBookmarks = oemDevice;
        public static boolean showHighlights = oemDevice;
        public static boolean showNotes = lenovoDevice;
        public static boolean showPageNumbers = oemDevice;
        public static boolean showTableOfContents = !lenovoDevice;
        public static boolean showBrightness = lenovoDevice;
        public static boolean showVolume = oemDevice;
        public static boolean showZoom = lenovoDevice;
        public static boolean showRotation = !lenovoDevice;
        public static boolean showStatusBar = true;
        public static boolean showFullscreen = !oemDevice;
        public static boolean storeEnabled = true;
        public static boolean shopSectionEnabled = false;
        public static boolean freeSectionEnabled = true;
        public static boolean displayCutoutPadding = true;
        public static boolean drawerTouchLocked = false;
        public static boolean editTextWorkaround = oemDevice;
        public static boolean inputExtras = oemDevice;
        public static boolean lightNavDrawerScrim = oemDevice;
        public static boolean materialProgressBar = true;
        public static boolean lenovoMenuControls = lenovoDevice;
        public static boolean menuControls = lenovoDevice;
        public static boolean pageControls = lenovoDevice;
        public static boolean swipeControls = lenovoDevice;
        public static boolean tapControls = true;
    }

    /**
     * Data feature flags.
     */
    public static class Data {
        public static boolean cacheEnabled = oemDevice;
        public static boolean backupEnabled = oemDevice;
        /**
         * Sends the device id instead of the push token with the store's device actions.
         */
        public static boolean enabled = false;
    }

    /**
     * Developer feature flags.
     */
    public static class Dev {
        /**
         * No initializer, so false until assigned.
         */
        public static boolean enabled;
    }

    /**
     * Store feature flags.
     */
    public static class Store {
        public static boolean enabled = true;
        public static boolean showBanner = true;
        public static boolean showStore = true;
    }

    /**
     * Authentication feature flags.
     */
    public static class Auth {
        public static boolean enabled = oemDevice;
    }
}

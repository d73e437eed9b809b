/*
 * Getters and setters for reader-wide settings: whether the guide shows on every opening, whether
 * EPUB scrolling is disabled, volume-button mode, brightness, and day or night mode.
 */
package com.evderio.ebookreader.readers.listeners;

import com.evderio.ebookreader.readers.constants.DayNightMode;

public interface ReaderSettingsInnerListener {

    /**
     * Groups the automatic flag and the manual level, so setBrightness and getBrightness pass both
     * as one object.
     */
    class BrightnessProperties {
        public boolean automatic;
        public float brightness;

        public BrightnessProperties(boolean automatic, float brightness) {
            this.automatic = automatic;
            this.brightness = brightness;
        }
    }

    void setGuideShownOnEveryOpening(boolean shown);

    boolean isEpubScrollDisabled();

    boolean isVolumeButtonsMode();

    void setVolumeButtonsMode(boolean enabled);

    void setBrightness(BrightnessProperties properties);

    BrightnessProperties getBrightness();

    void setDayNightMode(DayNightMode mode);

    void setEpubScrollDisabled(boolean disabled);

    boolean isGuideShownOnEveryOpening();

    DayNightMode getDayNightMode();
}

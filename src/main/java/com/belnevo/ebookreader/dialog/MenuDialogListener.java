/*
 * Callbacks that menu dialogs use to read starting values and report the user's choices back to
 * the host. The Init methods are read while a dialog builds its view, and the OkClick, Submit and
 * Change methods report results. Brightness values are fractions from 0 to 1, as the brightness
 * dialog uses them.
 */
package com.belnevo.ebookreader.dialog;

import com.jalvator.ebooks.ebookreader.model.EpubAnnotation;

import java.util.List;

public interface MenuDialogListener {
    // Preferences
    public void onPreferencesBackgroundClick();

    public void onPreferencesTextColorClick();

    public void onPreferencesFontClick();

    public void onPreferencesVolumeButtonsClick(boolean isChecked);

    boolean isPreferencesVolumeButtonsEnabled();

    // Social Sharing
    public void onSocialFacebookClick();

    public void onSocialTwitterClick();

    public void onSocialGooglePlusClick();

    public void onSocialMailClick();

    // Brightness
    public void onBrightnessChange(float value);

    /**
     * Carries the final values from OK, or the starting values on close; onBrightnessChange
     * carries the previews in between.
     */
    public void onBrightnessSubmit(float value, boolean isAuto);

    public float onBrightnessInit();

    public boolean onBrightnessInitAuto();

    // BackgroundColor
    int onBackgroundColorInit();

    void onBackgroundColorOkClick(int color);

    // Text color
    int onTextColorInit();

    void onTextColorOkClick(int color);

    // Fonts
    int onFontFamilyInit();

    /**
     * index is a row position in the FontTypeUtils font list.
     */
    void onFontFamilyOkClick(int index);

    // Note
    EpubAnnotation onCreateNote();

    void onSaveNote(EpubAnnotation note);

    void onUpdateNote(EpubAnnotation note);

    void onDeleteNote(EpubAnnotation epubAnnotation);

    List<EpubAnnotation> onGetNotes();

    List<EpubAnnotation> onGetNotes(int spineIndex, int minSpinePercent, int maxSpinePercent);
}

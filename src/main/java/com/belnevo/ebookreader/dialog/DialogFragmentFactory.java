/*
 * Creates menu dialog fragments by tag. A static map, built once when the class loads, links each
 * supported DialogFragmentTag to a fragment class. newInstance looks the class up, constructs it
 * reflectively through its no-argument constructor and attaches the given Bundle as arguments.
 * Seven tags, such as LOGOUT and NOTE, have no entry.
 */
package com.belnevo.ebookreader.dialog;

import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

import com.belnevo.ebookreader.dialog.alert.BookErrorDialogFragment;
import com.belnevo.ebookreader.dialog.alert.GetGooglePlusDialogFragment;
import com.belnevo.ebookreader.dialog.alert.NoConnectionDialogFragment;
import com.belnevo.ebookreader.dialog.alert.ShareCancelDialogFragment;
import com.belnevo.ebookreader.dialog.alert.ShareErrorDialogFragment;
import com.belnevo.ebookreader.dialog.alert.ShareSuccessDialogFragment;
import com.belnevo.ebookreader.dialog.alert.ShareSuccessTweetDialogFragment;

import java.util.HashMap;

public final class DialogFragmentFactory {
    /**
     * 15 of the 22 tags are registered; lookups of the other tags return null.
     */
    private static HashMap<DialogFragmentTag, Class<? extends DialogFragment>> mDialogSettingsMap = new HashMap<DialogFragmentTag, Class<? extends DialogFragment>>();

    static{
        mDialogSettingsMap.put(DialogFragmentTag.BRIGHTNESS, BrightnessDialogFragment.class);
        mDialogSettingsMap.put(DialogFragmentTag.PREFERENCES, PreferencesDialogFragment.class);
        mDialogSettingsMap.put(DialogFragmentTag.BACKGROUND_COLOR, BackgroundColorDialogFragment.class);
        mDialogSettingsMap.put(DialogFragmentTag.TEXT_COLOR, TextColorDialogFragment.class);
        mDialogSettingsMap.put(DialogFragmentTag.FONT_FAMILY, FontFamilyDialogFragment.class);
        mDialogSettingsMap.put(DialogFragmentTag.NOTE_COMMON, NoteCommonDialogFragment.class);
        mDialogSettingsMap.put(DialogFragmentTag.TEXT_SEARCH_NAVIGATION, TextSearchNavigationDialogFragment.class);
        mDialogSettingsMap.put(DialogFragmentTag.SOCIAL_SHARING, SocialSharingDialogFragment.class);
        mDialogSettingsMap.put(DialogFragmentTag.NO_NETWORK_CONNECTION, NoConnectionDialogFragment.class);
        mDialogSettingsMap.put(DialogFragmentTag.SHARE_SUCCESS, ShareSuccessDialogFragment.class);
        mDialogSettingsMap.put(DialogFragmentTag.SHARE_SUCCESS_TWEET, ShareSuccessTweetDialogFragment.class);
        mDialogSettingsMap.put(DialogFragmentTag.SHARE_ERROR, ShareErrorDialogFragment.class);
        mDialogSettingsMap.put(DialogFragmentTag.SHARE_CANCEL, ShareCancelDialogFragment.class);
        mDialogSettingsMap.put(DialogFragmentTag.GET_GPLUS, GetGooglePlusDialogFragment.class);
        mDialogSettingsMap.put(DialogFragmentTag.BOOK_ERROR, BookErrorDialogFragment.class);
    }

    public static AbstractDialogFragment newInstance(DialogFragmentTag tag, Bundle data){
        AbstractDialogFragment alertDialogFragment = null;

        try {
            // An unmapped tag throws NullPointerException here. A class that isn't an
            // AbstractDialogFragment, or that lacks an accessible no-argument constructor, throws
            // as well, and each case is caught below.
            alertDialogFragment = (AbstractDialogFragment) mDialogSettingsMap.get(tag).newInstance();
            // data may be null; AbstractDialogFragment substitutes an empty Bundle when it reads
            // the arguments.
            alertDialogFragment.setArguments(data);
        } catch (Exception e) {
            // Any failure yields null, so callers must check the result before showing it.
            alertDialogFragment = null;
        }

        return alertDialogFragment;
    }
}

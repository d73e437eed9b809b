/*
 * Font picker dialog that shows the FontTypeUtils font names as a single-choice list. It
 * preselects and scrolls to the index the listener returns from onFontFamilyInit. The OK button
 * reports the checked row's position through onFontFamilyOkClick and then dismisses.
 */
package com.belnevo.ebookreader.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import biz.valnonix.epub3reader.utils.FontTypeUtils;

import com.evderio.ebookreader.R;

public class FontFamilyDialogFragment extends AbstractDialogFragment {

    @Override
    protected Bundle getDialogSettings(Bundle args) {
        Bundle dialogSettings = new Bundle();
        dialogSettings.putInt(DialogSettings.TITLE.name(), R.string.dialog_fonts_title);
        dialogSettings.putInt(DialogSettings.LAYOUT.name(), R.layout.dialog_fonts);
        dialogSettings.putInt(DialogSettings.HEADER_VISIBILITY.name(), View.VISIBLE);
        dialogSettings.putBoolean(DialogSettings.DIM_BEHIND.name(), false);
        dialogSettings.putBoolean(DialogSettings.CANCELABLE.name(), false);
        return  dialogSettings;
    }

    @Override
    protected void setUpContent(View content) {
        if (content != null) {
            // Find the ListView resource.
            final ListView lvMain = (ListView) content.findViewById(R.id.listview);
            // Single-choice mode lets setItemChecked and getCheckedItemPosition track exactly one
            // row.
            lvMain.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(),
                    android.R.layout.simple_list_item_single_choice, FontTypeUtils.getFontTypes());

            lvMain.setAdapter(adapter);

            int selectedPosition = getCheckedIndex();
            // Checks the row and also scrolls the list so the current font is visible when the
            // dialog opens.
            lvMain.setItemChecked(selectedPosition, true);
            lvMain.setSelection(selectedPosition);

            // OK Button
            final Button okButton = (Button) content.findViewById(R.id.button_ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedIndex = lvMain.getCheckedItemPosition();
                    // With no row checked the position is INVALID_POSITION, and the dialog then
                    // closes without reporting anything.
                    if (selectedIndex != ListView.INVALID_POSITION) {
                        getListener().onFontFamilyOkClick(selectedIndex);
                    }
                    dismiss();
                }
            });
        }
    }

    /**
     * The listener's index is used directly as a row position, so it must match positions in the
     * FontTypeUtils list.
     */
    private int getCheckedIndex(){
        return getListener().onFontFamilyInit();
    }
}

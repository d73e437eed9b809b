/*
 * Base for the app's full-screen dialogs. The constructor turns off background dimming, installs a
 * shared frame with a title, a header and a close button, and wires that frame. Subclasses then
 * add their own body with setContent. Show and hide swallow exceptions, so a failed call leaves
 * the dialog as it was instead of crashing.
 */
package com.cyneren.ebooks.ebookreader.library.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evderio.ebookreader.R;

public abstract class SimpleEBookReaderDialog extends Dialog {

    private LinearLayout mHeader;
    private TextView mTitle;

    protected SimpleEBookReaderDialog(Context context) {
        this(context, R.style.ThemeMyDialog_NoTitleBar_Fullscreen);
    }

    protected SimpleEBookReaderDialog(Context context, int theme) {
        super(context, theme);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.dialog_main);
        initDialog();
    }

    protected void setContent(int id){
        LayoutInflater inflater = getLayoutInflater();
        // Subclass layouts are inflated into this container of the shared frame, so they sit
        // inside the common header and close button.
        ViewGroup v = (RelativeLayout)findViewById(R.id.dialog_main_layout_paste_other);
        inflater.inflate(id, v);
    }

    protected void initDialog(){
        mTitle = (TextView)findViewById(R.id.title_dialog_main);
        mHeader = (LinearLayout)findViewById(R.id.header_dialog_main);
        ImageButton closeButton = (ImageButton) findViewById(R.id.dialog_main_btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The close button hides rather than dismisses, so the same dialog and its views
                // can be shown again later.
                hide();
            }
        });
    }

    protected void setTitleEBookReaderTitle(String title){
        mTitle.setText(title);
    }

    protected void setVisibilityHeader(int visibilityHeader){
        mHeader.setVisibility(visibilityHeader);
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hide() {
        try {
            super.hide();
        } catch (Exception e) {

        }
    }

}

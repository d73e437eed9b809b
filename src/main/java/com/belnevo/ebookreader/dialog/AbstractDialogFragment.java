/*
 * Shared shell for the reader's menu dialogs. onCreateView inflates a frame with a header, a title
 * and a close button, then asks the subclass for a settings Bundle keyed by DialogSettings names.
 * From that Bundle it applies window flags, the title and header visibility, inflates the subclass
 * layout into the content container and hands that container to setUpContent. Subclasses reach the
 * caller through the MenuDialogListener. That listener must be set before the view is created,
 * because the setUpContent implementations call it.
 */
package com.belnevo.ebookreader.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evderio.ebookreader.R;

public abstract class AbstractDialogFragment extends DialogFragment {

    /**
     * Callback target for all subclasses; set it before the dialog is shown, since subclass
     * setUpContent code calls it while the view is built.
     */
    private MenuDialogListener listener;
    private TextView mTitle;
    private LinearLayout mHeader;

    public AbstractDialogFragment() {
        super();
        // No system frame; the title and close button come from the dialog_main layout instead.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ThemeMyDialog_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_main, container, false);

        ImageButton btnClose = (ImageButton) rootView.findViewById(R.id.dialog_main_btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onCloseClick so a subclass can act before dismissing, as the
                // brightness dialog does.
                onCloseClick();
            }
        });

        mTitle = (TextView) rootView.findViewById(R.id.title_dialog_main);
        mHeader = (LinearLayout) rootView.findViewById(R.id.header_dialog_main);
        RelativeLayout content = (RelativeLayout) rootView.findViewById(R.id.dialog_main_layout_paste_other);

        Bundle args = getArguments();
        // Gives getDialogSettings a non-null Bundle even when no arguments were set.
        if(args == null)
            args = new Bundle();
        Bundle dialogSetting = getDialogSettings(args);

        // A null settings Bundle skips every option and leaves the content container empty. A
        // missing DIM_BEHIND key reads as false, so the dim flag is cleared unless a subclass asks
        // for it.
        if (dialogSetting != null) {
            //DIM_BEHIND
            if(dialogSetting.getBoolean(DialogSettings.DIM_BEHIND.name()))
                getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            else
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            //CANCELABLE
            if(dialogSetting.containsKey(DialogSettings.CANCELABLE.name())){
                // One flag drives both back-button cancelling and outside-touch cancelling.
                boolean cancelable = dialogSetting.getBoolean(DialogSettings.CANCELABLE.name());
                getDialog().setCancelable(cancelable);
                getDialog().setCanceledOnTouchOutside(cancelable);
            }

            //GRAVITY
            if(dialogSetting.containsKey(DialogSettings.GRAVITY.name())){
                int gravity = dialogSetting.getInt(DialogSettings.GRAVITY.name());
                // Expects a Gravity constant; the window's attributes object is changed in place.
                getDialog().getWindow().getAttributes().gravity = gravity;
            }

            //BACKGROUND_COLOR
            if(dialogSetting.containsKey(DialogSettings.BACKGROUND_COLOR.name())){
                // An ARGB int, wrapped in a ColorDrawable as the window background.
                int backColor = dialogSetting.getInt(DialogSettings.BACKGROUND_COLOR.name());
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(backColor));
            }

            //TITLE_RES
            if(dialogSetting.containsKey(DialogSettings.TITLE.name()))
                mTitle.setText(getResources().getString(dialogSetting.getInt(DialogSettings.TITLE.name())));

            //WITHOUT_PARENT_VIEW
            if(dialogSetting.containsKey(DialogSettings.WITHOUT_PARENT_VIEW.name())){
                // Просто рисуем содержимое
                rootView = inflater.inflate(dialogSetting.getInt(DialogSettings.LAYOUT.name()), container, false);
                // Only the key's presence matters, and the LAYOUT resource is expected alongside
                // it. That layout replaces the whole shell, so the header, close button and
                // HEADER_VISIBILITY handling are bypassed, and setUpContent works on the
                // standalone root.
                setUpContent(rootView);
                return rootView;
            }

            //HEADER_VISIBILITY
            if(dialogSetting.containsKey(DialogSettings.HEADER_VISIBILITY.name()))
                mHeader.setVisibility(dialogSetting.getInt(DialogSettings.HEADER_VISIBILITY.name()));

            //LAYOUT
            if(dialogSetting.containsKey(DialogSettings.LAYOUT.name())){
                // With a root given, inflate attaches the subclass layout inside the content
                // container, where setUpContent then finds its views.
                inflater.inflate(dialogSetting.getInt(DialogSettings.LAYOUT.name()), content);
            }
        }

        // Passes the container rather than the root, so subclasses search only their own layout's
        // views.
        setUpContent(content);

        return rootView;
    }

    /**
     * Called once per view creation with a non-null arguments Bundle; returning null applies no
     * options.
     */
    protected abstract Bundle getDialogSettings(Bundle args);

    /**
     * Default close only dismisses and reports nothing to the listener.
     */
    protected void onCloseClick() {
        dismiss();
    }

    /**
     * Receives the filled container, or the standalone root under WITHOUT_PARENT_VIEW; the
     * implementations shown here do nothing for a null view.
     */
    protected abstract void setUpContent(View v);

    public MenuDialogListener getListener() {
        return listener;
    }

    public void setListener(MenuDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Works only after onCreateView has assigned mTitle.
     */
    protected void setTitle(String title){
        mTitle.setText(title);
    }
}

/*
 * A non-cancellable full-screen dialog built from a fixed layout with a title, a message, an
 * optional checkbox and up to two buttons, each shown or removed by constructor flags. Callers set
 * texts and listeners afterwards, and the two button constants select which button setButtonText
 * and getButton act on.
 */
package com.evderio.ebookreader.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evderio.ebookreader.R;

public class AlertDialog extends Dialog {
	
	/**
	 * Selector values for setButtonText and getButton, not view IDs.
	 */
	public static final int BUTTON_POSITIVE_ID = 0;
    public static final int BUTTON_NEGATIVE_ID = 1;

    private final TextView mTitle;   
    private final TextView mText;
    
    private final Button mBtnPositive;
    private final Button mBtnNegative;
    
    private final CheckBox mCheckBox;
    
    
    public AlertDialog(Context context, boolean checkBoxIsVisible, boolean positiveIsVisible, boolean negativeIsVisible) {
    	super(context, R.style.ThemeMyDialog_NoTitleBar_Fullscreen);
        setContentView(R.layout.alert_dialog);
        // The back key and outside taps do not close it.
        setCancelable(false);
        mTitle = this.findViewById(R.id.textViewAlertTitle);
        mText = this.findViewById(R.id.textView);
        mBtnPositive = this.findViewById(R.id.btn_positive);
        // The positive button gets no default listener, so it does nothing until
        // setPositiveButtonOnclickListener is called.
        if(positiveIsVisible){
        	mBtnPositive.setVisibility(View.VISIBLE);
        }else{
        	mBtnPositive.setVisibility(View.GONE);
        }
        mBtnNegative = this.findViewById(R.id.btn_negative);
        if(negativeIsVisible){
        	mBtnNegative.setVisibility(View.VISIBLE);
            // The default handler only hides the dialog; setNegativeButtonOnclickListener replaces
            // it, since a view keeps a single click listener.
            mBtnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });	
        }else{
        	mBtnNegative.setVisibility(View.GONE);
        }
        
        mCheckBox = this.findViewById(R.id.aler_dialog_checkbox);
        if(checkBoxIsVisible){
        	mCheckBox.setVisibility(View.VISIBLE);
        }else{
        	mCheckBox.setVisibility(View.GONE);
        }
    }
    
    public AlertDialog(Context context) {
    	// Checkbox hidden, both buttons shown.
    	this(context, false, true, true);
    }

	@Override
	public void setTitle(CharSequence msg) {
	        mTitle.setText(msg);
	}
	
	
	public void setMessage(CharSequence msg) {
        mText.setText(msg);
    }
	
	public void setPositiveButtonOnclickListener(View.OnClickListener listener){
		mBtnPositive.setOnClickListener(listener);
	}
	
	public void setNegativeButtonOnclickListener(View.OnClickListener listener){
		mBtnNegative.setOnClickListener(listener);
	}
	
	public boolean isChecked(){
		return mCheckBox.isChecked();		
	}	

	
	/**
	 * An id other than the two constants leaves both buttons unchanged.
	 */
	public void setButtonText(int buttonId, CharSequence txt){
		switch(buttonId){
		case BUTTON_POSITIVE_ID:
			mBtnPositive.setText(txt);
			break;
		case BUTTON_NEGATIVE_ID:
			mBtnNegative.setText(txt);
			break;
		default: break;
		}
	}
	
	/**
	 * Returns null for an id other than the two constants.
	 */
	public Button getButton(int buttonId){
		Button result = null;
		switch(buttonId){
		case BUTTON_POSITIVE_ID:
			result = mBtnPositive;
			break;
		case BUTTON_NEGATIVE_ID:
			result = mBtnNegative;
			break;
		default: break;
		}
		
		return result;
	}

}

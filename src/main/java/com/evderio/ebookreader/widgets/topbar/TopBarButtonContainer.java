/*
 * Pairs an ImageButton with a default and an active drawable, showing the active one while the
 * state is true. Instances are made only through the factory, which starts the button in the false
 * state so it shows the default drawable. Enabling and visibility are passed straight to the
 * button.
 */
package com.evderio.ebookreader.widgets.topbar;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

public class TopBarButtonContainer {
    private ImageButton mTopBarButton;
    private Drawable mActive;
    private Drawable mDefault;

    private boolean mState;
    /**
     * Private, so every instance comes from the factory with all fields set.
     */
    private TopBarButtonContainer(){

    }
    public static TopBarButtonContainer createTopBarButtonContainer( ImageButton topBarButton
                                                                   , Drawable defaultDrawable
                                                                   , Drawable activeDrawable){
        TopBarButtonContainer topBarButtonContainer = new TopBarButtonContainer();
        topBarButtonContainer.mActive = activeDrawable;
        topBarButtonContainer.mDefault = defaultDrawable;
        topBarButtonContainer.mTopBarButton = topBarButton;
        // Must run after the fields are set, because drawing the image uses the button and both
        // drawables.
        topBarButtonContainer.setState(false);
        return  topBarButtonContainer;
    }
    // Sets state of this button
    public void setState(boolean state){
        mState = state;
        setDrawableToButton();
    }
    public boolean isState(){
        return mState;
    }
    private void setDrawableToButton(){
        if( mState == true ){
            mTopBarButton.setImageDrawable( mActive );
        }else{
            mTopBarButton.setImageDrawable( mDefault );
        }
    }
    // Sets button in enabled state or disable button (button looks disabled)
    public void setEnabled(boolean isEnable){
        mTopBarButton.setEnabled( isEnable );
    }

    public void setVisible(boolean isVisible){
        if( isVisible ){
            mTopBarButton.setVisibility(View.VISIBLE);
        }else{
            // GONE also frees the button's space in the layout.
            mTopBarButton.setVisibility(View.GONE);
        }
    }
}

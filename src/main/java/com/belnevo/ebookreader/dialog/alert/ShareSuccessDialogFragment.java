/*
 * Share-success alert that always shows the non-tweet message.
 */
package com.belnevo.ebookreader.dialog.alert;

public class ShareSuccessDialogFragment extends AbstractShareSuccessDialogFragment {

    @Override
    protected boolean isTweet() {
        return false;
    }

}

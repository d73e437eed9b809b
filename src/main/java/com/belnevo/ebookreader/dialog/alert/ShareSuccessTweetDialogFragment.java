/*
 * Share-success alert whose isTweet answer selects the tweet message.
 */
package com.belnevo.ebookreader.dialog.alert;

public class ShareSuccessTweetDialogFragment extends AbstractShareSuccessDialogFragment {

    @Override
    protected boolean isTweet() {
        return true;
    }

}

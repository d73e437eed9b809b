/*
 * Handles Firebase token refreshes by logging whether a token is present and then re-sending the
 * token through the unauthorized-user command.
 */
package com.evderio.ebookreader.notifications;

import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;
import com.evderio.ebookreader.utils.SLog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class EBRFirebaseInstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        String token = FirebaseInstanceId.getInstance().getToken();
        // Logs only whether the token is present, never its value.
        SLog.FCM.d("EFIIS.onTokenRefresh() token received: " + (token != null));

        EbooksComCommands.sendTokenForUnauthorized();
    }
}

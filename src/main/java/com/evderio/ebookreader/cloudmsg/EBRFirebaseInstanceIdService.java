/*
 * Handles Firebase token refreshes: it reads the current token, logs it, stores it in the general
 * preferences and then broadcasts it inside the app for any registered listeners.
 */
package com.evderio.ebookreader.cloudmsg;

import android.util.Log;

import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.utils.SLog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class EBRFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String newToken = FirebaseInstanceId.getInstance().getToken();
        SLog.CM.d("EFIIS.onTokenRefresh() token: " + newToken);

        Log.i("onrefresh fcm token: ", String.valueOf(newToken));
        // Stored before the broadcast, so listeners that read the preference see the new token.
        EbookReaderPrefs.General.setFCMToken(newToken);
        LocalFCMTokenBroadcastReceiver.sendBroadcast(this, newToken);
    }
}

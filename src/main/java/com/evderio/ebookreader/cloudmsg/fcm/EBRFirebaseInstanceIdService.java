package com.evderio.ebookreader.cloudmsg.fcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

//The service which gets called automatically by FCM when a registration token changes.
public class EBRFirebaseInstanceIdService extends FirebaseInstanceIdService {
}

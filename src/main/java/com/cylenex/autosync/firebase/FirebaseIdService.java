/*
 * Logs the new Firebase instance ID token whenever the platform reports that the token has been
 * refreshed.
 */
package com.cylenex.autosync.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import tt.Logger;

public class FirebaseIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // getToken can return null before a token exists, so null may be logged.
        Logger.log("Firebase refreshed token: {}", new Object[]{refreshedToken});
    }
}

/*
 * Reacts to a token refresh: it fetches a new GCM token, registers it with Facebook app events,
 * logs a completion event, and then starts RegistrationIntentService.
 */
package com.talvarel.unity.gcm;

import android.content.Intent;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import java.io.IOException;

public class UnityInstanceIDListenerService extends InstanceIDListenerService {
    private static final String TAG = "UnityInstanceIDListenerService";
    @Override
    public void onTokenRefresh() {
       
        // getToken does network I/O. An IOException skips the Facebook steps, but
        // RegistrationIntentService still starts below.
        try {
            synchronized(this){
                InstanceID instanceID = InstanceID.getInstance(this);
                String senderId = "YOUR_GCM_SENDER_ID";
                String token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                Log.d("Device Token", token);

                AppEventsLogger.activateApp(this.getApplication());
                AppEventsLogger.setPushNotificationsRegistrationId(token);
                AppEventsLogger.newLogger(this).logEvent("COMPLETE_TOKEN_REGISTRATION");

            }


        } catch (IOException e) {
            e.printStackTrace(); 
        }

        // No sender id extra is added here, unlike in UnityGCMBridge.Register.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}

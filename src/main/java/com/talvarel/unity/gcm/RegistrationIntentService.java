package com.talvarel.unity.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Started by UnityGCMBridge.Register with the sender id, or by UnityInstanceIDListenerService
 * without one, when the sender id of the last Register is used. Tells Unity the token, or the
 * error's message when none could be had.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegistrationIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        String senderId = intent.getStringExtra(UnityGCMBridge.SENDER_ID_EXTRA);
        if (senderId == null) {
            senderId = prefs.getString(UnityGCMBridge.SENDER_ID_EXTRA, "");
        } else {
            prefs.edit().putString(UnityGCMBridge.SENDER_ID_EXTRA, senderId).commit();
        }
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            AppEventsLogger.setPushNotificationsRegistrationId(token);
            UnityGCMBridge.SendMessageTo(UnityGCMBridge.REGISTRATION_SUCCESS, token);
        } catch (IOException e) {
            UnityGCMBridge.SendMessageTo(UnityGCMBridge.REGISTRATION_FAILURE, e.getMessage());
        }
    }
}

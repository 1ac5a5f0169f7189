/*
 * Handles a tap on a notification posted by UnityGcmListenerService, then opens
 * UnityPlayerActivity and closes itself. When the intent carries a string payload, the payload is
 * stored in shared preferences and Unity is told a notification arrived. Otherwise the
 * notification data bundle is logged to Facebook app events as a push open, and the SDK is
 * initialized first if needed.
 */
package com.talvarel.unity.gcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.unity3d.player.UnityPlayerActivity;

public class PendingIntentHandler extends Activity {
    private final String TAG = "PendingIntentHandler";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intents built by the listener service always carry extras, so getExtras() is non-null
        // for them. The empty default sends intents that have only the bundle extra to the
        // Facebook branch.
        String payload = this.getIntent().getExtras().getString(UnityGcmListenerService.NOTIFICATION_PAYLOAD_EXTRA, "");
        if(!payload.isEmpty()){
            UnityGCMBridge.SetNotificationPayload(this, payload);
            UnityGCMBridge.SendMessageTo(UnityGCMBridge.NOTIFICATION_RECEIVED);
        }
        else{
            if (!FacebookSdk.isInitialized()){
                // The Handler is bound to the thread running onCreate, so the logging inside the
                // init callback is posted back to that thread.
                final Handler mHandler = new Handler();
                FacebookSdk.InitializeCallback callback = new FacebookSdk.InitializeCallback() {
                    @Override
                    public void onInitialized() {
                        mHandler.post(new Runnable(){
                            public void run() {
                                AppEventsLogger  logger = AppEventsLogger.newLogger(PendingIntentHandler.this);
                                Bundle bundle = getIntent().getExtras().getBundle(UnityGcmListenerService.NOTIFICATION_PAYLOAD_FB);
                                logger.logPushNotificationOpen(bundle);
                            }
                         });
                    }
                };
                FacebookSdk.sdkInitialize(getApplicationContext(),callback);   
            }
            else{
                AppEventsLogger  logger = AppEventsLogger.newLogger(this);
                Bundle bundle = this.getIntent().getExtras().getBundle(UnityGcmListenerService.NOTIFICATION_PAYLOAD_FB);
                logger.logPushNotificationOpen(bundle);    
            }
        }
        
        // Reached on both branches, so every tap ends in the Unity activity and this trampoline
        // finishes straight away.
        Intent i = new Intent(this, UnityPlayerActivity.class);
        startActivity(i);
        finish();
    }

    
}

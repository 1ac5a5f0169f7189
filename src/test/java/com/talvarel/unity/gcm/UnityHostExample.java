/*
 * Plays the host's and the push service's parts once: a registration, then a push while out of
 * focus whose notification is tapped. After each step it prints the new messages Unity received,
 * and at the end the stored payload. The sender and the push message come from the sender and
 * message system properties, with defaults when they are unset. Nothing is asserted, so the output
 * is the result.
 */
package com.talvarel.unity.gcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: does Unity's and the push service's part, and prints what Unity receives.
 * mvn -B -q test -Dtest=UnityHostExample -Dsender=1234 -Dmessage='{"text":"Hi"}'
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Number of Unity log entries already printed, so each print shows only the new ones.
     */
    private int seen;

    private void print(String step) {
        // Runs work posted to the main thread first, so its messages are in the log before they
        // are printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + step);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity").subList(seen, ShadowLog.getLogsForTag("Unity").size())) {
            System.out.println("Unity received " + item.msg);
        }
        seen = ShadowLog.getLogsForTag("Unity").size();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FacebookInitProvider.class); // as Android starts the app
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices); // the device has Play services
        Robolectric.setupActivity(UnityPlayerActivity.class);

        String sender = System.getProperty("sender", "1234");
        UnityGCMBridge.Register(sender);
        // Robolectric only records the started service, so the example runs its handler by hand.
        Intent started = PushJobsTest.startedService(app, RegistrationIntentService.class);
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);
        print("Register(" + sender + ")");

        // Without focus the push becomes a notification instead of going straight to Unity.
        UnityGCMBridge.SetFocus(false);
        Bundle push = new Bundle();
        push.putString("message", System.getProperty("message", "{\"text\":\"Hello\"}"));
        Robolectric.setupService(UnityGcmListenerService.class).onMessageReceived(sender, push);
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            n.contentIntent.send();
            // Creating the activity that the tap starts is what lets PendingIntentHandler hand the
            // payload to Unity.
            Robolectric.buildActivity(PendingIntentHandler.class, shadowOf(app).getNextStartedActivity()).create();
        }
        print("push " + push.getString("message") + " while out of focus, then its notification tapped");

        System.out.println("GetNotificationPayload() = " + UnityGCMBridge.GetNotificationPayload());
    }
}

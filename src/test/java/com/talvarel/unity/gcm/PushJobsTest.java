/*
 * Drives the push side of UnityGCMBridge from end to end: registration through
 * RegistrationIntentService, token refresh, incoming pushes through UnityGcmListenerService and
 * notification taps through PendingIntentHandler. setUp marks the Facebook SDK uninitialized,
 * starts it again through its content provider, installs a Play services package and creates the
 * player activity. Robolectric records started services without running them, so helpers take the
 * started intent and call the handler directly, then idle the main looper. What Unity receives is
 * read back from the "Unity" log tag that the UnityPlayer stub writes.
 */
package com.talvarel.unity.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.FacebookInitProvider;
import com.google.android.gms.iid.InstanceID;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The push jobs, with Unity's activity alive and the app started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        // Cleared so that each test starts with the SDK uninitialized and the provider below
        // initializes it again.
        ReflectionHelpers.setStaticField(FacebookSdk.class, "sdkInitialized", false);
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        // The availability check passes only when this package is installed; registerFailures
        // deletes it to take the failure path.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        Robolectric.setupActivity(UnityPlayerActivity.class);
    }

    static String logs(String tag) {
        StringBuilder all = new StringBuilder();
        // Each message ends in a newline, so one message compares as "msg\n" and no message as the
        // empty string.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) all.append(item.msg).append('\n');
        return all.toString();
    }

    /** The next started service that is one of the app's own, or null. */
    static Intent startedService(Application app, Class<?> service) {
        Intent started;
        do {
            // getNextStartedService removes each intent it returns, so intents for other
            // components are dropped on the way; the loop ends with null when the queue runs out.
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !new ComponentName(app, service).equals(started.getComponent()));
        return started;
    }

    private void runRegistration() {
        Intent started = startedService(app, RegistrationIntentService.class);
        // buildIntentService does not call onHandleIntent, so it is called here on the same
        // intent; idle then runs work posted to the main thread before the logs are read.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String token(String sender) throws Exception {
        // Computes the expected token the way the registration does; the InstanceID stub keeps one
        // random id per app, so repeated calls for a sender agree.
        return InstanceID.getInstance(app).getToken(sender, "GCM", null);
    }

    private static void push(String... pairs) {
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
        SystemClock.sleep(1); // each push gets its own notification id
        // The pairs become the push's string data, and every push comes from the same sender.
        Robolectric.setupService(UnityGcmListenerService.class).onMessageReceived("sender", data);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Sends the notification's PendingIntent and creates the activity that it starts. */
    private void tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The PendingIntent must open PendingIntentHandler, which finishes during onCreate after
        // starting the player activity.
        assertEquals(PendingIntentHandler.class.getName(), started.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(PendingIntentHandler.class, started).create().get().isFinishing());
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerTellsUnityTheToken() throws Exception {
        ReflectionHelpers.setStaticField(FacebookSdk.class, "sdkInitialized", false);
        // The flag was just cleared, so this assertion shows that Register initializes the SDK
        // itself.
        UnityGCMBridge.Register("1234");
        assertTrue(FacebookSdk.isInitialized());
        runRegistration();
        // Exactly one message reaches Unity, and it carries the token.
        assertEquals("UnityGCMBridge.OnRegistrationSuccess(" + token("1234") + ")\n", logs("Unity"));
        assertEquals(token("1234"), ReflectionHelpers.getStaticField(AppEventsLogger.class, "pushNotificationsRegistrationId"));
    }

    @Test
    public void registerFailures() {
        // An empty sender makes InstanceID throw, and the exception's message becomes the failure
        // sent to Unity.
        UnityGCMBridge.Register("");
        runRegistration();
        assertEquals("UnityGCMBridge.OnRegistrationFailure(INVALID_SENDER)\n", logs("Unity"));

        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        // Without Play services, Register shows the error dialog and starts no registration
        // service.
        UnityGCMBridge.Register("1234");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(startedService(app, RegistrationIntentService.class));
    }

    @Test
    public void tokenRefreshRegistersAgainWithLastSender() throws Exception {
        UnityGCMBridge.Register("42");
        runRegistration();
        // Cleared so that only the refresh's messages are compared below.
        ShadowLog.clear();
        Robolectric.setupService(UnityInstanceIDListenerService.class).onTokenRefresh();
        // The refresh handler itself sets the AppEventsLogger id from a token for the literal
        // sender YOUR_GCM_SENDER_ID, and the SDK logs the token registration.
        assertEquals(token("YOUR_GCM_SENDER_ID"), ReflectionHelpers.getStaticField(AppEventsLogger.class, "pushNotificationsRegistrationId"));
        assertTrue(logs("FacebookSDK.AppEvents").contains("COMPLETE_TOKEN_REGISTRATION"));
        // The refresh's intent carries no sender, so the service reads 42 back from the
        // preferences written by the first run.
        runRegistration();
        assertEquals("UnityGCMBridge.OnRegistrationSuccess(" + token("42") + ")\n", logs("Unity"));
    }

    @Test
    public void dataPushWithFocusGoesStraightToUnity() {
        UnityGCMBridge.SetFocus(true);
        assertTrue(UnityGCMBridge.IsApplicationActive());
        push("message", "{\"text\":\"Hi\"}");
        // With focus the payload goes to Unity at once and no notification is posted.
        assertEquals("UnityGCMBridge.OnNotificationReceived()\n", logs("Unity"));
        assertEquals("{\"text\":\"Hi\"}", UnityGCMBridge.GetNotificationPayload());
        assertTrue(notifications().isEmpty());

        UnityPlayer.currentActivity = null;
        // Clearing only the activity turns the answer false, so being active needs both focus and
        // a current activity.
        assertFalse(UnityGCMBridge.IsApplicationActive());
        UnityGCMBridge.SetFocus(false);
    }

    @Test
    public void dataPushWithoutFocusIsTappedThroughToUnity() throws Exception {
        UnityGCMBridge.SetFocus(false);
        assertFalse(UnityGCMBridge.IsApplicationActive());
        push("message", "{\"text\":\"Hi\"}");
        // Out of focus nothing reaches Unity; instead a notification titled Fans shows the JSON's
        // text.
        assertEquals("", logs("Unity"));
        Notification notification = notifications().get(0);
        assertEquals("Fans", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The stored payload is deleted first, so finding it again afterwards proves that the tap
        // delivers it.
        UnityGCMBridge.DeleteNotificationPayload();
        tap(notification);
        assertEquals("UnityGCMBridge.OnNotificationReceived()\n", logs("Unity"));
        assertEquals("{\"text\":\"Hi\"}", UnityGCMBridge.GetNotificationPayload());
    }

    @Test
    public void dataPushThatIsNotUsableJsonPostsNothing() {
        UnityGCMBridge.SetFocus(false);
        // Text that is not JSON and JSON without a text field both log a JSONException and post
        // nothing, yet the raw message is still stored as the payload.
        for (String message : new String[] {"not json", "{\"title\":\"Hi\"}"}) {
            ShadowLog.clear();
            push("message", message);
            assertTrue(notifications().isEmpty());
            assertTrue(logs("UnityGcmListenerService").contains("JSONException"));
            assertEquals(message, UnityGCMBridge.GetNotificationPayload());
        }
    }

    @Test
    public void titleBodyPushPostsNotificationAndStoresInboxCode() {
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        push("title", "Sale", "body", "Half price", "inbox_code", "X1");
        Notification notification = notifications().get(0);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("X1", prefs.getString("PushInbox", null));

        // A push without inbox_code overwrites the stored code with the empty string instead of
        // keeping X1.
        push("title", "Sale", "body", "Again");
        assertEquals("", prefs.getString("PushInbox", null));
    }

    @Test
    public void titleBodyTapLogsPushOpen() throws Exception {
        String data = "{\"campaign\":\"spring\"}";
        push("title", "Sale", "body", "Half price", "fb_push_payload", data);
        // With the SDK initialized, the tap logs the push open together with the payload's
        // campaign.
        tap(notifications().get(0));
        assertTrue(logs("FacebookSDK.AppEvents").contains("spring"));

        ShadowLog.clear();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // This time the tap must initialize the SDK before it can log the open.
        ReflectionHelpers.setStaticField(FacebookSdk.class, "sdkInitialized", false);
        push("title", "Sale", "body", "Half price", "fb_push_payload", data);
        tap(notifications().get(0));
        // Waits at most 100 × 50 ms = 5 s for the event to show up in the log.
        for (int i = 0; i < 100 && !logs("FacebookSDK.AppEvents").contains("spring"); i++) {
            Thread.sleep(50); // the init callback runs on the SDK's own thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(FacebookSdk.isInitialized());
        assertTrue(logs("FacebookSDK.AppEvents").contains("fb_mobile_push_opened"));
        assertTrue(logs("FacebookSDK.AppEvents").contains("spring"));
    }

    @Test
    public void payloadReadAndDeleted() {
        // With nothing stored, the payload reads as the empty string, not null.
        assertEquals("", UnityGCMBridge.GetNotificationPayload());
        UnityGCMBridge.SetNotificationPayload(app, "p");
        assertEquals("p", UnityGCMBridge.GetNotificationPayload());
        UnityGCMBridge.DeleteNotificationPayload();
        assertEquals("", UnityGCMBridge.GetNotificationPayload());
    }

    @Test
    public void clearRemainingNotifications() {
        push("title", "a", "body", "b");
        push("title", "c", "body", "d");
        assertEquals(2, notifications().size());
        // Both posted notifications are cancelled by the one call.
        UnityGCMBridge.ClearRemainingNotifications();
        assertTrue(notifications().isEmpty());
    }
}

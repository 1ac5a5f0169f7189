/*
 * Receives GCM data messages and turns each one into either a Unity message or a system
 * notification whose tap opens PendingIntentHandler. For a message without a "message" field,
 * title and body come from the data, and the whole bundle goes in the intent so a tap is logged as
 * a push open; any inbox_code is stored. A message with a "message" JSON payload is stored first.
 * If Unity is active, Unity is only told to read it; otherwise a notification shows the payload's
 * text under the app's label. Malformed payload JSON is logged and the message is dropped.
 */
package com.talvarel.unity.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityGcmListenerService extends GcmListenerService {
    /**
     * Extra keys that PendingIntentHandler reads: a string payload selects its Unity branch, and
     * the bundle selects its push-open logging.
     */
    public static final String NOTIFICATION_PAYLOAD_EXTRA = "payload";
    public static final String NOTIFICATION_PAYLOAD_FB = "FBPayload";
    private static final String TAG = "UnityGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        try {
            Log.d("DATA_NOTIF",data.toString());
            String payload = data.getString("message", "");
            if (payload.isEmpty()){

                // The current time cast to int is both the PendingIntent request code and the
                // notification id, so messages arriving in different milliseconds get separate
                // notifications rather than replacing each other.
                int requestCode = (int) System.currentTimeMillis();
                Intent intent = new Intent(this, PendingIntentHandler.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(NOTIFICATION_PAYLOAD_FB, data);
                // FLAG_ONE_SHOT lets this PendingIntent fire only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);

                ApplicationInfo applicationInfo = this.getApplicationInfo();
                String title = data.getString("title", "");
                String body = data.getString("body", "");

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setContentTitle(title)
                        .setTicker(title)
                        .setWhen(0)
                        .setContentText(body)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(body))
                        .setAutoCancel(true)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), applicationInfo.icon))
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                Notification notification = notificationBuilder.getNotification();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                // The small icon is set before the build() passed to notify, so the posted
                // notification carries it. Lollipop and later use a dedicated drawable; older
                // versions use the app icon.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    notificationBuilder.setSmallIcon(R.drawable.superfan);
                else
                    notificationBuilder.setSmallIcon(applicationInfo.icon);
                
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
              
                notificationManager.notify(requestCode, notificationBuilder.build());


                String INBOX_PAYLOAD_CODE = "inbox_code";
                // Stored even when empty, which overwrites any earlier inbox code with an empty
                // string.
                String storeInboxCode = data.getString(INBOX_PAYLOAD_CODE, ""); 
                Log.d("DATA_NOTIF",storeInboxCode);
                    UnityGCMBridge.SetInboxCodePayload(this, storeInboxCode);  


              
            }
            else{ 
                // Saved before the focus check, so Unity can read it through
                // GetNotificationPayload on either path.
                UnityGCMBridge.SetNotificationPayload(this, payload);

                // While focused, Unity gets only a bare NOTIFICATION_RECEIVED message and has to
                // fetch the payload from preferences.
                if(UnityGCMBridge.IsApplicationActive()){
                    UnityGCMBridge.SendMessageTo(UnityGCMBridge.NOTIFICATION_RECEIVED);
                }
                else{
                    int requestCode = (int) System.currentTimeMillis();
                    Log.i(TAG, "Received payload: " + payload + "Will be assigned to requestCode: " + requestCode);
                    // The payload must be a JSON object with a "text" string. Otherwise a
                    // JSONException skips the notification, but the payload is already stored.
                    JSONObject payloadJsonObject = new JSONObject(payload);
                    String messageBody = payloadJsonObject.getString("text");
                    Intent intent = new Intent(this, PendingIntentHandler.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(NOTIFICATION_PAYLOAD_EXTRA, payload);
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);

                    ApplicationInfo applicationInfo = this.getApplicationInfo();
                    PackageManager pm = this.getPackageManager();
                    // The title is the app's label from the package manager.
                    String title = (String) pm.getApplicationLabel(applicationInfo);

                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                            .setContentTitle(title)
                            .setTicker(title)
                            .setWhen(0)
                            .setContentText(messageBody)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(messageBody))
                            .setAutoCancel(true)
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), applicationInfo.icon))
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);

                    Notification notification = notificationBuilder.getNotification();
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        notificationBuilder.setSmallIcon(R.drawable.superfan);
                    else
                        notificationBuilder.setSmallIcon(applicationInfo.icon);
                 
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                
                    notificationManager.notify(requestCode, notificationBuilder.build());
                }

            }
        } catch (JSONException e) {
            // Only logs; no notification is posted for this message.
            Log.e(TAG, e.toString());
        }
    }
    /**
     * Same bold-label builder as UnityGCMBridge.makeNotifLine.
     */
    private SpannableString makeNotifLine(String label, String text) {
        StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);

        SpannableString line;
        if (label != null && label.length() > 0) {
            line = new SpannableString(String.format("%s %s", label, text));
            line.setSpan(bss, 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            line = new SpannableString(text);
        }
        return line;
    }
}

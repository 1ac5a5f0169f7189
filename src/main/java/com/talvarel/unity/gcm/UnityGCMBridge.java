/*
 * Static bridge between Unity scripts and Android: Unity calls these methods, and they report back
 * by sending named messages to the Unity object "UnityGCMBridge" on the UI thread. It starts GCM
 * registration after a Play Services check. It keeps the last notification payload in the app's
 * private shared preferences for Unity to read and clear, and it tracks focus so the listener
 * service can choose between messaging Unity and posting a notification. It also offers device
 * checks and shares a screenshot through a FileProvider. Methods that read
 * UnityPlayer.currentActivity without a null check need a live Unity activity.
 */
package com.talvarel.unity.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UnityGCMBridge {
    private static final String TAG = "UnityGCMBridge";

    /**
     * Every SendMessageTo call targets the Unity GameObject with this name, so the scene needs an
     * object by this name for messages to arrive.
     */
    private static final String UNITY_BRIDGE_OBJECT = "UnityGCMBridge";
    /**
     * Method names on that object, passed as the methodName argument of SendMessageTo.
     */
    public static final String REGISTRATION_SUCCESS = "OnRegistrationSuccess";
    public static final String REGISTRATION_FAILURE = "OnRegistrationFailure";
    public static final String NOTIFICATION_RECEIVED = "OnNotificationReceived";
    public static final String SAVE_PAYLOAD = "SavePayload";
    public static final String SENDER_ID_EXTRA = "SenderId";

    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String NOTIFICATION_PAYLOAD_KEY = "NotificationPayload";
    /**
     * Set from Unity through SetFocus; IsApplicationActive combines it with a non-null current
     * activity.
     */
    private static boolean isFocused = false;
    private static java.util.List<String> listAppName =
      new ArrayList<String>();

    public static void SetFocus(boolean focused){
        isFocused = focused;
    }

    /**
     * True only when Unity has an activity and last reported focus; UnityGcmListenerService uses
     * this to message Unity directly instead of posting a notification.
     */
    public static boolean IsApplicationActive(){
        return (UnityPlayer.currentActivity != null && isFocused);
    }



    /**
     * Does nothing when no Unity activity exists. Otherwise, on the UI thread, it initializes the
     * Facebook SDK and, if Play Services is usable, starts RegistrationIntentService with the
     * sender id as an extra.
     */
    public static void Register(final String senderId){

        if(UnityPlayer.currentActivity != null){

            //Run on UI thread
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FacebookSdk.sdkInitialize(UnityPlayer.currentActivity.getApplicationContext());  

                    if (checkPlayServices(UnityPlayer.currentActivity)){
                        Intent intent = new Intent(UnityPlayer.currentActivity, RegistrationIntentService.class);
                        intent.putExtra(UnityGCMBridge.SENDER_ID_EXTRA, senderId);
                        UnityPlayer.currentActivity.startService(intent);
                 }
                }
            });

        }
    }

    /**
     * Builds "label text" with the label in bold. For example, label "From" and text "hi" give
     * "From hi" with bold over characters 0 to 4. A null or empty label gives the text alone.
     */
    private static SpannableString makeNotifLine(String label, String text) {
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

 
    /**
     * Stored under PushInbox in the same package-named preferences file the payload uses; commit()
     * writes synchronously.
     */
    public static void SetInboxCodePayload(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putString("PushInbox", value).commit();
    }
    /**
     * Written by the listener service and PendingIntentHandler; Unity reads it back with
     * GetNotificationPayload.
     */
    public static void SetNotificationPayload(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putString(NOTIFICATION_PAYLOAD_KEY, value).commit();
    }
    
    /**
     * Returns an empty string when nothing was stored, and also after DeleteNotificationPayload,
     * which writes an empty string rather than removing the key.
     */
    public static String GetNotificationPayload(){
        return UnityPlayer.currentActivity.getBaseContext().getSharedPreferences(UnityPlayer.currentActivity.getBaseContext().getPackageName(), Context.MODE_PRIVATE).getString(NOTIFICATION_PAYLOAD_KEY, "");
    }

    public static void DeleteNotificationPayload(){
        SharedPreferences prefs = UnityPlayer.currentActivity.getBaseContext().getSharedPreferences(UnityPlayer.currentActivity.getBaseContext().getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putString(NOTIFICATION_PAYLOAD_KEY, "").commit();
    }

    /**
     * Cancels the notifications this app has posted, on the UI thread; does nothing without a
     * Unity activity.
     */
    public static void ClearRemainingNotifications(){
        if(UnityPlayer.currentActivity != null){
            //Run on UI thread
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                }
            });

        }
    }

    /**
     * The send is posted to the UI thread, so it runs after this call returns; with no Unity
     * activity the message is dropped. This overload passes an empty string argument.
     */
    public static void SendMessageTo(final String methodName){
        if(UnityPlayer.currentActivity != null){

            //Run on UI thread
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(UNITY_BRIDGE_OBJECT, methodName, "");
                }
            });
        }
    }
    public static void SendMessageTo(final String methodName, final String message){
        if(UnityPlayer.currentActivity != null){
            //Run on UI thread
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(UNITY_BRIDGE_OBJECT, methodName, message);
                }
            });
        }
    }

    /**
     * Returns true only when Play Services reports SUCCESS. For a user-fixable problem it shows
     * the error dialog; otherwise it finishes the given activity. Both failure cases return false,
     * so Register does not start the service.
     */
    private static boolean checkPlayServices(Activity currentActivity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(currentActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(currentActivity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                currentActivity.finish();
            }
            return false;
        }
        return true;
    }
         
    /**
     * True when a file named su exists in any of the directories findBinary scans.
     */
    public static boolean IsRoot(){
        return findBinary("su");
    }

    /**
     * Checks a fixed list of three package names.
     */
    public static boolean IsBlackListedProgramInstalled(){
        final String programs[] = {"com.appcih","com.gotleep.gameguardian","cn.mm.gk"};
        return findApp(programs);
    }
    public static boolean IsBlackListedProgramInstalled(String programs[]){
        return findApp(programs);
    }
    /**
     * Wraps the one name in an array so findApp can search it.
     */
    public static boolean IsProgramInstalled(String programName){
        final String programs[] = {programName};
        return findApp(programs);
    }
    /**
     * Newline-terminated list of installed package names; for example, packages a and b give
     * "a\nb\n".
     */
    public static String GetAllApps(){
        String temp = "";
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            temp = temp.concat(packageInfo.packageName + "\n");
         }
        return temp;
    }
    public static java.util.List<String> GetListAllApps(){
        java.util.List<String> appNames = new ArrayList<String>();
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            appNames.add(packageInfo.packageName);
         }
        return appNames;
    }
    /**
     * True if any one of the prefix or equality tests on the build strings matches.
     */
    public static boolean IsEmulator(){

        return Build.FINGERPRINT.startsWith("generic")
        || Build.MODEL.startsWith("unknown")
        || Build.MODEL.startsWith("google_sdk")
        || Build.MODEL.startsWith("Emulator")
        || Build.MODEL.startsWith("Android SDK built for x86")
        || Build.MANUFACTURER.startsWith("Genymotion")
        || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
        || "google_sdk".equals(Build.PRODUCT);
    }
    /**
     * Tests each directory in order and stops at the first hit. The path is the directory string
     * plus the name, so each entry needs its trailing slash.
     */
    private static boolean findBinary(String binaryName) {
          boolean found = false;
          if (!found) {
            String[] places = { "/sbin/", "/system/bin/", "/system/xbin/",
                "/data/local/xbin/", "/data/local/bin/",
                "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };
            for (String where : places) {
              if (new File(where + binaryName).exists()) {
                found = true;
                break;
              }
            }
          }
          return found;
        }

        /**
         * Compares each requested name against every installed package. The break leaves only the
         * inner loop, but once isInstalled is true it stays true. An empty programs array returns
         * false.
         */
        private static boolean findApp(String programs[]){
            boolean isInstalled = false;
            PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            if (!isInstalled){
                for (String packageName:programs){
                    for (ApplicationInfo packageInfo : packages) {
                        if(packageInfo.packageName.equals(packageName)){
                            isInstalled = true;
                            break;
                        }
                   }
                }
            }
            return isInstalled;
        }

    /**
     * Logs one Facebook app event with no parameters.
     */
    public static void SetAsDeveloper(){
        //set user as developer
        final String EVENT_NAME = "IS_DEVELOPER_TALVAREL";
        AppEventsLogger logger = AppEventsLogger.newLogger(UnityPlayer.currentActivity.getApplicationContext());
        logger.logEvent(EVENT_NAME);
    }   


    /**
     * True only for a QWERTY hardware keyboard; 12-key and no-keys configurations return false.
     */
    public static boolean HaveKeyboard(){
        int keyboard = UnityPlayer.currentActivity.getResources().getConfiguration().keyboard; 
        return (keyboard == Configuration.KEYBOARD_QWERTY);
    }  
    /**
     * True for any value other than no-touch, including the undefined value.
     */
    public static boolean HaveTouchScreen(){
        int touchscreen = UnityPlayer.currentActivity.getResources().getConfiguration().touchscreen; 
        return (touchscreen != Configuration.TOUCHSCREEN_NOTOUCH);
    }  


    /**
     * Writes the bytes to cache/images/image.png, replacing any earlier file, then opens a share
     * chooser. A write failure is printed, and nothing is shared.
     */
    public static void SaveScreenshot(byte[] arrayOfBytes){
        try {
            File cachePath = new File(UnityPlayer.currentActivity.getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.png"); // overwrites this image every time
            try {
                stream.write(arrayOfBytes);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }



        // Points at the file just written. getUriForFile throws if the authority or the images
        // path is not covered by the FileProvider declared for this app.
        File imagePath = new File(UnityPlayer.currentActivity.getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        Uri contentUri = FileProvider.getUriForFile(UnityPlayer.currentActivity.getBaseContext(), "com.talvarel.iamsuperfan.fileprovider", newFile);
        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
            // The MIME type comes from the content resolver for this URI.
            shareIntent.setDataAndType(contentUri, UnityPlayer.currentActivity.getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            UnityPlayer.currentActivity.startActivity(Intent.createChooser(shareIntent, "Choose an app"));
        }
    }  
    


}

/*
 * Checks UnityGCMBridge's device, app-list, developer-event and screenshot-sharing calls under
 * Robolectric. Before each test it creates the player activity, whose onCreate sets
 * UnityPlayer.currentActivity. Each test first asserts the answer in the plain Robolectric
 * environment, then changes one piece of shared state and asserts again. That state is a file on
 * disk, shadow Build values, the shadow package manager or the Facebook SDK's logging.
 */
package com.talvarel.unity.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import android.support.v4.content.FileProvider;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.FacebookInitProvider;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;

/** The device, app and sharing jobs, called by Unity from its activity. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Creating the activity is what sets UnityPlayer.currentActivity, which the bridge calls
        // run against.
        Robolectric.setupActivity(UnityPlayerActivity.class);
    }

    @Test
    public void isRootFindsSu() throws Exception {
        // The first check must be false, so that the true further down comes only from the file
        // this test makes.
        assertFalse(UnityGCMBridge.IsRoot());
        File su = new File("/data/local/su");
        // mkdirs returns false when the folders already exist, so made keeps the cleanup from
        // removing folders the test did not create.
        boolean made = su.getParentFile().mkdirs();
        try {
            assertTrue(su.createNewFile());
            assertTrue(UnityGCMBridge.IsRoot());
        } finally {
            su.delete();
            if (made) {
                // The parent folder goes first, then its parent; File.delete fails on a folder
                // that is not empty, so other content survives.
                su.getParentFile().delete();
                su.getParentFile().getParentFile().delete();
            }
        }
    }

    @Test
    public void isEmulatorFromBuildProperties() {
        assertFalse(UnityGCMBridge.IsEmulator());
        // This fingerprint alone is enough for the bridge to report an emulator.
        ShadowBuild.setFingerprint("generic/sdk/x86");
        assertTrue(UnityGCMBridge.IsEmulator());
        // reset restores the default Build values, so the checks below do not rest on the
        // fingerprint.
        ShadowBuild.reset();
        ShadowBuild.setBrand("generic");
        // A generic brand on its own does not count; adding the generic_x86 device below turns the
        // answer true.
        assertFalse(UnityGCMBridge.IsEmulator());
        ShadowBuild.setDevice("generic_x86");
        assertTrue(UnityGCMBridge.IsEmulator());
    }

    @Test
    public void keyboardAndTouchScreenByDefault() {
        // Robolectric's default qualifiers give no hardware keyboard and a finger touch screen.
        assertFalse(UnityGCMBridge.HaveKeyboard());
        assertTrue(UnityGCMBridge.HaveTouchScreen());
    }

    /**
     * The notouch and qwerty qualifiers flip both answers.
     */
    @Test
    @Config(qualifiers = "notouch-qwerty")
    public void qwertyKeyboardWithoutTouchScreen() {
        assertTrue(UnityGCMBridge.HaveKeyboard());
        assertFalse(UnityGCMBridge.HaveTouchScreen());
    }

    @Test
    public void installedApps() {
        assertFalse(UnityGCMBridge.IsBlackListedProgramInstalled());
        assertFalse(UnityGCMBridge.IsProgramInstalled("a.b"));
        // Installs two packages; a.b is also used to check the explicit list and single-name
        // forms.
        for (String name : new String[] {"a.b", "cn.mm.gk"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        assertTrue(UnityGCMBridge.IsBlackListedProgramInstalled());
        assertTrue(UnityGCMBridge.IsBlackListedProgramInstalled(new String[] {"x.y", "a.b"}));
        assertFalse(UnityGCMBridge.IsBlackListedProgramInstalled(new String[] {"x.y"}));
        // An empty list matches nothing, even with the packages installed.
        assertFalse(UnityGCMBridge.IsBlackListedProgramInstalled(new String[0]));
        assertTrue(UnityGCMBridge.IsProgramInstalled("a.b"));
        // The full list also holds the app's own package, not only the ones installed here.
        assertTrue(UnityGCMBridge.GetListAllApps().containsAll(java.util.Arrays.asList("a.b", "cn.mm.gk", app.getPackageName())));
        // GetAllApps is that list with a newline after every name, the last one included.
        assertEquals(String.join("\n", UnityGCMBridge.GetListAllApps()) + "\n", UnityGCMBridge.GetAllApps());
    }

    @Test
    public void setAsDeveloperLogsEvent() {
        // Debug logging of app events writes each event to ShadowLog; the provider then
        // initializes the SDK as at app start.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        UnityGCMBridge.SetAsDeveloper();
        // The developer event is found by name in the SDK's app-events log.
        assertTrue(PushJobsTest.logs("FacebookSDK.AppEvents").contains("IS_DEVELOPER_TALVAREL"));
    }

    @Test
    public void saveScreenshotSharesThroughFileProvider() throws Exception {
        // Android creates the manifest's provider at the app's start.
        Robolectric.buildContentProvider(FileProvider.class)
                .create(app.getPackageManager().resolveContentProvider("com.talvarel.iamsuperfan.fileprovider", 0));
        // Any bytes will do; the test only checks that they reach the file unchanged.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        UnityGCMBridge.SaveScreenshot(png);
        assertArrayEquals(png, Files.readAllBytes(new File(app.getCacheDir(), "images/image.png").toPath()));

        // The bridge starts a chooser that wraps the actual send intent.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Choose an app", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getData();
        // The shared URI is a content URI under the provider's authority, not a file path.
        assertEquals("content://com.talvarel.iamsuperfan.fileprovider/images/image.png", uri.toString());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Without the read grant the chosen app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}

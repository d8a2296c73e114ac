/*
 * Tests of MainActivity's work with the device: installing an update APK through the package
 * installer, writing a file to Downloads through MediaStore, posting a match notification only
 * while paused, and answering the page's geolocation prompt once the location permission request
 * is settled. Effects on the page are read from the scripts the Web shadow records; effects on the
 * system from Robolectric's shadows of the application, content resolver, notification manager and
 * location manager.
 */
package com.zaldetia.voicetest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebChromeClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

public class DeviceTest extends Host {
    /**
     * Script the activity evaluates to tell the page an update failed; the tests look for it among
     * the recorded scripts.
     */
    static final String FAILED = "zaldetiaUpdateFailed()";

    @Test public void updatesTheApp() throws Exception {
        MainActivity a = launch(new Intent());
        // Without permission to install from unknown sources, the activity opens that settings
        // screen for its own package and reports failure to the page.
        a.installApk("file:///nowhere.apk");
        idleFor(0);
        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.zaldetia.voicetest", settings.getDataString());
        assertTrue(web(a).js.contains(FAILED));
        // Cleared so that the later absence check sees only scripts from the second attempt.
        web(a).js.clear();

        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        File apk = File.createTempFile("update", ".apk");
        // 100000 zero bytes: the content does not matter, only that the file exists and can be
        // read.
        Files.write(apk.toPath(), new byte[100000]);
        a.installApk(apk.toURI().toString());
        String act = "com.zaldetia.voicetest.INSTALL_RESULT";
        // The result broadcast arrives from another thread, so the test polls for up to 500 × 20
        // ms, about 10 s, before asserting.
        for (int i = 0; i < 500 && shadowOf(app()).getBroadcastIntents().isEmpty(); i++) Thread.sleep(20);
        assertEquals(act, shadowOf(app()).getBroadcastIntents().get(0).getAction()); // committed
        assertFalse(web(a).js.contains(FAILED));
        BroadcastReceiver r = null;
        // Finds the receiver registered for the result action by its intent filter and requires it
        // to be registered as not exported.
        for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers())
            if (w.intentFilter.hasAction(act)) { r = w.broadcastReceiver; assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags); }
        Intent confirm = new Intent("confirm");
        // A pending-user-action status makes the receiver start the confirmation intent carried in
        // EXTRA_INTENT.
        r.onReceive(app(), new Intent(act).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals("confirm", shadowOf(app()).getNextStartedActivity().getAction());
        // A failure status reaches the page as the failure script.
        r.onReceive(app(), new Intent(act).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        assertTrue(web(a).js.contains(FAILED));
    }

    @Test public void savesToDownloads() throws Exception {
        MainActivity a = launch(new Intent());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The output stream is registered for id 1 under Downloads, the row the save's insert is
        // expected to create, so the written bytes land in saved.
        shadowOf(app().getContentResolver()).registerOutputStream(
            ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved);
        // Flag 0 is Base64.DEFAULT; save reports success by returning "ok".
        assertEquals("ok", a.save("plates.csv", "text/csv", Base64.encodeToString("a,b\n".getBytes(), 0)));
        assertEquals("a,b\n", saved.toString());
        assertEquals("plates.csv", shadowOf(app().getContentResolver()).getInsertStatements().get(0)
            .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // "A" alone is not decodable base-64, so save returns the exception's text instead of
        // throwing.
        assertEquals("java.lang.IllegalArgumentException: bad base-64", a.save("x", "text/csv", "A"));
    }

    @Test public void alarmsOnlyInTheBackground() {
        MainActivity a = launch(new Intent());
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // While the activity is resumed, the alarm posts nothing.
        a.alarm("لوحة مطلوبة", "أ ب ج 123");
        assertEquals(0, shadowOf(nm).size());
        // Pausing the first launched controller sends the activity to the background; the same
        // alarm then posts notification id 2 on the "match" channel.
        started.get(0).pause();
        a.alarm("لوحة مطلوبة", "أ ب ج 123");
        assertEquals("match", shadowOf(nm).getNotification(2).getChannelId());
    }

    /** The system's answer to a permission request. */
    static void answer(MainActivity a, int code) {
        // Delivers a result under the who-string the activity uses for permission requests, as the
        // system does after a permission dialog, with code as the request code.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, new Intent());
    }

    @Test public void locatesThePage() {
        MainActivity a = launch(new Intent());
        WebChromeClient page = web(a).getWebChromeClient();
        List<Boolean> allowed = new ArrayList<>();
        // Request code 1 is the one made at launch; answering it without the permission granted
        // leaves the prompt below unanswered.
        answer(a, 1); // the request at start, denied
        page.onGeolocationPermissionsShowPrompt("file://", (o, allow, retain) -> allowed.add(allow));
        assertTrue(allowed.isEmpty());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Code 2 answers the request raised by the prompt; with location now granted, the origin
        // is allowed.
        answer(a, 2);
        assertEquals(List.of(true), allowed);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With GPS switched off, a new prompt is still allowed at once, but a dialog is shown as
        // well.
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        page.onGeolocationPermissionsShowPrompt("file://", (o, allow, retain) -> allowed.add(allow));
        assertEquals(List.of(true, true), allowed);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // watchGps is not called on the page until the activity is paused and resumed.
        assertFalse(web(a).js.contains("window.watchGps&&watchGps()"));
        started.get(0).pause().resume();
        assertTrue(web(a).js.contains("window.watchGps&&watchGps()"));
    }
}

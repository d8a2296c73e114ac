/*
 * Robolectric tests of MainActivity's start-up and small entry points: the asset page URL loaded
 * with and without the "dev" extra, the permissions requested at launch, sign-in reported to the
 * page, the version in appInfo, the Mic service's foreground notification, and the bundled
 * index.html naming what the activity calls. Each test launches its own activity through Host,
 * whose @After tears it down.
 */
package com.zaldetia.voicetest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppTest extends Host {
    @Test public void opensThePageAndAsksPermissions() {
        MainActivity a = launch(new Intent().putExtra("dev", true));
        // The boolean "dev" extra turns into a bare "?dev" query on the asset URL; the second
        // launch below, without it, gets no query.
        assertEquals("file:///android_asset/index.html?dev", web(a).getLastLoadedUrl());
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)));
        assertEquals("file:///android_asset/index.html", web(launch(new Intent())).getLastLoadedUrl());
    }

    @Test public void signsIn() {
        MainActivity a = launch(new Intent());
        a.signIn();
        // Runs whatever is already queued on the main looper without moving the clock, so a
        // sign-in answer handed back through it reaches the page before the check.
        idleFor(0);
        // The newest recorded script is the sign-in callback, and its first argument true marks
        // success.
        assertTrue(web(a).js.get(web(a).js.size() - 1).startsWith("zaldetiaSignIn(true,"));
        assertNotNull(a.idToken());
    }

    @Test public void appInfoGivesTheVersion() throws Exception {
        assertTrue(launch(new Intent()).appInfo().contains("\"app\":\"1.0\""));
    }

    @Test public void micServiceGoesToTheForeground() {
        // startCommand(0, 1) delivers flags 0 and start id 1, as on a first start.
        MainActivity.Mic m = Robolectric.buildService(MainActivity.Mic.class).create().startCommand(0, 1).get();
        Notification n = shadowOf(m).getLastForegroundNotification();
        assertEquals("mic", n.getChannelId());
    }

    @Test public void pageHoldsWhatTheActivityCalls() throws Exception {
        try (InputStream in = launch(new Intent()).getAssets().open("index.html")) {
            String page = new String(in.readAllBytes(), "UTF-8");
            // Each name is checked on its own, with the name as the assertion message, so a
            // failure says which one the page lacks.
            for (String s : new String[]{"PHRASE_WORDS", "zaldetiaEvent", "zaldetiaAudio", "zaldetiaSignIn",
                    "zaldetiaUpdateFailed", "watchGps"})
                assertTrue(s, page.contains(s));
        }
    }
}

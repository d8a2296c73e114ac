// Stand-in for the app's sign-in service, which is not rebuilt here: signing in always
// succeeds and yields a token made on the spot.
package com.zaldetia.voicetest;

import android.app.Activity;

import java.util.UUID;

public class Auth {
    public interface Callback { void done(boolean ok, String err); }

    private static String token;

    public static void signIn(Activity a, Callback cb) {
        token = UUID.randomUUID().toString();
        cb.done(true, null);
    }

    public static String idToken() { return token; }
}

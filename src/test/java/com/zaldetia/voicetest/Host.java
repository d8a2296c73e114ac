/*
 * Base for the tests: runs them under Robolectric with three extra shadows, one recording each
 * script the activity evaluates in its WebView together with its callback, one counting bytes
 * written through BlockGuardOs, and one counting stopListening calls. Tests launch activities
 * through launch, which keeps each controller so close can pause, stop and destroy them all after
 * the test. Helpers reach the page shadow, the latest recognizer, the application and the main
 * looper's clock, and write WAV files. The counters are static and outlive a test: close resets
 * stops, while bytes is only ever read as a difference.
 */
package com.zaldetia.voicetest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBlockGuardOs;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSpeechRecognizerImpl;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric plays the host; these shadows play its parts that it leaves out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Web.class, Host.Pipe.class, Host.Recognizer.class})
public abstract class Host {
    /** The page: keeps every script the Activity evaluates, with its callback. */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        /**
         * Kept in step with cbs: the callback at index i belongs to script i, which is how tests
         * answer a given script.
         */
        final List<String> js = new ArrayList<>();
        final List<ValueCallback<String>> cbs = new ArrayList<>();
        /**
         * Only records; no script runs, so a callback fires only when a test invokes it.
         */
        @Implementation protected void evaluateJavascript(String s, ValueCallback<String> cb) { js.add(s); cbs.add(cb); }
    }

    /** The recognizer draining its audio pipe. */
    @Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
    public static class Pipe extends ShadowBlockGuardOs {
        /**
         * Volatile because the pump writes from its own thread while the test reads; never reset,
         * so readers compare against an earlier value.
         */
        static volatile long bytes;
        /**
         * Reports all n bytes as written so the writer never sees a short write.
         */
        @Implementation public int write(FileDescriptor fd, byte[] b, int off, int n) { bytes += n; return n; }
    }

    /** Counts stopListening calls. */
    @Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false)
    public static class Recognizer extends ShadowSpeechRecognizerImpl {
        static volatile int stops;
        @Implementation protected void stopListening() { stops++; }
    }

    final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @After public void close() {
        Recognizer.stops = 0;
        // Steps each activity down through pause, stop and destroy in lifecycle order, including
        // ones a test already paused.
        for (ActivityController<MainActivity> c : started) c.pause().stop().destroy();
    }

    MainActivity launch(Intent i) {
        // setup() takes the activity through create, start and resume, so each launched activity
        // is in the foreground when a test gets it.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        started.add(c);
        return c.get();
    }

    static Web web(MainActivity a) {
        // The WebView is the first child of the activity's content view.
        return Shadow.extract(((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
    }

    static ShadowSpeechRecognizer sr() { return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer()); }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    // Advances the paused main looper's clock by ms and runs the tasks due by then; 0 runs only
    // those already due.
    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Runs the main looper, with the clock, in step with the threads until c holds. */
    static void until(BooleanSupplier c) throws Exception {
        // Gives up after 20 s of wall time; each round moves the looper clock 20 ms and sleeps 20
        // ms, so background threads progress at about the same pace as posted tasks.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(20)) {
            idleFor(20);
            if (c.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    /** A WAV of ms milliseconds, a rising ramp of samples. */
    static File wav(File f, int hz, int ms) throws Exception {
        // Bytes of 16-bit mono samples, 2 per sample: for 16000 Hz and 300 ms, 16000 * 300 / 1000
        // = 4800 samples, n = 9600.
        int n = hz * ms / 1000 * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // 44-byte PCM header: RIFF size 36 + n, a 16-byte fmt chunk with format 1, one channel,
        // the rate, byte rate hz * 2, block align 2, 16 bits, then the data chunk of n bytes.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
         .putShort((short) 1).putInt(hz).putInt(hz * 2).putShort((short) 2).putShort((short) 16)
         .put("data".getBytes()).putInt(n);
        // Samples 1, 2, 3, …, so every chunk of the file differs from silence and from the others.
        for (int i = 0; i < n / 2; i++) b.putShort((short) (i + 1));
        // Creates the folder, such as files/replay/, before writing.
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b.array()); }
        return f;
    }
}

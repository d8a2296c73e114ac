/*
 * Tests of listening: a recognition session started and stopped by the page, microphone audio
 * pumped into the recognizer's pipe and recorded as a WAV under the external "rec" folder, the
 * events the page receives, retries and language fallback on recognizer errors, a watchdog
 * restart, partial and final results, raw audio streamed to the page, and replay of WAVs from
 * files/replay/ into transcripts under out/. The microphone is a ShadowAudioRecord source set by
 * mic, recognizer callbacks are triggered by hand, and until keeps the fake clock in step with the
 * pump thread.
 */
package com.zaldetia.voicetest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

public class ListenTest extends Host {
    static final String MIC = Manifest.permission.RECORD_AUDIO;

    /**
     * Clears the audio source so the next test does not read this one's microphone.
     */
    @After public void quiet() { ShadowAudioRecord.clearSource(); }

    /** The microphone: chunks of 40 ms in real time, then nothing. */
    static void mic(int chunks) {
        // A one-element array so the anonymous source can count down the chunks it has left.
        int[] left = {chunks};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                // After the last chunk each read returns 0 bytes.
                if (left[0]-- <= 0) return 0;
                // Sleeping 40 ms makes chunks arrive in real time; filling with 7 lets tests
                // recognise the audio downstream.
                try { Thread.sleep(40); } catch (InterruptedException e) {}
                Arrays.fill(b, off, off + n, (byte) 7);
                return n;
            }
        });
    }

    static Bundle said(String... texts) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        // A single 0.5 confidence whatever the texts, so each alternative shows up as [text,0.5].
        b.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[]{0.5f});
        return b;
    }

    /** The events the page got, as type and argument. */
    static List<String> events(MainActivity a) {
        // "zaldetiaEvent(" is 14 characters; dropping it and the closing parenthesis leaves type
        // and argument, e.g. "\"end\",null".
        return web(a).js.stream().filter(s -> s.startsWith("zaldetiaEvent("))
            .map(s -> s.substring(14, s.length() - 1)).collect(Collectors.toList());
    }

    @Test public void listensAndRecognises() throws Exception {
        MainActivity a = launch(new Intent());
        a.start("ar-SA", "[\"واحد\"]");
        // Without the microphone permission, start ends at once with a not-allowed error followed
        // by end.
        assertEquals(Arrays.asList("\"error\",\"not-allowed\"", "\"end\",null"), events(a));
        shadowOf(app()).grantPermissions(MIC);
        mic(5);
        // Pipe.bytes is never reset, so the growth from this reading is what counts.
        long piped = Pipe.bytes;
        a.start("ar-SA", "[\"واحد\",\"اثنين\"]");
        Intent i = sr().getLastRecognizerIntent();
        assertEquals("ar-SA", i.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The JSON array given to start becomes the recognizer's biasing strings.
        assertEquals(Arrays.asList("واحد", "اثنين"), i.getStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS));
        assertNotNull(i.getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE));
        File dir = a.getExternalFilesDir("rec");
        // Five chunks of 1280 bytes (40 ms at 16 kHz, 16-bit mono) give 6400 data bytes; recorded
        // returns -1 until the header's size matches the file, so this waits for the finished
        // recording.
        until(() -> dir.list().length == 1 && recorded(dir.listFiles()[0]) == 5 * 1280);
        assertTrue(Pipe.bytes - piped >= 5 * 1280);
        sr().triggerOnResults(said("واحد اثنين"));
        a.stop();
        // The stop reaches the recognizer's stopListening; waiting for it keeps the final result
        // below after the stop.
        until(() -> Recognizer.stops == 1);
        // An empty final result after the stop closes the session, giving the end event.
        sr().triggerOnResults(said(""));
        // The first two events belong to the refused session, so the second session's five start
        // at index 2; the rec event's argument varies, so only its type is compared.
        assertEquals(Arrays.asList("\"start\",null", "\"mic\",\"raw\"", "\"rec\"", "\"result\",{\"final\":true,\"alts\":[[\"واحد اثنين\",0.5]]}", "\"end\",null"),
            events(a).subList(2, 7).stream().map(s -> s.startsWith("\"rec\"") ? "\"rec\"" : s).collect(Collectors.toList()));
        assertEquals(MainActivity.Mic.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    static boolean pumping(MainActivity a) {
        try {
            // The pump's private flag is read by reflection because tests must know when the pump
            // thread has finished.
            Field f = MainActivity.class.getDeclaredField("pumping");
            f.setAccessible(true);
            return f.getBoolean(a);
        } catch (Exception e) { throw new AssertionError(e); }
    }

    /** Listening, with the microphone giving chunks and, when that is 0, the pump already over. */
    MainActivity listening(int chunks) throws Exception {
        shadowOf(app()).grantPermissions(MIC);
        mic(chunks);
        MainActivity a = launch(new Intent());
        a.start("ar-SA", "[]");
        // With 0 chunks the microphone is silent at once, and waiting for the pump to end keeps
        // its thread from racing the test.
        if (chunks == 0) until(() -> !pumping(a));
        return a;
    }

    /**
     * back 1 is the newest event, 2 the one before it.
     */
    static String last(MainActivity a, int back) { List<String> e = events(a); return e.get(e.size() - back); }

    @Test public void errorCodesEndTheSession() throws Exception {
        MainActivity a = listening(0);
        int[] codes = {SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_AUDIO,
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, SpeechRecognizer.ERROR_SERVER};
        // Codes without a name appear as "android-" and the code, so ERROR_SERVER, 4, gives
        // "android-4".
        String[] names = {"network", "audio-capture", "not-allowed", "android-4"};
        for (int i = 0; i < codes.length; i++) {
            // Each error ended the previous session, so a fresh start and a finished pump come
            // before the next code.
            if (i > 0) { a.start("ar-SA", "[]"); until(() -> !pumping(a)); }
            sr().triggerOnError(codes[i]);
            assertEquals("\"error\",\"" + names[i] + "\"", last(a, 2));
            assertEquals("\"end\",null", last(a, 1));
        }
    }

    @Test public void retriesAndSwitchesLanguageOnce() throws Exception {
        MainActivity a = listening(0);
        int n = events(a).size();
        sr().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        sr().triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        Object was = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        sr().triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        idleFor(300);
        assertNotSame(was, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // No match produces no event, while busy (8) and client (5) errors are reported without an
        // end; after the client error and 300 ms of looper time a new recognizer exists.
        assertEquals(Arrays.asList("\"error\",\"android-8\"", "\"error\",\"android-5\""), events(a).subList(n, events(a).size()));
        // Each unsupported-language error restarts with the next language, first ar-EG and then
        // the device's default locale.
        for (String lang : new String[]{"ar-EG", Locale.getDefault().toLanguageTag()}) {
            sr().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED);
            idleFor(300);
            assertEquals(lang, sr().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        }
        // A third unsupported-language error, with no language left to try, ends the session.
        sr().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED);
        assertEquals("\"end\",null", last(a, 1));
    }

    @Test public void restartsWhilePumping() throws Exception {
        // Integer.MAX_VALUE chunks keep the microphone feeding, so the pump stays running.
        MainActivity a = listening(Integer.MAX_VALUE);
        sr().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        Object was = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Advanced one second at a time so every due check runs: after the network error no
        // callback arrives, and within 26 s a new recognizer is started and no end event is sent.
        for (int s = 0; s < 26; s++) idleFor(1000); // the watchdog finds the recognizer silent
        assertNotSame(was, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertNotNull(sr().getLastRecognizerIntent());
        assertFalse(events(a).contains("\"end\",null"));
    }

    @Test public void partialsStandInAndFinalPartialsStop() throws Exception {
        MainActivity a = listening(Integer.MAX_VALUE);
        sr().triggerOnPartialResults(said("واحد"));
        // An empty final result is replaced by the last partial, sent as final.
        sr().triggerOnResults(said(""));
        Bundle fin = said("اثنين");
        fin.putBoolean("final_result", true);
        // A partial flagged final_result counts as final and stops the recognizer; sent twice, it
        // still stops it only once.
        sr().triggerOnPartialResults(fin);
        sr().triggerOnPartialResults(fin);
        assertEquals(1, Recognizer.stops);
        List<String> e = events(a);
        // The three events before the last; substring(9) drops the 9 characters "\"result\"," to
        // leave the result object.
        assertEquals(Arrays.asList("{\"final\":false,\"alts\":[[\"واحد\",0.5]]}", "{\"final\":true,\"alts\":[[\"واحد\",0.5]]}",
            "{\"final\":true,\"alts\":[[\"اثنين\",0.5]]}"), e.subList(e.size() - 4, e.size() - 1).stream()
            .map(s -> s.substring(9)).collect(Collectors.toList()));
    }

    static List<String> audio(MainActivity a) {
        // Keeps the base-64 chunk by cutting the fixed 37-character start and 2-character end of
        // each audio script.
        return web(a).js.stream().filter(s -> s.startsWith("window.zaldetiaAudio"))
            .map(s -> s.substring(37, s.length() - 2)).collect(Collectors.toList());
    }

    /**
     * A 300 ms WAV in files/replay/, the folder the activity plays and replays from.
     */
    static File replay(String name, int hz) throws Exception { return wav(new File(app().getFilesDir(), "replay/" + name), hz, 300); }

    @Test public void playsAWavInsteadOfTheMic() throws Exception {
        shadowOf(app()).grantPermissions(MIC);
        byte[] wav = Files.readAllBytes(replay("a.wav", 16000).toPath());
        replay("b.wav", 8000);
        MainActivity bad = launch(new Intent().putExtra("play", "b.wav"));
        bad.audio();
        // An 8 kHz file is refused with a toast naming the 16 kHz mono 16-bit format required.
        assertEquals("play: java.lang.Exception: needs 16 kHz mono 16-bit, got 8000 Hz 1 ch 16 bit", ShadowToast.getTextOfLatestToast());
        bad.endAudio();
        MainActivity a = launch(new Intent().putExtra("play", "a.wav"));
        a.start("ar-SA", "[]");
        // 300 ms at 16 kHz is 9600 data bytes, 7.5 chunks of 1280: chunks 0 to 6 are full, 7 half,
        // and 8 lies wholly after the file.
        until(() -> audio(a).size() >= 9);
        assertArrayEquals(Arrays.copyOfRange(wav, 44, 44 + 1280), Base64.decode(audio(a).get(0), 0));
        assertArrayEquals(new byte[1280], Base64.decode(audio(a).get(8), 0)); // silence after
        // Playing a file sends no mic event.
        assertFalse(events(a).toString().contains("mic"));
    }

    @Test public void streamsAudioToThePage() throws Exception {
        shadowOf(app()).grantPermissions(MIC);
        mic(Integer.MAX_VALUE);
        MainActivity a = launch(new Intent());
        // audio() streams to the page without a recognition session, so no start event appears.
        a.audio();
        until(() -> audio(a).size() >= 3);
        byte[] chunk = new byte[1280];
        Arrays.fill(chunk, (byte) 7);
        assertArrayEquals(chunk, Base64.decode(audio(a).get(0), 0));
        a.endAudio();
        File dir = a.getExternalFilesDir("rec");
        // Waits until the recording's header matches its length, which marks the pump as finished.
        until(() -> recorded(dir.listFiles()[0]) > 0); // the pump is over
        assertEquals(MainActivity.Mic.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // The notification stream must not be left muted afterwards.
        assertFalse(app().getSystemService(AudioManager.class).isStreamMute(AudioManager.STREAM_NOTIFICATION));
        assertFalse(events(a).contains("\"start\",null"));
    }

    /** The page's answer to the last evaluation of script. */
    static void answer(MainActivity a, String script, String value) {
        // The callback of a script is found at the script's last index, since js and cbs are kept
        // in step.
        web(a).cbs.get(web(a).js.lastIndexOf(script)).onReceiveValue(value);
    }

    @Test public void replaysWavsToFiles() throws Exception {
        replay("a.wav", 16000);
        replay("b.wav", 16000);
        MainActivity a = launch(new Intent().putExtra("replay", true));
        File out = new File(a.getExternalFilesDir(null), "out/online");
        String[] said = {"واحد", "اثنين"};
        for (int i = 0; i < 2; i++) {
            int stops = i + 1;
            // Waits for a PHRASE_WORDS request newer than the last end event, which is the request
            // for the next file.
            until(() -> web(a).js.lastIndexOf("PHRASE_WORDS") > web(a).js.lastIndexOf("zaldetiaEvent(\"end\",null)"));
            // The page's answer to PHRASE_WORDS becomes the biasing strings for that file.
            answer(a, "PHRASE_WORDS", "[\"واحد\"]");
            assertEquals(Arrays.asList("واحد"), sr().getLastRecognizerIntent().getStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS));
            sr().triggerOnResults(said(said[i]));
            // One stop per file, so after file i the count is i + 1.
            until(() -> Recognizer.stops == stops); // the file is over
            sr().triggerOnResults(said(""));
        }
        until(() -> new File(out, "done").exists());
        assertEquals("واحد\n", Files.readString(new File(out, "a.txt").toPath()));
        assertEquals("اثنين\n", Files.readString(new File(out, "b.txt").toPath()));
        String json = Files.readString(new File(out, "a.jsonl").toPath());
        // One JSON line per result: its time t and its alternatives with confidences.
        assertTrue(json, json.matches("\\{\"t\":[0-9.]+,\"alts\":\\[\\[\"واحد\",0.5\\]\\]\\}\n"));
    }

    @Test public void replaysOnDeviceInSegments() throws Exception {
        launch(new Intent().putExtra("replay", true));
        // With files/replay/ empty, replay only shows a toast.
        assertEquals("no WAVs in files/replay/", ShadowToast.getTextOfLatestToast());
        replay("a.wav", 16000);
        MainActivity a = launch(new Intent().putExtra("replay", true).putExtra("ondevice", true).putExtra("segmented", true));
        until(() -> web(a).js.contains("PHRASE_WORDS"));
        answer(a, "PHRASE_WORDS", "[]");
        // The segmented-session extra carries EXTRA_AUDIO_SOURCE as its value.
        assertEquals(RecognizerIntent.EXTRA_AUDIO_SOURCE, sr().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION));
        sr().triggerOnSegmentResults(said("واحد"));
        until(() -> Recognizer.stops == 1);
        sr().triggerOnEndOfSegmentedSession();
        File out = new File(a.getExternalFilesDir(null), "out/ondevice");
        until(() -> new File(out, "done").exists());
        assertEquals("واحد\n", Files.readString(new File(out, "a.txt").toPath()));
    }

    /** The data size that a WAV's header gives, if it is the file's. */
    static int recorded(File f) {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            byte[] h = new byte[44];
            r.readFully(h);
            // Bytes 40 to 43 hold the data size, little-endian, so the big-endian read is
            // byte-reversed.
            int n = Integer.reverseBytes(java.nio.ByteBuffer.wrap(h, 40, 4).getInt());
            // -1 when the header is not RIFF or its size disagrees with the file, as while the
            // recording is still being written; also on any read error, such as a file under 44
            // bytes.
            return new String(h, 0, 4).equals("RIFF") && n == r.length() - 44 ? n : -1;
        } catch (Exception e) { return -1; }
    }
}

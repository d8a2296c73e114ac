/*
 * Hosts a local web page in a WebView and acts as its bridge to Android speech recognition,
 * microphone capture, sign-in, file saving, alarm notifications and self-update through the
 * Zaldetia JavaScript interface. On SDK 33 and up, pump() runs a thread that captures audio and
 * queues it in held. feed() writes that queue into a non-blocking pipe, which listen() hands to
 * the SpeechRecognizer as its audio source; the same chunks also go to the page in base64.
 * Recognizer callbacks pass through result() and next(), which call listen() again while want is
 * set and otherwise call end(). Intent extras can start a replay mode that feeds stored WAV files
 * through the same path and writes the transcripts to files.
 */
package com.zaldetia.voicetest;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Base64;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the recognizer's listener, so each callback of the current SpeechRecognizer
 * arrives in the on* methods below.
 */
public class MainActivity extends Activity implements RecognitionListener {

    private SpeechRecognizer sr;
    private Intent intent;
    private WebView web;
    /**
     * want is the session goal, set by begin() and cleared by stop() or by an error that ends the
     * session; listening marks a running startListening; onDevice and segmented come from replay
     * extras; comm and ns come from the mic extra; stopping lets a final partial call
     * stopListening only once per listen().
     */
    private boolean listening, segmented, comm, ns, want, onDevice, stopping;
    /**
     * Geolocation answer deferred until the permission result arrives; it runs at most once.
     */
    private Runnable geo;
    private AlertDialog locOff;
    /**
     * Name of a WAV under files/replay to use instead of the microphone; the next start() or
     * audio() consumes it.
     */
    private String play;
    /**
     * Open stream of that WAV; it stays open across pumps until the pump thread reaches its end
     * and clears it, which is why it is volatile.
     */
    private volatile InputStream playing;
    private volatile boolean pumping;
    /**
     * Generation counter: each pump() increments it, and a pump thread keeps running only while
     * its own number is still the current one.
     */
    private volatile int pumps;
    /**
     * True between onResume and onPause; alarm() reads it from the JavaScript thread.
     */
    private volatile boolean front;
    /**
     * pipe is the write end that feed() fills, guarded by held's lock; readEnd is the end given to
     * the recognizer, kept so it can be closed when replaced and in end().
     */
    private ParcelFileDescriptor pipe, readEnd;
    /**
     * Time begin() was called; the jsonl output measures result times from it.
     */
    private long t0;
    // Audio chunks waiting to be written to the recognizer's pipe; off is the
    // position already written within the first one.
    private final ArrayDeque<byte[]> held = new ArrayDeque<>();
    private int off;
    private AudioManager am;
    /**
     * Replay output writers; a non-null outTxt tells result() and onError() that replay output is
     * active.
     */
    private FileWriter outTxt, outJson;
    /**
     * Remaining WAV files to replay; a non-null queue puts pump() and end() in replay mode.
     */
    private ArrayDeque<File> replays;
    /**
     * Last time the recognizer showed signs of life (listen start, result or error); the watchdog
     * measures silence from it.
     */
    private long heard;
    /**
     * Stays false until the first onResume, so only later resumes restart the page's GPS watch.
     */
    private boolean resumed;

    // While audio is pumped and the recognizer has reported nothing for 20 s,
    // recreate the recognizer and listen again.
    private final Runnable watchdog = new Runnable() {
        public void run() {
            // Once want is cleared, the runnable stops rescheduling itself; begin() posts it
            // again.
            if (!want) return;
            if (pumping && listening && SystemClock.elapsedRealtime() - heard > 20000) {
                Log.i("zaldetia", "watchdog: recognizer silent 20 s, restarting");
                listening = false;
                // fresh() destroys the old recognizer, so listening is cleared first, and next()
                // starts listening on the new one 500 ms later.
                fresh();
                web.postDelayed(MainActivity.this::next, 500);
                // Resetting heard gives the new recognizer a full 20 s before the next restart.
                heard = SystemClock.elapsedRealtime();
            }
            // Because it checks every 5 s, a stall is acted on between 20 and 25 s after the last
            // sign.
            web.postDelayed(this, 5000);
        }
    };

    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        WebView.setWebContentsDebuggingEnabled(true);
        // On Android 13+ the WebView always reports its window as visible.
        web = Build.VERSION.SDK_INT < 33 ? new WebView(this) : new WebView(this) {
            protected void onWindowVisibilityChanged(int v) { super.onWindowVisibilityChanged(VISIBLE); }
        };
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        web.getSettings().setDomStorageEnabled(true); // localStorage
        // Every public @JavascriptInterface method of this activity becomes callable from the page
        // as window.Zaldetia.
        web.addJavascriptInterface(this, "Zaldetia");
        // Grant every permission the page requests.
        web.setWebChromeClient(new WebChromeClient() {
            public void onPermissionRequest(final PermissionRequest r) {
                runOnUiThread(() -> r.grant(r.getResources()));
            }
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback cb) {
                // With fine location already granted, the origin is allowed at once, without being
                // remembered across sessions (false).
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    cb.invoke(origin, true, false);
                    askLocationOn();
                } else {
                    // Otherwise the answer waits in geo, and onRequestPermissionsResult gives it
                    // the permission state as it stands after the request.
                    geo = () -> cb.invoke(origin,
                        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED, false);
                    requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                }
            }
        });
        // The dev extra adds a ?dev query to the page URL.
        web.loadUrl("file:///android_asset/index.html" + (getIntent().getBooleanExtra("dev", false) ? "?dev" : ""));
        play = getIntent().getStringExtra("play");
        // mic=comm or mic=commraw records from the communication source; only
        // comm also enables the noise suppressor. Anything else records raw.
        String mic = getIntent().getStringExtra("mic");
        comm = "comm".equals(mic) || "commraw".equals(mic);
        ns = "comm".equals(mic);
        setContentView(web);
        // POST_NOTIFICATIONS is only requested at runtime from SDK 33 on.
        boolean notify = Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
        // If any permission is missing, all of them are requested together; the result handler
        // treats request codes 1 and 2 the same way.
        if (notify || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(notify
                ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                               Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                               Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        if (getIntent().getBooleanExtra("replay", false)) {
            onDevice = getIntent().getBooleanExtra("ondevice", false);
            segmented = getIntent().getBooleanExtra("segmented", false);
            File[] ds = new File(getFilesDir(), "replay").listFiles((d, n) -> n.endsWith(".wav"));
            if (ds != null && ds.length != 0) {
                // Files are sorted by name, so a01.wav is replayed before a02.wav.
                Arrays.sort(ds);
                replays = new ArrayDeque<>(Arrays.asList(ds));
                web.postDelayed(this::replayNext, 2000);
            } else toast("no WAVs in files/replay/");
        }
    }

    /**
     * Runs any deferred geolocation answer once, then checks whether a location provider is on,
     * whatever the request was.
     */
    public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        if (geo != null) { geo.run(); geo = null; }
        askLocationOn();
    }

    // Asks the user to turn location on when it is permitted but no provider is enabled.
    private void askLocationOn() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return;
        // Called from onResume and from permission results, so an open dialog is reused instead of
        // a second one being stacked.
        if (locOff != null && locOff.isShowing()) return;
        locOff = new AlertDialog.Builder(this)
            .setTitle("الموقع مقفول")
            .setMessage("شغّل الموقع عشان كل لوحة تتسجل بمكانها")
            .setPositiveButton("تشغيل", (d, w) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
            .setNegativeButton("لاحقاً", null).show();
    }

    // On returning to the app, the page restarts its GPS watch.
    protected void onResume() {
        super.onResume();
        front = true;
        // Skipped on the first resume, which follows onCreate while the page is still loading.
        if (resumed) web.evaluateJavascript("window.watchGps&&watchGps()", null);
        resumed = true;
        askLocationOn();
    }

    /**
     * Logs the message and shows it on the UI thread, so it can be called from the pump or
     * installer threads.
     */
    private void toast(String s) { Log.i("zaldetia", s); runOnUiThread(() -> Toast.makeText(this, s, Toast.LENGTH_LONG).show()); }

    // Replays files/replay/*.wav one by one through the recognizer chosen by
    // the extras, writing the results to out/ondevice or out/online.
    private void replayNext() {
        File wav = replays.poll();
        // Each recognizer kind gets its own output folder, so on-device and online runs over the
        // same files do not overwrite each other.
        File dst = new File(getExternalFilesDir(null), "out/" + (onDevice ? "ondevice" : "online"));
        dst.mkdirs();
        // An empty queue ends the replay and leaves a "done" marker file in the output folder.
        if (wav == null) {
            try { new File(dst, "done").createNewFile(); } catch (Exception e) {}
            toast("replay done"); return;
        }
        try {
            // The output base name drops the extension, so a01.wav writes a01.txt and a01.jsonl.
            String name = wav.getName().replace(".wav", "");
            InputStream data = wavData(wav);
            outTxt = new FileWriter(new File(dst, name + ".txt"));
            outJson = new FileWriter(new File(dst, name + ".jsonl"));
            toast("replay " + dst.getName() + ": " + name);
            // The page's PHRASE_WORDS value arrives as a JSON string and becomes the biasing
            // hints, while the WAV stream replaces the microphone. If anything fails, the catch
            // moves on to the next file.
            web.evaluateJavascript("PHRASE_WORDS", p -> begin("ar-SA", p, data));
        } catch (Exception e) { toast("replay " + wav.getName() + ": " + e); replayNext(); }
    }

    // Returns the stream positioned at the start of the data chunk; only
    // 16 kHz mono 16-bit files are accepted.
    private static InputStream wavData(File wav) throws Exception {
        // The caller owns the returned stream; only the format-mismatch path closes it here.
        DataInputStream in = new DataInputStream(new FileInputStream(wav));
        byte[] tag = new byte[4];
        in.readFully(tag);          // RIFF
        in.skipBytes(4);            // size
        in.readFully(tag);          // WAVE
        for (;;) {
            in.readFully(tag);
            // RIFF chunk sizes are little-endian, while readInt reads big-endian, so the bytes are
            // reversed.
            int n = Integer.reverseBytes(in.readInt());
            String id = new String(tag, "US-ASCII");
            // Returns with the stream just past the data chunk header. If no data chunk exists,
            // readFully throws at end of file.
            if (id.equals("data")) return in;
            // Chunks are padded to an even length, so a 17-byte chunk takes 18 bytes.
            byte[] c = new byte[n + (n & 1)];
            in.readFully(c);
            if (id.equals("fmt ")) {
                // In the fmt body, channels are at bytes 2–3, the sample rate is read from bytes
                // 4–6, and bits per sample from byte 14.
                int ch = c[2] & 0xff | (c[3] & 0xff) << 8;
                int hz = c[4] & 0xff | (c[5] & 0xff) << 8 | (c[6] & 0xff) << 16;
                int bits = c[14] & 0xff;
                if (ch != 1 || hz != RATE || bits != 16) {
                    in.close();
                    throw new Exception("needs " + (RATE / 1000) + " kHz mono 16-bit, got " + hz + " Hz " + ch + " ch " + bits + " bit");
                }
            }
        }
    }

    @JavascriptInterface
    public void start(final String lang, final String hints) {
        runOnUiThread(() -> {
            // Without microphone permission, the page gets an error and then end, so it can leave
            // its listening state.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                emit("error", "\"not-allowed\"");
                emit("end", "null");
                return;
            }
            // play is used once; if opening fails, playing keeps whatever value it had before.
            if (play != null) {
                try { playing = wavData(new File(getFilesDir(), "replay/" + play)); }
                catch (Exception e) { toast("play: " + e); }
            }
            play = null;
            begin(lang, hints, playing);
        });
    }

    @JavascriptInterface
    public int sdk() { return Build.VERSION.SDK_INT; }

    @JavascriptInterface
    public void signIn() {
        // Forwards the callback's two values to the page's zaldetiaSignIn on the UI thread, with
        // err quoted as a string literal.
        Auth.signIn(this, (ok, err) -> runOnUiThread(() ->
            web.evaluateJavascript("zaldetiaSignIn(" + ok + "," + JSONObject.quote(err) + ")", null)));
    }

    @JavascriptInterface
    public String idToken() { return Auth.idToken(); }

    @JavascriptInterface
    public String appInfo() {
        // Returns a JSON object with the OS release and app version, or "{}" if either lookup
        // fails.
        try {
            return new JSONObject()
                .put("android", Build.VERSION.RELEASE)
                .put("app", getPackageManager().getPackageInfo(getPackageName(), 0).versionName)
                .toString();
        } catch (Exception e) { return "{}"; }
    }

    // Downloads the APK at the given URL and installs it as an update of this app
    // through a package installer session.
    @JavascriptInterface
    public void installApk(final String url) {
        // Without the install-from-this-source permission, it opens that settings screen and
        // reports failure to the page at once.
        if (!getPackageManager().canRequestPackageInstalls()) {
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getPackageName())));
            runOnUiThread(() -> web.evaluateJavascript("zaldetiaUpdateFailed()", null));
            return;
        }
        // Download and session I/O run off the UI thread, because this method is called from the
        // JavaScript thread.
        new Thread(() -> {
            try {
                PackageInstaller pi = getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // The session only accepts an APK of this package, which the system
                // installs only when it carries the same signing certificate.
                params.setAppPackageName(getPackageName());
                // The session id also serves as the PendingIntent request code, so each install
                // gets its own pending intent.
                int id = pi.createSession(params);
                try (PackageInstaller.Session s = pi.openSession(id);
                     InputStream in = new URL(url).openStream();
                     OutputStream out = s.openWrite("zaldetia.apk", 0, -1)) {
                    // Copies the download in 64 KiB blocks into the session until the stream ends.
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    s.fsync(out);
                    out.close(); // a session commits only with its streams closed
                    String act = getPackageName() + ".INSTALL_RESULT";
                    // Pending user action shows the system confirmation; any other status ends the session.
                    BroadcastReceiver r = new BroadcastReceiver() {
                        public void onReceive(Context c, Intent x) {
                            int st = x.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
                            if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                                // The confirmation intent is launched from a receiver context,
                                // which needs NEW_TASK. Returning keeps the receiver registered
                                // for the final status.
                                startActivity(((Intent) x.getParcelableExtra(Intent.EXTRA_INTENT))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                return;
                            }
                            unregisterReceiver(this);
                            // A successful install sends the page nothing; only failure statuses
                            // call zaldetiaUpdateFailed.
                            if (st != PackageInstaller.STATUS_SUCCESS)
                                web.evaluateJavascript("zaldetiaUpdateFailed()", null);
                        }
                    };
                    IntentFilter f = new IntentFilter(act);
                    if (Build.VERSION.SDK_INT >= 33)
                        registerReceiver(r, f, RECEIVER_NOT_EXPORTED);
                    else // only this app holds the permission, so only it can send the result
                        registerReceiver(r, f, getPackageName() + ".permission.INSTALL_RESULT", null);
                    // FLAG_MUTABLE lets the installer add the status extras the receiver reads.
                    s.commit(PendingIntent.getBroadcast(this, id, new Intent(act)
                        .setPackage(getPackageName()),
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
                }
            } catch (Exception e) {
                Log.e("Zaldetia", "update", e);
                runOnUiThread(() -> web.evaluateJavascript("zaldetiaUpdateFailed()", null));
            }
        }).start();
    }

    // Streams audio to the page without starting the recognizer.
    @JavascriptInterface
    public void audio() {
        // Works like start() but never starts the recognizer: it mutes, pumps audio to the page,
        // and sends no end event when permission is missing.
        runOnUiThread(() -> {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                emit("error", "\"not-allowed\"");
                return;
            }
            if (play != null) {
                try { playing = wavData(new File(getFilesDir(), "replay/" + play)); }
                catch (Exception e) { toast("play: " + e); }
            }
            play = null;
            mute(true);
            // Below SDK 33 nothing is pumped, and a pump that is already running is kept.
            if (Build.VERSION.SDK_INT >= 33 && !pumping) pump(playing);
        });
    }

    private void begin(String lang, String hints, InputStream files) {
        // The recognizer is created on first use and reused after that; fresh() replaces it on
        // client errors and on watchdog restarts.
        if (sr == null) fresh();
        intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        // The hints JSON array becomes biasing strings; for example, ["a","b"] gives [a, b], and
        // invalid JSON leaves the list empty.
        if (Build.VERSION.SDK_INT >= 33) {
            ArrayList<String> bias = new ArrayList<>();
            try {
                JSONArray a = new JSONArray(hints);
                for (int i = 0; i < a.length(); i++) bias.add(a.getString(i));
            } catch (JSONException e) { /* none */ }
            intent.putExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, bias);
        }
        // want is set before listening starts, so results and errors start a new listen instead of
        // ending.
        want = true;
        mute(true);
        emit("start", "null");
        t0 = SystemClock.elapsedRealtime();
        // If a pump is already running, it is kept and the files argument is ignored.
        if (Build.VERSION.SDK_INT >= 33 && !pumping) pump(files);
        listen();
        // Removing the callback first keeps a single watchdog chain, even when begin() runs again.
        web.removeCallbacks(watchdog);
        web.postDelayed(watchdog, 5000);
    }

    // Stops the audio pump and the microphone service; sounds come back unless still listening.
    @JavascriptInterface
    public void endAudio() {
        // The pump thread sees the cleared flag at its next loop check and exits through its
        // finally block.
        pumping = false;
        // Sounds stay muted if a recognition session still wants to listen.
        runOnUiThread(() -> { stopService(new Intent(this, Mic.class)); if (!want) mute(false); });
    }

    private void pump(final InputStream files) {
        // Outside replay mode a foreground service keeps the microphone running.
        if (replays == null) startForegroundService(new Intent(this, Mic.class));
        pumping = true;
        // Taking a new generation makes any older pump thread stop at its next check.
        final int gen = ++pumps;
        // Drops audio held from a previous session, so the new recognizer does not hear stale
        // speech.
        synchronized (held) { held.clear(); off = 0; }
        new Thread(() -> {
            AudioRecord rec = null;
            NoiseSuppressor sup = null;
            RandomAccessFile raw = null;
            try {
                if (files == null) {
                    // The buffer is at least CHUNK*2*2 = 5120 bytes, which is 160 ms at 32000
                    // bytes per second.
                    rec = new AudioRecord( // 16 kHz mono 16-bit = the pipe contract, no resampling
                        comm ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.VOICE_RECOGNITION,
                        RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), CHUNK * 2 * 2));
                    // Communication mode is set only for the comm source and is reset to normal in
                    // the finally block.
                    if (comm) am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    if (ns && NoiseSuppressor.isAvailable())
                        (sup = NoiseSuppressor.create(rec.getAudioSessionId())).setEnabled(true);
                    final String mode = comm ? "comm, suppressor " + (ns && NoiseSuppressor.isAvailable()) : "raw";
                    // Tells the page which capture path is in use, for example "comm, suppressor
                    // true" or "raw".
                    runOnUiThread(() -> emit("mic", JSONObject.quote(mode)));
                    rec.startRecording();
                    // the microphone is also recorded to rec/
                    File rdir = getExternalFilesDir("rec");
                    rdir.mkdirs();
                    // The recording is named by its start time in yyyyMMdd-HHmmss form.
                    File out = new File(rdir, new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".wav");
                    raw = new RandomAccessFile(out, "rw");
                    raw.setLength(0);
                    raw.write(new byte[44]); // header, fixed once the size is known
                    runOnUiThread(() -> emit("rec", JSONObject.quote(out.getName())));
                }
                // file input is paced to real time
                long filed = 0, due = SystemClock.elapsedRealtime();
                // Runs only while pumping and while this thread is still the newest pump.
                while (pumping && gen == pumps) {
                    byte[] c = new byte[CHUNK];
                    // For files, read() fills the whole chunk unless the stream ends.
                    int n = rec != null ? rec.read(c, 0, CHUNK) : read(files, c);
                    // the played file has ended
                    if (n <= 0 && rec == null && files == playing) playing = null;
                    if (n <= 0 && rec == null && replays == null) n = CHUNK; // nothing coming: pad with silence
                    // Stops on end of input in replay mode, on a capture error, or when a newer
                    // pump has started.
                    if (n <= 0 || gen != pumps) break;
                    // A short last chunk is trimmed, so 600 bytes read becomes a 600-byte array.
                    byte[] seg = n < CHUNK ? Arrays.copyOf(c, n) : c;
                    // Fed to the recognizer before anything else, so recognition does not depend
                    // on the page or the recording.
                    feed(seg);
                    if (raw != null) raw.write(seg);
                    if (replays == null) { // replay mode sends no audio to the page
                        final String b64 = Base64.encodeToString(seg, Base64.NO_WRAP);
                        runOnUiThread(() -> web.evaluateJavascript("window.zaldetiaAudio&&zaldetiaAudio('" + b64 + "')", null));
                    }
                    // Paces file input: after 10 chunks, filed is 12800, which is due
                    // 12800*1000/32000 = 400 ms after the start, and the thread sleeps until then.
                    if (rec == null) {
                        filed += n;
                        long wait = filed * 1000 / (RATE * 2) + due - SystemClock.elapsedRealtime();
                        if (wait > 0) Thread.sleep(wait);
                    }
                }
                // After a file ends, keep feeding silence until the held queue has
                // been found empty enough times, then stop.
                if (rec == null && pumping && gen == pumps) {
                    // Stops after finding the queue empty 37 times, after 1500 tries (1500 × 40 ms
                    // = 60 s), or once pumping is cleared.
                    for (int tries = 0, quiet = 0; quiet < 37 && tries < 1500 && pumping; tries++) {
                        synchronized (held) { if (held.isEmpty()) quiet++; }
                        feed(new byte[CHUNK]);
                        Thread.sleep(40);
                    }
                    // stop() then lets the recognizer finish its final result and end the session.
                    runOnUiThread(this::stop);
                }
            } catch (Exception e) {
                runOnUiThread(() -> emit("error", JSONObject.quote("audio: " + e)));
            } finally {
                if (rec != null) { rec.stop(); rec.release(); }
                if (sup != null) sup.release();
                if (comm) am.setMode(AudioManager.MODE_NORMAL);
                if (raw != null) try { wavHeader(raw); raw.close(); } catch (Exception e) {}
                // The shared playing stream is left open for later pumps; any other file stream is
                // closed here.
                if (files != null) try { if (files != playing) files.close(); } catch (Exception e) {}
                // Only the newest pump clears the flag, so an older one winding
                // down cannot cut off its successor.
                if (gen == pumps) pumping = false;
            }
        }).start();
    }

    /**
     * Writes a 44-byte PCM header from the final file length: a 32044-byte file gets RIFF size
     * 32036 and data size 32000, which is 1 s of audio.
     */
    private static void wavHeader(RandomAccessFile raw) throws Exception {
        int bytes = (int) raw.length();
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(bytes - 8).put("WAVEfmt ".getBytes())
         .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE)
         .putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
         .put("data".getBytes()).putInt(bytes - 44);
        raw.seek(0);
        raw.write(h.array());
    }

    /**
     * Returns the bytes read; the count is below b.length only at end of stream, and 0 if the
     * stream had already ended.
     */
    private static int read(InputStream src, byte[] b) throws Exception {
        int off = 0;
        while (off < b.length) {
            int n = src.read(b, off, b.length - off);
            if (n <= 0) break;
            off += n;
        }
        return off;
    }

    private static final int CHUNK = 1280, RATE = 16000; // 40 ms of s16le mono at 16 kHz
    // 30 s of audio; older chunks are dropped so the queue stays bounded.
    private static final int HOLD_MAX = 750;

    /**
     * Appends the chunk, then writes as much of the queue as the pipe accepts; with no pipe,
     * chunks just accumulate up to HOLD_MAX.
     */
    private void feed(byte[] chunk) {
        synchronized (held) {
            held.add(chunk);
            // The dropped chunk is the one partly written, so its write offset is reset.
            if (held.size() > HOLD_MAX) { held.poll(); off = 0; }
            try {
                while (pipe != null && !held.isEmpty()) {
                    byte[] b = held.peek();
                    // A non-blocking write may take only part of a chunk; off records where to
                    // resume.
                    off += Os.write(pipe.getFileDescriptor(), b, off, b.length - off);
                    if (off == b.length) { held.poll(); off = 0; }
                }
            } catch (ErrnoException e) {
                // EAGAIN: the pipe is full, the rest stays held
                if (e.errno != OsConstants.EAGAIN) closePipe();
            } catch (Exception e) { closePipe(); }
        }
    }

    /**
     * Runs under held's lock, so feed() never writes to a descriptor while it is being closed.
     */
    private void closePipe() {
        synchronized (held) {
            try { if (pipe != null) pipe.close(); } catch (Exception e) {}
            pipe = null;
        }
    }

    @JavascriptInterface
    public void stop() {
        // While listening, stopListening leads to onResults and then next(), which calls end()
        // because want is now false; otherwise end() runs at once.
        runOnUiThread(() -> {
            want = false;
            if (listening) sr.stopListening();
            else end();
        });
    }

    private void fresh() {
        // The old recognizer is destroyed first, so only one instance ever calls back into this
        // listener.
        if (sr != null) sr.destroy();
        sr = onDevice ? SpeechRecognizer.createOnDeviceSpeechRecognizer(this)
                      : SpeechRecognizer.createSpeechRecognizer(this);
        sr.setRecognitionListener(this);
    }

    private void listen() {
        listening = true;
        stopping = false;
        heard = SystemClock.elapsedRealtime();
        // The pipe is set up only while a pump runs; otherwise no pipe is created here, so no new
        // audio source is attached.
        if (pumping) try {
            ParcelFileDescriptor[] fds = ParcelFileDescriptor.createPipe();
            // Non-blocking writes, so feed() never stalls on a full pipe.
            Os.fcntlInt(fds[1].getFileDescriptor(), OsConstants.F_SETFL, OsConstants.O_NONBLOCK);
            // Keep the pipe buffer small.
            try { Os.fcntlInt(fds[1].getFileDescriptor(), 1031 /*F_SETPIPE_SZ*/, 4096); }
            catch (ErrnoException e) {}
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, fds[0])
                  .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                  .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                  .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, RATE);
            // The segmented-session extra takes the name of the audio-source extra as its value.
            if (segmented) intent.putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION,
                    RecognizerIntent.EXTRA_AUDIO_SOURCE);
            // The previous read end is closed only once the new pipe exists.
            closeReadEnd();
            readEnd = fds[0];
            // Swapped under the lock, so feed() switches to the new pipe at once and any held
            // audio drains into it.
            synchronized (held) { closePipe(); pipe = fds[1]; }
        } catch (Exception e) { emit("error", JSONObject.quote("pipe: " + e)); }
        sr.startListening(intent);
    }

    private void closeReadEnd() {
        try { if (readEnd != null) readEnd.close(); }
        catch (Exception e) {}
        readEnd = null;
    }

    /**
     * Every completed or failed listen goes through here: listen again while wanted, or end the
     * session.
     */
    private void next() {
        listening = false;
        if (want) listen();
        else end();
    }

    private void end() {
        if (replays != null) pumping = false; // replay mode ends its session with the pump
        closePipe();
        closeReadEnd();
        mute(false);
        emit("end", "null");
        if (replays != null) {
            // Closes this file's output before the next file opens new writers.
            try { outTxt.close(); outJson.close(); } catch (Exception e) {}
            outTxt = null;
            // The next file starts 1 s after this one ends.
            web.postDelayed(this::replayNext, 1000);
        }
    }

    private void mute(boolean on) {
        // Notification and system sounds are muted while listening.
        try { am.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, on ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0); }
        catch (Exception e) {}
        try { am.adjustStreamVolume(AudioManager.STREAM_SYSTEM, on ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0); }
        catch (Exception e) {}
    }

    /**
     * arg must already be a JavaScript expression, such as JSON or null; result events are not
     * logged.
     */
    private void emit(final String type, final String arg) {
        if (!type.equals("result")) Log.i("zaldetia", type + " " + arg);
        web.evaluateJavascript("zaldetiaEvent(" + JSONObject.quote(type) + "," + arg + ")", null);
    }

    /**
     * Treats a null list, an empty list, or a whitespace-only top alternative as no result.
     */
    private static boolean blank(ArrayList<String> r) {
        return r == null || r.isEmpty() || r.get(0).trim().isEmpty();
    }

    // A final result can arrive empty after non-empty partials; the last
    // partial stands in for it then.
    private Bundle lastPartial;

    private void result(Bundle b, boolean isFinal) {
        ArrayList<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // A blank partial does not replace a stored non-blank one.
        if (!isFinal) lastPartial = blank(r) ? lastPartial : b;
        else {
            // For example, a partial "abc" followed by an empty final result is emitted as a final
            // "abc".
            if (blank(r) && lastPartial != null) {
                b = lastPartial;
                r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            }
            lastPartial = null;
        }
        // Confidences come from whichever bundle was chosen, so they match the alternatives.
        float[] c = b.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
        if (blank(r)) return;
        heard = SystemClock.elapsedRealtime();
        JSONArray alts = new JSONArray();
        for (int i = 0; i < r.size(); i++) {
            JSONArray a = new JSONArray().put(r.get(i));
            // A missing or negative score becomes 0, so scores [0.9] for two alternatives give
            // [["a",0.9],["b",0]].
            try { a.put(c != null && i < c.length && c[i] >= 0 ? c[i] : 0d); } catch (JSONException e) {}
            alts.put(a);
        }
        emit("result", "{\"final\":" + isFinal + ",\"alts\":" + alts + "}");
        if (isFinal && outTxt != null) {
            try {
                // Newlines are flattened, so each final result takes exactly one line of the txt
                // file.
                outTxt.write(r.get(0).replace('\n', ' ') + "\n");
                outTxt.flush();
                // seconds since begin()
                outJson.write("{\"t\":" + (SystemClock.elapsedRealtime() - t0) / 1000.0 + ",\"alts\":" + alts + "}\n");
                outJson.flush();
            } catch (Exception e) {}
        }
    }

    /**
     * The final result is handled before next() decides whether to listen again.
     */
    public void onResults(Bundle b) { result(b, true); next(); }
    public void onPartialResults(Bundle b) {
        // A partial marked final ends the utterance: stop listening so that
        // onResults follows and the next utterance starts.
        boolean isFinal = b.containsKey("final_result");
        result(b, isFinal);
        if (isFinal && !stopping && want && listening && pumping && !segmented
                && !blank(b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION))) {
            stopping = true;
            sr.stopListening(); // one onResults follows, as after a press
        }
    }
    /**
     * Segment results are final, but the segmented session goes on until onEndOfSegmentedSession.
     */
    public void onSegmentResults(Bundle b) { result(b, true); }
    public void onEndOfSegmentedSession() { next(); }

    public void onError(int e) {
        heard = SystemClock.elapsedRealtime(); // the engine reported: it is alive
        // No match and speech timeout only restart listening, without an error event.
        if (e == SpeechRecognizer.ERROR_NO_MATCH || e == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) { next(); return; }
        // Maps the codes to the Web Speech API error names; any other code becomes "android-"
        // followed by its number.
        String code = e == SpeechRecognizer.ERROR_NETWORK || e == SpeechRecognizer.ERROR_NETWORK_TIMEOUT ? "network"
                    : e == SpeechRecognizer.ERROR_AUDIO ? "audio-capture"
                    : e == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ? "not-allowed"
                    : "android-" + e;
        emit("error", JSONObject.quote(code));
        // In replay mode the error is also shown as a toast.
        if (outTxt != null) toast("recognizer error: " + code);
        if (e == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE && Build.VERSION.SDK_INT >= 33)
            sr.triggerModelDownload(intent);
        // Language missing: switch between ar-EG and the device locale once
        // before giving up.
        if ((e == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED || e == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) && want) {
            String was = intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);
            // ar-EG switches to the device locale, the device locale gives up (null), and anything
            // else switches to ar-EG. For example, on an en-US device: ar-SA → ar-EG → en-US, then
            // it stops.
            String to = "ar-EG".equals(was) ? Locale.getDefault().toLanguageTag()
                      : was == null || was.equals(Locale.getDefault().toLanguageTag()) ? null : "ar-EG";
            if (to != null && !to.equals(was)) {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, to);
                listening = false;
                web.postDelayed(this::next, 300);
                return;
            }
        }
        // Busy and client errors are retried, network and server errors only
        // while audio is pumped; anything else ends the session.
        boolean netOrServer = e == SpeechRecognizer.ERROR_NETWORK || e == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                || e == SpeechRecognizer.ERROR_SERVER;
        if (e == SpeechRecognizer.ERROR_RECOGNIZER_BUSY || e == SpeechRecognizer.ERROR_CLIENT
                || (netOrServer && pumping)) {
            // Client errors get a new recognizer before the retry.
            if (e == SpeechRecognizer.ERROR_CLIENT) fresh();
            listening = false;
            // Network and server retries wait 1000 ms; busy and client retries wait 300 ms.
            if (want) web.postDelayed(this::next, netOrServer ? 1000 : 300);
            else end();
        } else {
            want = false; listening = false; end();
        }
    }

    public void onReadyForSpeech(Bundle b) {}
    public void onBeginningOfSpeech() {}
    public void onRmsChanged(float v) {}
    public void onBufferReceived(byte[] b) {}
    public void onEndOfSpeech() {}
    public void onEvent(int t, Bundle b) {}

    @JavascriptInterface
    public String save(String name, String mime, String b64) {
        // Returns "ok" on success, or the exception's text for the page to show.
        try {
            byte[] data = Base64.decode(b64, Base64.DEFAULT);
            // From SDK 29 the file goes into the shared Downloads collection; before that, into
            // the app's external files folder.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues v = new ContentValues();
                v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                try (OutputStream o = getContentResolver().openOutputStream(u)) { o.write(data); }
            } else {
                try (OutputStream o = new FileOutputStream(new File(getExternalFilesDir(null), name))) { o.write(data); }
            }
            return "ok";
        } catch (Exception e) { return e.toString(); }
    }

    // Alarm notification, shown only while the app is in the background.
    @JavascriptInterface
    public void alarm(String title, String body) {
        if (front) return; // the app is on screen
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created on each call with the alarm sound and a vibration pattern of
        // three 700 ms pulses with 300 ms gaps.
        NotificationChannel ch = new NotificationChannel("match", "لوحة مطلوبة", NotificationManager.IMPORTANCE_HIGH);
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{0, 700, 300, 700, 300, 700});
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
        // Tapping brings the running activity forward instead of stacking a new one.
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The fixed id 2 makes a new alarm replace the previous one.
        nm.notify(2, new Notification.Builder(this, "match")
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title).setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setCategory(Notification.CATEGORY_ALARM)
            .setContentIntent(open).setAutoCancel(true).build());
    }

    protected void onPause() {
        super.onPause();
        front = false;
        // Below SDK 33, leaving the app stops recognition; from 33, the session continues in the
        // background.
        if (!want || Build.VERSION.SDK_INT >= 33) return;
        stop();
    }

    protected void onDestroy() {
        // Stops the pump and the service before the recognizer is destroyed and sounds are
        // restored.
        endAudio();
        if (sr != null) sr.destroy();
        mute(false);
        super.onDestroy();
    }

    // Foreground service that keeps the microphone running in the background.
    public static class Mic extends Service {
        /**
         * Started, never bound.
         */
        public IBinder onBind(Intent i) { return null; }
        public int onStartCommand(Intent i, int f, int id) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel("mic", "التسجيل",
                NotificationManager.IMPORTANCE_LOW));
            Notification.Builder n = new Notification.Builder(this, "mic")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("راصد يستمع").setOngoing(true);
            // Id 1 keeps this notification apart from the alarm's id 2; the microphone type
            // permits capture while in the background.
            startForeground(1, n.build(), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            // Not restarted if the system kills it.
            return START_NOT_STICKY;
        }
    }
}

/*
 * Base class for Robolectric tests that run the app against a StubServer serving files from
 * stubs/data, with HTTPS calls routed to it. Before each test a new server is built and routed,
 * and after each test it is stopped. Tests then drive screens through helpers: store writes JSON
 * into the "hn" preferences, find and tap locate views by their exact text, and waitFor lets
 * background threads and their posts to the main looper finish. putSyncEntry encrypts a widget
 * config under a sync code with keys from SyncClient and hands it to the server, so the app can
 * fetch and decrypt it.
 */
package net.zenmerel.widget;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Path;

import app.widget.SyncClient;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HttpsRouting;
import stubs.Phone;
import stubs.StubServer;

/** Each test runs the app with its own stand-in servers and fresh preferences. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    protected StubServer server;
    protected Application context;

    @Before
    public void startStubs() throws Exception {
        // The server must exist before route() points HTTPS at it, and both happen before the test
        // touches any app code.
        server = new StubServer(Path.of("stubs/data"));
        HttpsRouting.route(server);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopStubs() {
        // Stopping the server after each test means the next test's @Before starts with a new one.
        server.stop();
    }

    protected SharedPreferences prefs() {
        // Same file name and mode 0 (private) as the app code reads, so values written here are
        // the ones the app sees.
        return context.getSharedPreferences("hn", 0);
    }

    /** A config for Jackson, MI with local, national and world news and the given symbols. */
    protected static JSONObject jackson(String... symbols) throws Exception {
        // The categories are read from the stub data file on each call, so the config matches what
        // the stub site serves; a missing file throws.
        return new JSONObject().put("place", "Jackson, MI").put("lat", 42.2459).put("lon", -84.4013)
                .put("tempUnit", "fahrenheit").put("symbols", new JSONArray(symbols))
                .put("cats", new JSONArray(java.nio.file.Files.readString(Path.of("stubs/data/site-categories.json"))));
    }

    protected void store(String key, Object json) {
        // JSON is stored as its string form, and commit() writes synchronously, so the value is in
        // place before the next line runs.
        prefs().edit().putString(key, json.toString()).commit();
    }

    protected static View root(android.app.Activity activity) {
        return activity.getWindow().getDecorView();
    }

    protected static List<String> texts(View root) {
        return Phone.texts(root);
    }

    protected static TextView find(View root, String text) {
        TextView found = search(root, text);
        // On failure the message lists every text on screen, to show what was there instead.
        assertNotNull("no view shows " + text + " in " + Phone.texts(root), found);
        return found;
    }

    static TextView search(View view, String text) {
        // Depth-first in child order with exact text equality, so the first matching view wins and
        // surrounding spaces prevent a match.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = search(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    protected static android.widget.EditText findField(View view) {
        // Returns the first EditText found depth-first, or null when the screen has none.
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = findField(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the view showing text, or the nearest clickable row around it. */
    protected static void tap(View root, String text) {
        View view = find(root, text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        // Runs whatever the click posted to the main looper before the caller checks the screen.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work and what it posts to the UI thread run until done holds (10 s at most). */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, so about 10 s; done is checked before each sleep, and a
        // timeout does not fail, so the caller must still assert.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // One last idle so anything posted during the final check still runs.
        idle();
    }

    protected JobInfo pendingJob(int id) {
        // Null when no job with that id is pending.
        return context.getSystemService(JobScheduler.class).getPendingJob(id);
    }

    /** Puts the site's encrypted bundle {"widget": widget} under a sync code, as the site does. */
    protected void putSyncEntry(String code, JSONObject widget) throws Exception {
        byte[] chain = SyncClient.decodeCode(code);
        // A new random 12-byte IV each call, paired with a 128-bit GCM tag, the standard AES-GCM
        // shape.
        byte[] iv = new byte[12];
        new java.security.SecureRandom().nextBytes(iv);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        // The key, the id and the auth value are all expanded from the same decoded code with
        // different labels, so a different code gives an unrelated entry.
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(SyncClient.INSTANCE.expand(chain, "key"), "AES"),
                new javax.crypto.spec.GCMParameterSpec(128, iv));
        byte[] data = cipher.doFinal(new JSONObject().put("widget", widget).toString().getBytes("UTF-8"));
        // The server receives id and auth as hex and iv and data as Base64 without line breaks.
        server.sync(new JSONObject().put("op", "put").put("id", hex(SyncClient.INSTANCE.expand(chain, "id")))
                .put("auth", hex(SyncClient.INSTANCE.expand(chain, "auth")))
                .put("iv", android.util.Base64.encodeToString(iv, android.util.Base64.NO_WRAP))
                .put("data", android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP)));
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // %02x on a byte prints it as two lowercase hex digits, unsigned: 10 gives "0a" and -1
        // gives "ff".
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    /**
     * A fixed sync code shared by the tests, so putSyncEntry and the app derive the same values
     * from it.
     */
    protected static final String CODE = "7K3M9Q2W4E6R8T1Y5V0P3A6S9D2F4G7H";

    protected static PersistableBundle extras(String key) {
        PersistableBundle extras = new PersistableBundle();
        // Sets the flag to 1, the value the refresh job's work compares getInt against for
        // "markets" and "full".
        extras.putInt(key, 1);
        return extras;
    }
}

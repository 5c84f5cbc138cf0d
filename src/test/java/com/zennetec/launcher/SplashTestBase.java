/*
 * Shared setup for tests that drive SplashActivity in Robolectric against a local HTTP server.
 * Before each test the rule gives a new served folder, and the statics the splash keeps are reset.
 * A test then writes versions.json, vrs.json and preferences, calls start(), and polls with
 * Device.await until the expected status text, install request or next activity appears. The
 * helpers that read the screen use the field splash, so they only work after start().
 */
package com.zennetec.launcher;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import app.launcher.core.Launcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Test helper: SplashActivity against the file stand-in, with the device's answers. */
abstract class SplashTestBase {
    static final String BASE = TestServer.BASE;

    /**
     * As a JUnit rule, its before() and after() run around every test, so each test serves from
     * its own empty folder.
     */
    @Rule
    public final TestServer server = new TestServer();

    SplashActivity splash;

    @Before
    public void clearStatics() throws ReflectiveOperationException {
        // FileProvider caches each authority's folders, which are new in every test
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // the app keeps these in statics, which outlive a test
        SplashActivity.localFilesVersion = -1;
        SplashActivity.localClientVersion = -1;
        SplashActivity.localTestClientVersion = -1;
        SplashActivity.localModpackVersion = -1;
        Launcher.serverLauncherVersion = -1;
    }

    /**
     * Lets the main looper run the tasks' last onPostExecute, which stops their progress timers:
     * a timer left running would publish into the next test's main looper.
     */
    @After
    public void settle() {
        // The condition never holds, so this only waits out the 300 ms before the next test.
        Device.await(() -> false, 300);
    }

    /**
     * The tests treat the number of entries in files as the newest files version: THREE_FILES
     * gives 3. The launcher version is fixed at 308.
     */
    void versions(int client, int testClient, String[] files, String[] modpacks) throws IOException, JSONException {
        server.put("versions.json", new JSONObject().put("files", new JSONArray(files)).put("modpack", new JSONArray(modpacks))
                .put("client", client).put("testclient", testClient).put("launcher", 308).toString());
    }

    /** A launcher that has run before: vrs.json holds the local versions, the game's cache is there. */
    void installedBefore(String vrsJson) throws IOException {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the flag is stored before start() builds the activity.
        app.getSharedPreferences("zennetec-settings", Context.MODE_PRIVATE).edit().putBoolean("isFirstTimeLaunch", false).commit();
        write(new File(app.getExternalFilesDir(null), "vrs.json"), vrsJson);
        write(storage("SUPREME/texdb/gta3.img"), "cache");
    }

    void prefs(String key, Object value) {
        android.content.SharedPreferences.Editor editor = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("zennetec-settings", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Anything that is not a Boolean is cast to Integer: another type throws
            // ClassCastException, and null throws NullPointerException when unboxed.
            editor.putInt(key, (Integer) value);
        }
        editor.commit();
    }

    /** Opens SplashActivity, runs the GPU callback and answers the permission request. */
    SplashActivity start(boolean granted) {
        // Every call builds a new activity while files, preferences and statics stay, which lets
        // one test run the launch several times.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Device.surfaceCreated(splash, "Adreno (TM) 640");
        Device.answerPermission(splash, granted);
        return splash;
    }

    String status() {
        return ((TextView) splash.findViewById(R.id.text_progress_status)).getText().toString();
    }

    boolean visible(int id) {
        return splash.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void awaitStatus(String text) {
        assertTrue("status: " + status(), Device.await(() -> status().equals(text), 20000));
    }

    ShadowActivity.IntentForResult awaitInstallRequest() {
        // A one-element array, because the lambda can't assign a local; it keeps the request found
        // on the last poll.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        assertTrue("status: " + status(), Device.await(
                () -> (request[0] = Device.startedForResult(splash, Intent.ACTION_INSTALL_PACKAGE)) != null, 20000));
        return request[0];
    }

    /** Waits until the splash screen hands over to the given activity. */
    void awaitStarted(Class<? extends Activity> activity) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each poll consumes one started
        // activity, and those for other classes are dropped.
        assertTrue("status: " + status(), Device.await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(activity.getName()), 20000));
        assertNotNull(next[0]);
    }

    JSONObject localVersions() throws IOException, JSONException {
        // Reads the same external files folder that installedBefore wrote to; if vrs.json is
        // absent, Files.readAllBytes throws.
        return new JSONObject(read(new File(splash.getExternalFilesDir(null), "vrs.json")));
    }

    static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    static void write(File file, String text) throws IOException {
        // Creates missing parent folders; an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}

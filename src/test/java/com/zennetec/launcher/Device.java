/*
 * Test helpers that play the device and the system around SplashActivity. A GL10 proxy feeds a GPU
 * name to the renderer callback, and other helpers give a permission answer, return the
 * installer's reply, and register a launchable game package in Robolectric's package manager. A
 * wait loop idles the main looper. Tests call them in the order the app expects: surface, then
 * permission, then installer.
 */
package com.zennetec.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The device's part in the tests and the start: GPU, permission answer, installer, game app. */
final class Device {
    static final String GAME = "com.rockstargames.gtafl";

    /** The GPU callback with a GL10 whose renderer string names the given GPU. */
    static void surfaceCreated(SplashActivity activity, String renderer) {
        // Every GL10 call returns null except glGetString, which answers the renderer name
        // whatever constant it is asked for.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> method.getName().equals("glGetString") ? renderer : null);
        activity.rendererCallback.onSurfaceCreated(gl, null);
    }

    static void answerPermission(SplashActivity activity, boolean granted) {
        // Sends request code 0 with a single storage permission, granted or denied.
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** The next activity the app started for a result with the given action, or null. */
    static ShadowActivity.IntentForResult startedForResult(Activity activity, String action) {
        ShadowActivity.IntentForResult started;
        // Each call removes the intents it looks at. An intent with another action that is skipped
        // here is gone for later calls.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (action.equals(started.intent.getAction())) {
                return started;
            }
        }
        return null;
    }

    /** The package installer's answer to ACTION_INSTALL_PACKAGE. */
    static void answerInstall(Activity activity, ShadowActivity.IntentForResult request, int resultCode) {
        // The result carries no data intent; only the request intent and the result code reach the
        // activity.
        shadowOf(activity).receiveResult(request.intent, resultCode, null);
    }

    static void installGame() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName game = new ComponentName(GAME, GAME + ".GameActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        // Registering a launcher intent filter for this component lets a launch intent for GAME
        // resolve to it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, filter);
    }

    /** Runs the main looper until the condition holds; false when it still fails after the timeout. */
    static boolean await(BooleanSupplier condition, long millis) {
        // With millis 0 the loop never runs: the looper is idled once and the condition read once.
        // Tests use this to flush posted work.
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is set again before giving up, so the caller can still see
                // it.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}

/*
 * Makes Robolectric's ConnectivityManager report no active network, so code that reads
 * getActiveNetworkInfo sees the device offline until the next test.
 */
package com.zennetec.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

/** Test helper: the device's network state. */
final class TestNetwork {
    static void offline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }
}

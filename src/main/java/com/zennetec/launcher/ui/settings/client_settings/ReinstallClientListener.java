/*
 * Offers a client reinstall only when a network is available. With no network it shows a long
 * toast and stops. Otherwise it opens a fresh ResetDialog with mode 0 and a confirmation title and
 * message. ReinstallGameListener follows the same path with mode 1.
 */
package com.zennetec.launcher.ui.settings.client_settings;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.launcher.core.Launcher;
import app.dialogs.ResetDialog;

public final class ReinstallClientListener implements View.OnClickListener {
    public final Context context;
    public final FragmentActivity activity;

    public ReinstallClientListener(final Context context, final FragmentActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(final View it) {
        // Connectivity is checked on every click, so the state at click time decides which branch
        // runs.
        if (!Launcher.isNetworkAvailable(this.context)) {
            Toast.makeText(this.context, "Нет подключения к Интернету", Toast.LENGTH_LONG).show();
            return;
        }
        // A new dialog object is made per click, and the listener keeps nothing between clicks.
        ResetDialog resetDialog = new ResetDialog();
        resetDialog.showResetDialog(this.activity, 0, "Переустановить клиент ?", "Вы уверены, что хотите переустановить клиент ?");
    }
}

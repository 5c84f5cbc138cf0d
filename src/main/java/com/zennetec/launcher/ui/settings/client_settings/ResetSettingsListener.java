/*
 * Opens a fresh ResetDialog with mode 2, plus a title and a message asking which kind of settings
 * to restore to defaults. Unlike the two reinstall listeners, it runs no network check first.
 */
package com.zennetec.launcher.ui.settings.client_settings;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.dialogs.ResetDialog;

public final class ResetSettingsListener implements View.OnClickListener {
    public final FragmentActivity activity;

    public ResetSettingsListener(final FragmentActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(final View it) {
        // Only the activity is needed here, because no toast or connectivity check uses a context.
        ResetDialog resetDialog = new ResetDialog();
        resetDialog.showResetDialog(this.activity, 2, "Сбросить настройки ?", "Выберите вид настроек, которые хотите откатить к стандартному состоянию.");
    }
}

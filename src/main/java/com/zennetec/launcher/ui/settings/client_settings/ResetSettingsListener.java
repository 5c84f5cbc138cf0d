package com.zennetec.launcher.ui.settings.client_settings;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.dialogs.ResetDialog;

/**
 * Opens the reset dialog with no network check, unlike the two reinstall listeners.
 */
public final class ResetSettingsListener implements View.OnClickListener {
    public final FragmentActivity fragmentManager;

    public ResetSettingsListener(final FragmentActivity fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(final View it) {
        ResetDialog fragment = new ResetDialog();
        ResetDialog resetDialog = fragment;
        // Passes 2; the reinstall listeners pass 0 and 1.
        resetDialog.showResetDialog(this.fragmentManager, 2, "Сбросить настройки ?", "Выберите вид настроек, которые хотите откатить к стандартному состоянию.");
    }
}

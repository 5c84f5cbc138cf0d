/*
 * Saves the pre-upgrade switch state as the "pre-upgrade" boolean in the private
 * "zennetec-settings" preferences, the entry ClientSettingsFragment reads to restore the switch.
 * It then shows one long toast whose text depends on the new state.
 */
package com.zennetec.launcher.ui.settings.client_settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.Toast;

public final class PreUpgradeCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final Context context;

    public PreUpgradeCheckListener(final Context context) {
        this.context = context;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        SharedPreferences preferences = this.context.getSharedPreferences("zennetec-settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pre-upgrade", isChecked);
        // apply() commits to memory at once and writes to disk in the background, so the toast is
        // not delayed by storage.
        editor.apply();
        // The early return makes each change show exactly one of the two toasts.
        if (isChecked) {
            Toast.makeText(this.context, "Тестовый клиент установится при перезапуске лаунчера", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this.context, "Основной билд клиента установится при перезапуске лаунчера", Toast.LENGTH_LONG).show();
    }
}

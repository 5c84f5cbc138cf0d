/*
 * Stores the modpack switch state under modpack_is_installed in the "zennetec-settings"
 * preferences and shows or hides the reinstall text and button to match. The fragment reads the
 * same key to set the switch and those controls when the screen opens, so the saved flag drives
 * the next visit. The toasts say the change takes effect when the launcher restarts.
 */
package com.zennetec.launcher.ui.settings.graphic_settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import app.launcher.core.Launcher;

import kotlin.jvm.internal.Intrinsics;

public final class ModpackToggleListener implements CompoundButton.OnCheckedChangeListener {
    public ModpackToggleListener(Context context, AppCompatTextView reinstallText, AppCompatButton reinstallButton) {
        this.context = context;
        this.reinstallText = reinstallText;
        this.reinstallButton = reinstallButton;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The block runs only when modpackUrl (URL_MODPACK) is not empty. Otherwise nothing is stored, a toast appears
        // and the switch goes back; a change made from this listener is not told to it again.
        if (!Intrinsics.areEqual(Launcher.modpackUrl, "")) {
            SharedPreferences.Editor editor = this.context.getSharedPreferences("zennetec-settings", Context.MODE_PRIVATE).edit();
            editor.putBoolean("modpack_is_installed", isChecked);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a fragment opened right afterwards already sees the new value.
            editor.apply();
            if (isChecked) {
                this.reinstallText.setVisibility(View.VISIBLE);
                this.reinstallButton.setVisibility(View.VISIBLE);
                Toast.makeText(this.context, "Модпак установится при перезапуске лаунчера", Toast.LENGTH_LONG).show();
            } else {
                // GONE rather than INVISIBLE, so the hidden controls take no space in the layout.
                this.reinstallText.setVisibility(View.GONE);
                this.reinstallButton.setVisibility(View.GONE);
                Toast.makeText(this.context, "Модпак удалится при перезапуске лаунчера", Toast.LENGTH_LONG).show();
            }
        } else {
            button.setChecked(!isChecked);
            Toast.makeText(this.context, "Временно не доступно", Toast.LENGTH_LONG).show();
        }
    }

    public final AppCompatButton reinstallButton;
    public final AppCompatTextView reinstallText;
    public final Context context;
}

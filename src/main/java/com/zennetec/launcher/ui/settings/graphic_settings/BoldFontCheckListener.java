package com.zennetec.launcher.ui.settings.graphic_settings;

import android.widget.CompoundButton;

import app.launcher.core.Launcher;

/**
 * Reads the file again, then writes gui/Font as arial-b.ttf when checked and arial.ttf when
 * unchecked, saving the file immediately in both cases.
 */
public final class BoldFontCheckListener implements CompoundButton.OnCheckedChangeListener {
    public BoldFontCheckListener(Launcher.IniFile config) {
        this.iniFile = config;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        this.iniFile.load();
        if (isChecked) {
            this.iniFile.setValue("gui", "Font", "arial-b.ttf", null);
            this.iniFile.save();
        } else {
            this.iniFile.setValue("gui", "Font", "arial.ttf", null);
            this.iniFile.save();
        }

    }

    public final Launcher.IniFile iniFile;
}

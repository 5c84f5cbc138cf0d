package com.zennetec.launcher.ui.settings.graphic_settings;

import app.launcher.core.Launcher;

import com.zennetec.radiorealbutton.RadioRealButton;
import com.zennetec.radiorealbutton.RadioRealButtonGroup;

/**
 * Maps the FPS position to gui/fps as 0→30, 1→60 and 2→90, with any other position falling back to
 * 30. The file is read again before every change and saved after it.
 */
public final class FpsPositionListener implements RadioRealButtonGroup.OnPositionChangedListener {
    public FpsPositionListener(Launcher.IniFile config) {
        this.iniFile = config;
    }

    @Override
    public final void onPositionChanged(RadioRealButton button, int currentPosition, int lastPosition) {
        this.iniFile.load();
        switch(currentPosition) {
            case 0:
                this.iniFile.setIntValue("gui", "fps", 30, null);
                break;
            case 1:
                this.iniFile.setIntValue("gui", "fps", 60, null);
                break;
            case 2:
                this.iniFile.setIntValue("gui", "fps", 90, null);
                break;
            default:
                this.iniFile.setIntValue("gui", "fps", 30, null);
        }

        this.iniFile.save();
    }

    public final Launcher.IniFile iniFile;
}

/*
 * Keeps two gui keys in step when the chat-lines button group changes position. The fragment
 * registers it with the same IniFile it reads the initial position from.
 */
package com.zennetec.launcher.ui.settings.graphic_settings;

import app.launcher.core.Launcher;

import com.zennetec.radiorealbutton.RadioRealButton;
import com.zennetec.radiorealbutton.RadioRealButtonGroup;

/**
 * ChatSizeY grows with ChatMaxMessages at 27.5 per line: 8→220, 12→330 and 16→440. An out-of-range
 * position falls back to 8/220. The file is read again, then both keys are written before the
 * single save.
 */
public final class LinesPositionListener implements RadioRealButtonGroup.OnPositionChangedListener {
    public LinesPositionListener(Launcher.IniFile config) {
        this.iniFile = config;
    }

    @Override
    public final void onPositionChanged(RadioRealButton button, int currentPosition, int lastPosition) {
        // Reloading first makes the save start from the file's current contents rather than
        // whatever this shared object last held.
        this.iniFile.load();
        switch(currentPosition) {
            case 0:
                this.iniFile.setIntValue("gui", "ChatMaxMessages", 8, null);
                this.iniFile.setIntValue("gui", "ChatSizeY", 220, null);
                break;
            case 1:
                this.iniFile.setIntValue("gui", "ChatMaxMessages", 12, null);
                this.iniFile.setIntValue("gui", "ChatSizeY", 330, null);
                break;
            case 2:
                this.iniFile.setIntValue("gui", "ChatMaxMessages", 16, null);
                this.iniFile.setIntValue("gui", "ChatSizeY", 440, null);
                break;
            default:
                this.iniFile.setIntValue("gui", "ChatMaxMessages", 8, null);
                this.iniFile.setIntValue("gui", "ChatSizeY", 220, null);
        }

        // A single save after both setIntValue calls writes the message count and the height
        // together.
        this.iniFile.save();
    }

    public final Launcher.IniFile iniFile;
}

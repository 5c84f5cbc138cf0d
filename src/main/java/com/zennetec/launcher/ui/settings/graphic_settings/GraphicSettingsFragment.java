/*
 * Builds the graphics settings screen: after the layout is inflated, onViewCreated resolves the
 * context and activity, finds the FPS and chat-line button groups, the bold-font and modpack
 * switches and the reinstall controls, and wires each one to its listener. One IniFile is shared
 * by the FPS, lines and font listeners. The modpack switch and reinstall button work through the
 * "zennetec-settings" preferences and Launcher instead. Each ini-backed control is first set from
 * the file, and unknown or unreadable values are reset to the lowest option and written back, so
 * file and screen agree.
 */
package com.zennetec.launcher.ui.settings.graphic_settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.launcher.core.FragmentResultsKt;
import app.launcher.core.Launcher;
import app.launcher.core.Result;

import com.zennetec.launcher.R;
import com.zennetec.radiorealbutton.RadioRealButtonGroup;

import kotlin.text.StringsKt;

/**
 * Screen that shows and edits the gui section of the game's settings.ini and the launcher's own
 * "zennetec-settings" preferences.
 */
public final class GraphicSettingsFragment extends Fragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_graphic_settings, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If the fragment cannot supply a context, the method returns before any listener is set,
        // and the inflated view does nothing.
        final Result<Context> contextResult = FragmentResultsKt.requireContextResult(this);
        if (!(contextResult instanceof Result.Success)) {
            return;
        }

        final Context context = ((Result.Success<Context>) contextResult).getValue();
        FragmentResultsKt.exhaustive(context);
        // Same early exit for the activity, which ReinstallClickListener needs later to show its
        // dialog.
        final Result<FragmentActivity> activityResult = FragmentResultsKt.requireActivityResult(this);
        if (!(activityResult instanceof Result.Success)) {
            return;
        }

        final FragmentActivity activity = ((Result.Success<FragmentActivity>) activityResult).getValue();
        FragmentResultsKt.exhaustive(activity);
        final RadioRealButtonGroup groupFPS =
                view.findViewById(R.id.radio_group_fps_settings);
        final RadioRealButtonGroup groupLines =
                view.findViewById(R.id.radio_group_lines_settings);
        final SwitchCompat boldFont =
                view.findViewById(R.id.switch_bold_font_settings);
        final SwitchCompat modpack =
                view.findViewById(R.id.switch_modpack_settings);
        final AppCompatButton buttonReinstallModpack = view.findViewById(R.id.button_reinstall_modpack);
        final AppCompatTextView textReinstallModpack = view.findViewById(R.id.text_reinstall_modpack);
        // All listeners below share this one IniFile; each reads the file again before its own
        // write, then saves the whole file.
        final Launcher.IniFile config =
                new Launcher.IniFile(Environment.getExternalStorageDirectory().toString() +
                        "/SUPREME/SAMP/settings.ini");
        // This is the same preferences file and mode that ModpackToggleListener writes, so the
        // modpack_is_installed value read below reflects the last toggle.
        final SharedPreferences settings = context.getSharedPreferences("zennetec-settings",
                Context.MODE_PRIVATE);
        groupFPS.setOnPositionChangedListener(new FpsPositionListener(config));

        try {
            // Only 30, 60 and 90 match a button. A missing key (null) or any other number, e.g.
            // 45, reaches the innermost branch, which selects position 0 and rewrites the file to
            // 30.
            final Integer fps = config.getInt("gui", "fps");
            if (fps == null || fps != 30)
                if (fps == null || fps != 60)
                    if (fps == null || fps != 90) {
                        groupFPS.setPosition(0);
                        config.setIntValue("gui", "fps", 30, null);
                        config.save();
                    } else {
                        groupFPS.setPosition(2);
                    }
                else {
                    groupFPS.setPosition(1);
                }
            else {
                groupFPS.setPosition(0);
            }
        } catch (Exception ex) {
            // Any exception while reading, such as a value getInt cannot parse, gets the same
            // reset to 30, and the exception text is logged at level 'e'.
            groupFPS.setPosition(0);
            config.setIntValue("gui", "fps", 30, null);
            config.save();
            Launcher.writeLog(context, 'e', ex.toString());
        }

        groupLines.setOnPositionChangedListener(new LinesPositionListener(config));

        try {
            // Same scheme for chat lines: 8, 12 and 16 map to positions 0–2. Anything else resets
            // to 8 messages and also writes ChatSizeY 220, keeping the pair as
            // LinesPositionListener writes it.
            final Integer chatmaxmessages = config.getInt("gui", "ChatMaxMessages");
            if (chatmaxmessages == null || chatmaxmessages != 8)
                if (chatmaxmessages == null || chatmaxmessages != 12)
                    if (chatmaxmessages == null || chatmaxmessages != 16) {
                        groupLines.setPosition(0);
                        config.setIntValue("gui", "ChatMaxMessages", 8, null);
                        config.setIntValue("gui", "ChatSizeY", 220, null);
                        config.save();
                    } else {
                        groupLines.setPosition(2);
                    }
                else {
                    groupLines.setPosition(1);
                }
            else {
                groupLines.setPosition(0);
            }
        } catch (Exception ex) {
            groupLines.setPosition(0);
            config.setIntValue("gui", "ChatMaxMessages", 8, null);
            config.setIntValue("gui", "ChatSizeY", 220, null);
            config.save();
            Launcher.writeLog(context, 'e', ex.toString());
        }

        // The switch is on when the Font value contains "arial-b.ttf". The
        // listener writes arial-b.ttf when the switch is on and arial.ttf when it is off.
        boldFont.setChecked(StringsKt.contains(config.getString("gui", "Font"),
                "arial-b.ttf", false));
        // The listener is attached after setChecked, so setting the initial state does not trigger
        // a write. The modpack switch below follows the same order.
        boldFont.setOnCheckedChangeListener(new BoldFontCheckListener(config));
        modpack.setChecked(settings.getBoolean("modpack_is_installed", false));
        modpack.setOnCheckedChangeListener(new ModpackToggleListener(context,
                textReinstallModpack, buttonReinstallModpack));

        // The reinstall controls are only made visible here, when the modpack is marked installed.
        // Otherwise they keep the layout's visibility until ModpackToggleListener changes it.
        if (settings.getBoolean("modpack_is_installed", false)) {
            textReinstallModpack.setVisibility(View.VISIBLE);
            buttonReinstallModpack.setVisibility(View.VISIBLE);
        }

        buttonReinstallModpack.setOnClickListener(new ReinstallClickListener(context,
                activity));
        return;
    }

    public void releaseViews() {
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.releaseViews();
    }
}

/*
 * Inflates the client settings layout and, once the view exists, wires its nickname text, four
 * buttons and the pre-upgrade switch. All wiring happens only when both the context lookup and the
 * activity lookup return Result.Success. Otherwise every control keeps its layout defaults and
 * gets no listener. The nickname comes from a settings.ini file under external storage. The
 * pre-upgrade flag lives in the "zennetec-settings" shared preferences, which
 * PreUpgradeCheckListener writes back under the same key. Each control hands its click or change
 * to one small listener class, built here with the activity or context it needs.
 */
package com.zennetec.launcher.ui.settings.client_settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.zennetec.launcher.R;

import app.launcher.core.FragmentResultsKt;
import app.launcher.core.Launcher;
import app.launcher.core.Result;

import androidx.fragment.app.FragmentActivity;

public final class ClientSettingsFragment extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing true would attach it twice.
        return inflater.inflate(R.layout.fragment_client_settings, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any result other than Success skips every step below, so the fragment shows an unwired
        // layout instead of failing.
        Result<? extends Context> contextResult = FragmentResultsKt.requireContextResult(this);
        if (contextResult instanceof Result.Success) {
            final Context context = ((Result.Success<? extends Context>) contextResult).getValue();
            FragmentResultsKt.exhaustive(context);
            Result<? extends FragmentActivity> activityResult = FragmentResultsKt.requireActivityResult(this);
            if (activityResult instanceof Result.Success) {
                final FragmentActivity activity = ((Result.Success<? extends FragmentActivity>) activityResult).getValue();
                FragmentResultsKt.exhaustive(activity);
                // These casts assume the layout declares each id with this widget type. A wrong
                // type throws ClassCastException, and a missing id makes the later listener calls
                // throw NullPointerException.
                AppCompatTextView nickname = (AppCompatTextView) view.findViewById(R.id.text_nickname);
                ImageButton dialog_change_nickname_button = (AppCompatImageButton) view.findViewById(R.id.dialog_change_nickname_button);
                Button button_reinstall_client = (AppCompatButton) view.findViewById(R.id.button_reinstall_client);
                Button button_reinstall_game = (AppCompatButton) view.findViewById(R.id.button_reinstall_game);
                Button button_reset_settings = (AppCompatButton) view.findViewById(R.id.button_reset_settings);
                SwitchCompat pre_upgrade = (SwitchCompat) view.findViewById(R.id.switch_pre_upgrade_settings);

                // The path is built on the external storage root. For example, a root of
                // /storage/emulated/0 gives /storage/emulated/0/SUPREME/SAMP/settings.ini.
                Launcher.IniFile iniFile = new Launcher.IniFile(Environment.getExternalStorageDirectory().toString()
                        + "/SUPREME/SAMP/settings.ini");
                // Show the nickname stored in the game client's settings, if any
                if (!Launcher.StringUtils.isBlank(iniFile.getString("client", "name"))) {
                    // The key is read a second time here. A blank name leaves the layout's own
                    // text in place.
                    nickname.setText(iniFile.getString("client", "name"));
                }
                dialog_change_nickname_button.setOnClickListener(new ChangeNicknameListener(activity, nickname));
                button_reinstall_client.setOnClickListener(new ReinstallClientListener(context, activity));
                button_reinstall_game.setOnClickListener(new ReinstallGameListener(context, activity));
                button_reset_settings.setOnClickListener(new ResetSettingsListener(activity));
                // The file name and key must match those in PreUpgradeCheckListener, or the switch
                // and the stored flag drift apart. The false default leaves the switch off until
                // the user first changes it.
                SharedPreferences prefs = context.getSharedPreferences("zennetec-settings", Context.MODE_PRIVATE);
                // setChecked runs before the listener is attached. Restoring the saved state
                // therefore neither rewrites the preference nor shows a toast.
                pre_upgrade.setChecked(prefs.getBoolean("pre-upgrade", false));
                pre_upgrade.setOnCheckedChangeListener(new PreUpgradeCheckListener(context));
            }
        }
    }

    public void releaseViews() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.releaseViews();
    }
}

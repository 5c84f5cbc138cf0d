/*
 * Asks for a server address, prefilled with the last one entered, and starts the game on it. The
 * address is kept under "last_ip" in a private SharedPreferences file so the next dialog opens
 * with it.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentActivity;

import com.zennetec.launcher.R;

import app.launcher.core.Launcher;

import app.launcher.core.tabs.servers.ServerEntry;

public class PlayToDialog {
    public void show(final FragmentActivity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_play_to);
        Window window = dialog.getWindow();
        if (window != null) dialog.getWindow().setDimAmount(0.85f);
        AppCompatEditText input = dialog.findViewById(R.id.dialog_play_to_input);
        // The default "" leaves the field empty the first time.
        input.setText(activity.getSharedPreferences("zennetec-settings", Context.MODE_PRIVATE).getString("last_ip", ""));
        AppCompatButton acceptButton = dialog.findViewById(R.id.dialog_play_to_button_accept);
        acceptButton.setOnClickListener(v -> {
            // An empty field only shows a toast; nothing is saved or launched.
            if (input.length() == 0) Toast.makeText(activity, "Введите IP-адрес", Toast.LENGTH_LONG).show();
            else {
                SharedPreferences.Editor sharedPreferencesEditor = activity.getSharedPreferences("zennetec-settings", Context.MODE_PRIVATE).edit();
                sharedPreferencesEditor.putString("last_ip", input.getText().toString());
                // apply() writes asynchronously, so the launch below does not wait for the disk
                // write.
                sharedPreferencesEditor.apply();
                // Only the address comes from the input; the remaining ServerEntry fields are
                // fixed values: not online, empty strings, "0 / 0" players and zero numbers.
                Launcher.launchGame(activity, new ServerEntry(input.getText().toString(), false, "", "0 / 0", "", 0L, 0));
            }
        });
        AppCompatButton cancelButton = dialog.findViewById(R.id.dialog_play_to_button_cancel);
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}

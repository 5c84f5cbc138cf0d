/*
 * Shows a non-cancelable dialog with one server's status, name, address and player text, plus a
 * join button that starts the game on that server through Launcher.launchGame and then closes.
 */
package app.dialogs;

import android.app.Dialog;
import android.view.Window;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.zennetec.launcher.R;

import app.launcher.core.Launcher;

import app.launcher.core.tabs.servers.ServerEntry;

public class ServerInfoDialog {
    public void show(final FragmentActivity activity, final ServerEntry server) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_play);
        Window window = dialog.getWindow();
        if (window != null) dialog.getWindow().setDimAmount(0.85f);
        AppCompatImageView serverOnline = dialog.findViewById(R.id.dialog_play_online);
        // The status icon is tinted with the online or offline colour, chosen only by isOnline().
        if (server.isOnline()) serverOnline.setColorFilter(ContextCompat.getColor(serverOnline.getContext(), R.color.color_online));
        else serverOnline.setColorFilter(ContextCompat.getColor(serverOnline.getContext(), R.color.color_offline));
        AppCompatTextView serverName = dialog.findViewById(R.id.dialog_play_name);
        // An empty name, or any exception from reading it such as a null name making equals throw,
        // falls back to the example name string formatted with a fixed label.
        try {
            if (server.getName().equals("")) serverName.setText(activity.getResources().getString(R.string.example_server_name, "SAMPLE SERVER"));
            else serverName.setText(server.getName());
        } catch (Exception e) {
            serverName.setText(activity.getResources().getString(R.string.example_server_name, "SAMPLE SERVER"));
        }
        AppCompatTextView serverInfo = dialog.findViewById(R.id.dialog_play_text);
        // The info string takes the address first and the entry's player text second.
        serverInfo.setText(activity.getResources().getString(R.string.dialog_play_text, server.getAddress(), server.getPlayers()));
        AppCompatButton connectButton = dialog.findViewById(R.id.dialog_play_button_join);
        connectButton.setOnClickListener(v -> {
            // The game is launched before dismissing, so the dialog closes only after launchGame
            // returns.
            Launcher.launchGame(activity, server);
            dialog.dismiss();
        });
        AppCompatButton cancelButton = dialog.findViewById(R.id.dialog_play_button_cancel);
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}

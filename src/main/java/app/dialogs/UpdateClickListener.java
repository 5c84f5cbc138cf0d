package app.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.launcher.core.Launcher;

/**
 * Listener for the update dialog button.
 */
public final class UpdateClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        // An empty launcherUrl means no update link is available, so the dialog closes with a
        // message.
        if ("".equals(Launcher.launcherUrl)) {
            Toast.makeText(this.activity, "В данный момент недоступно", Toast.LENGTH_LONG).show();
            this.dialog.dismiss();
            return;
        }
        // Otherwise launcherUrl is opened as a URI with ACTION_VIEW.
        Intent openURL = new Intent("android.intent.action.VIEW");
        openURL.setData(Uri.parse(Launcher.launcherUrl));
        this.activity.startActivity(openURL);
    }

    public UpdateClickListener(FragmentActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public final FragmentActivity activity;

    public final Dialog dialog;
}

/*
 * Shows a non-cancelable dialog telling the user the installed and available version codes. The
 * update button gets an UpdateClickListener, which opens Launcher.launcherUrl and leaves the
 * dialog open, or shows a message and closes the dialog when that URL is empty. The cancel button
 * gets a DismissClickListener that only closes the dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.view.Window;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import androidx.fragment.app.FragmentActivity;

import com.zennetec.launcher.R;

/**
 * Dialog to update the launcher if a new version is available.
 */
public final class UpdateDialog {
    /**
     * Builds and displays an update dialog using the provided local and remote versions.
     */
    public final void showUpdateDialog(final FragmentActivity activity, int oldVersionCode, int newVersionCode) {
        final Dialog update_launcher = new Dialog(activity);
        update_launcher.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Without cancelling, the two buttons are the only way to close the dialog.
        update_launcher.setCancelable(false);
        update_launcher.setContentView(R.layout.dialog_update_launcher);
        Window window = update_launcher.getWindow();
        if (window != null) {
            window.setDimAmount(0.85f);
        }
        AppCompatTextView update_launcher_text = update_launcher.findViewById(R.id.dialog_update_launcher_text);
        AppCompatButton update_launcher_update = update_launcher.findViewById(R.id.dialog_update_launcher_button_update);
        AppCompatButton update_launcher_cancel = update_launcher.findViewById(R.id.dialog_update_launcher_button_cancel);
        // Both version codes are passed as format arguments to the update_launcher_text string
        // resource.
        update_launcher_text.setText(activity.getResources().getString(R.string.update_launcher_text, oldVersionCode,
                newVersionCode));
        update_launcher_update.setOnClickListener(new UpdateClickListener(activity, update_launcher));
        update_launcher_cancel.setOnClickListener(new DismissClickListener(update_launcher));
        update_launcher.show();
    }
}

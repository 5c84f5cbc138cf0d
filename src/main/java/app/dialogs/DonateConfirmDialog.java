/*
 * Builds the non-cancelable donate confirmation dialog, fills its text from the nickname, amount
 * and config description, and wires accept and cancel to the two listener classes. Accept leads to
 * the payment page; cancel just closes.
 */
package app.dialogs;

import android.app.Dialog;
import android.view.Window;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;

import com.zennetec.launcher.R;

import app.launcher.core.tabs.donate.DonateConfig;

public final class DonateConfirmDialog {
    public final void show(FragmentActivity activity, DonateConfig config, String nickname, int amount) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_donate_confirmation);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setDimAmount(0.85f);
        }
        AppCompatTextView dataText = dialog.findViewById(R.id.dialog_donate_data_text);
        AppCompatButton acceptButton = dialog.findViewById(R.id.dialog_donate_button_accept);
        AppCompatButton cancelButton = dialog.findViewById(R.id.dialog_donate_button_cancel);
        // The string resource is formatted with three arguments in this order: nickname, amount
        // boxed for the varargs call, then the config description.
        dataText.setText(activity.getResources().getString(R.string.dialog_donate_text, nickname, Integer.valueOf(amount), config.getDescription()));
        // The listener receives the dialog so it can close it after starting the payment page.
        acceptButton.setOnClickListener(new DonateAcceptListener(config, nickname, amount, activity, dialog));
        cancelButton.setOnClickListener(new DonateCancelListener(dialog));
        dialog.show();
    }
}

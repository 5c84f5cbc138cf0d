package app.dialogs;

import android.app.Dialog;
import android.view.View;

/**
 * Listener for cancel button to dismiss the dialog.
 */
public final class DismissClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        // Closes the dialog and changes nothing else.
        this.dialog.dismiss();
    }

    public DismissClickListener(Dialog dialog) {
        this.dialog = dialog;
    }

    public final Dialog dialog;
}

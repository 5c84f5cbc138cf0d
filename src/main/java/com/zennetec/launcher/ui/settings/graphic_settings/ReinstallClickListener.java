/*
 * Handles the reinstall-modpack button. With no network it only shows a toast; otherwise it opens
 * a confirmation dialog asking whether to reinstall the modpack.
 */
package com.zennetec.launcher.ui.settings.graphic_settings;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import app.launcher.core.Launcher;
import app.dialogs.ResetDialog;

import androidx.fragment.app.FragmentActivity;

public final class ReinstallClickListener implements View.OnClickListener {
    public ReinstallClickListener(Context context, FragmentActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (!Launcher.isNetworkAvailable(this.context))
            Toast.makeText(this.context, "Нет подключения к Интернету", Toast.LENGTH_LONG).show();
        else {
            // Each click builds a new dialog instance and passes 3 and both texts as they stand.
            ResetDialog dialog = new ResetDialog();
            // The dialog is shown through the activity value captured when the fragment's
            // view was created.
            dialog.showResetDialog(this.activity, 3, "Переустановить модпак ?", "Вы уверены, что хотите переустановить модпак ?");
        }
    }

    public final FragmentActivity activity;
    public final Context context;
}

package com.zennetec.launcher.ui.settings.client_settings;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import androidx.fragment.app.FragmentActivity;

import app.dialogs.ChangeNicknameDialog;

/**
 * Opens a new ChangeNicknameDialog on every click, using the activity and nickname view captured
 * when the view was created.
 */
public final class ChangeNicknameListener implements View.OnClickListener {
    public final FragmentActivity activity;
    public final AppCompatTextView nickname;

    public ChangeNicknameListener(final FragmentActivity activity, final AppCompatTextView nickname) {
        this.activity = activity;
        this.nickname = nickname;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(final View it) {
        ChangeNicknameDialog changeNicknameDialog = new ChangeNicknameDialog();
        // The nickname view is passed to the dialog together with the activity.
        changeNicknameDialog.show(this.activity, false, this.nickname);
    }
}

package com.zennetec.launcher.ui.settings.client_settings;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import androidx.fragment.app.FragmentActivity;

import app.dialogs.ChangeNicknameDialog;

/**
 * Opens a new ChangeNicknameDialog on every click, using the manager and nickname view captured
 * when the view was created.
 */
public final class ChangeNicknameListener implements View.OnClickListener {
    public final FragmentActivity fragmentManager;
    public final AppCompatTextView nickname;

    public ChangeNicknameListener(final FragmentActivity fragmentManager, final AppCompatTextView nickname) {
        this.fragmentManager = fragmentManager;
        this.nickname = nickname;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(final View it) {
        ChangeNicknameDialog fragment = new ChangeNicknameDialog();
        ChangeNicknameDialog changeNicknameDialog = fragment;
        // The nickname view is passed to the dialog together with the manager.
        changeNicknameDialog.show(this.fragmentManager, false, this.nickname);
    }
}

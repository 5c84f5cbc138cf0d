/*
 * Click handler for the donate confirmation's accept button: it opens a payment page through a
 * VIEW intent, then closes the dialog. All inputs are fixed at construction.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.launcher.core.tabs.donate.DonateConfig;

public final class DonateAcceptListener implements View.OnClickListener {
   public final DonateConfig config;
   public final String nickname;
   public final int amount;
   public final FragmentActivity activity;
   public final Dialog dialog;

   @Override
   public final void onClick(View it) {
      Intent openURL = new Intent("android.intent.action.VIEW");
      // The config id goes into the path and the nickname and amount into the query, e.g. id 5,
      // nickname Ivan_Petrov, amount 100 gives "/pay/5?account=Ivan_Petrov&sum=100&srv=...".
      openURL.setData(Uri.parse("https://unitpay.ru/pay/" + this.config.getId() + "?account=" + this.nickname + "&sum=" + this.amount
              + "&srv=fromlauncher@project.example"));
      this.activity.startActivity(openURL);
      this.dialog.dismiss();
   }

   public DonateAcceptListener(DonateConfig config, String nickname, int amount, FragmentActivity activity, Dialog dialog) {
      this.config = config;
      this.nickname = nickname;
      this.amount = amount;
      this.activity = activity;
      this.dialog = dialog;
   }
}

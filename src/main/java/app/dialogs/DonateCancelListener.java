/*
 * Click handler that only dismisses the dialog it was built with, closing the donate confirmation
 * without any payment step.
 */
package app.dialogs;

import android.app.Dialog;
import android.view.View;

public final class DonateCancelListener implements View.OnClickListener {
   public final Dialog dialog;

   @Override
   public final void onClick(View it) {
      this.dialog.dismiss();
   }

   public DonateCancelListener(Dialog dialog) {
      this.dialog = dialog;
   }
}

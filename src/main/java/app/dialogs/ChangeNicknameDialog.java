/*
 * Shows a modal dialog that edits the player nickname stored under section "client", key "name",
 * of settings.ini on external storage. The file is read once when the dialog opens to prefill the
 * input, and the same IniFile object is written back when accept is pressed. The first flag
 * chooses strict Firstname_Lastname checking or a plain non-empty check. After a save the new name
 * is copied into the caller's nickname view (or the activity's own one) and into the donate
 * nickname field when that exists.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Environment;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;

import com.zennetec.launcher.R;

import app.launcher.core.Launcher;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangeNicknameDialog {
    public void show(final FragmentActivity activity, final boolean first, final AppCompatTextView nickname) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps cannot close it; only the two buttons dismiss the dialog.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_change_nickname);
        Window window = dialog.getWindow();
        if (window != null) dialog.getWindow().setDimAmount(0.85f);
        final AppCompatEditText nicknameInput = dialog.findViewById(R.id.dialog_change_nickname_input);
        // Built before the listener so the prefilled value and the later save share one IniFile
        // instance; its path is settings.ini inside the folder the accept handler creates when
        // missing.
        Launcher.IniFile config = new Launcher.IniFile(Environment.getExternalStorageDirectory().toString() + "/SUPREME/SAMP/settings.ini");
        nicknameInput.setText(config.getString("client", "name"));
        AppCompatButton confirmButton = dialog.findViewById(R.id.dialog_change_nickname_accept);
        confirmButton.setOnClickListener(v -> {
            try {
                File folder = new File(Environment.getExternalStorageDirectory().toString() +
                        "/SUPREME/SAMP/");
                if (first) {
                    // On first setup the nickname must look like Firstname_Lastname
                    Pattern nicknamePattern = Pattern.compile("^([A-Z][a-z]*)_([A-Z][a-z]*)$");
                    Matcher nicknameMatcher = nicknamePattern.matcher(nicknameInput.getText().toString());
                    if (nicknameMatcher.find()) {
                        if (!folder.exists()) {
                            // The name is written only when mkdirs succeeds; else the dialog
                            // stays open and says it was not saved.
                            if (folder.mkdirs()) {
                                config.setValue("client", "name", nicknameInput.getText().toString(), null);
                                config.save();
                            } else {
                                Toast.makeText(activity, "Не удалось сохранить ник-нейм", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else {
                            config.setValue("client", "name", nicknameInput.getText().toString(), null);
                            config.save();
                        }
                        // When the caller passed no view, the activity's own text_nickname view is
                        // looked up and updated if the current layout has it.
                        if (nickname != null) {
                            nickname.setText(nicknameInput.getText().toString());
                        } else {
                            AppCompatTextView nick = activity.findViewById(R.id.text_nickname);
                            if (nick != null) nick.setText(nicknameInput.getText().toString());
                        }
                        // Keeps the donate tab's nickname input in step with the saved name when
                        // that view exists in the activity.
                        AppCompatEditText nicknameDonate = activity.findViewById(R.id.donate_nickname_input);
                        if (nicknameDonate != null) nicknameDonate.setText(nicknameInput.getText().toString());
                        dialog.dismiss();
                    } else {
                        // A wrong format leaves the dialog open so the player can correct the
                        // input and press accept again.
                        Toast.makeText(activity, "Некорректно набран ник-нейм\nНик-нейм должен быть в формате Имя_Фамилия\nНапример, Ivan_Petrov или Petr_Sidorov\n\nПожалуйста, повторите попытку", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Outside first setup any non-empty text is accepted with no format check; an
                    // empty field only shows a toast and the dialog stays open.
                    if (nicknameInput.length() == 0) {
                        Toast.makeText(activity, "Введите ник-нейм", Toast.LENGTH_LONG).show();
                    } else {
                        if (!folder.exists()) {
                            if (folder.mkdirs()) {
                                config.setValue("client", "name", nicknameInput.getText().toString(), null);
                                config.save();
                            } else {
                                Toast.makeText(activity, "Не удалось сохранить ник-нейм", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else {
                            config.setValue("client", "name", nicknameInput.getText().toString(), null);
                            config.save();
                        }
                        if (nickname != null) {
                            nickname.setText(nicknameInput.getText().toString());
                        } else {
                            AppCompatTextView nick = activity.findViewById(R.id.text_nickname);
                            if (nick != null) nick.setText(nicknameInput.getText().toString());
                        }
                        AppCompatEditText nicknameDonate = activity.findViewById(R.id.donate_nickname_input);
                        if (nicknameDonate != null) nicknameDonate.setText(nicknameInput.getText().toString());
                        dialog.dismiss();
                    }
                }
            } catch (Exception e) {
                Launcher.writeLog(activity, 'e', e.toString());
                dialog.dismiss();
            }
        });
        AppCompatButton cancelButton = dialog.findViewById(R.id.dialog_change_nickname_cancel);
        // Cancel closes without writing anything to settings.ini.
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}

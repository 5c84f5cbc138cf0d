/*
 * Builds one settings dialog whose buttons depend on whichType. Types 0, 1 and 3 store an int
 * under "reinstall_type" in the "zennetec-settings" preferences, start SplashActivity and finish
 * the current activity. Type 2 offers two local resets instead: one downloads a graphics settings
 * file from Launcher.gameSettingsUrl on a background thread, and the other sets the activity's own
 * settings controls back and rewrites settings.ini. Each listener ends by dismissing the dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import androidx.fragment.app.FragmentActivity;

import com.zennetec.launcher.R;
import com.zennetec.launcher.SplashActivity;
import com.zennetec.radiorealbutton.RadioRealButtonGroup;

import app.launcher.core.FragmentResultsKt;
import app.launcher.core.Launcher;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.net.URL;

// Helper class for building a Dialog for various reset options.
public class ResetDialog {
    /**
     * whichType picks the buttons: 0 shows both confirm buttons, 1 and 3 show only the primary,
     * and 2 shows both with local-reset actions. Any other value leaves the primary button without
     * a listener, so only cancel does anything.
     */
    public void showResetDialog(final FragmentActivity activity, final int whichType, String name, String text) {
        final Dialog dialog_settings = new Dialog(activity);
        dialog_settings.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancelling turned off, back presses and outside touches do not close the dialog, so
        // the buttons are the only way out.
        dialog_settings.setCancelable(false);
        // The layout must be set before the findViewById calls below, or they find no views.
        dialog_settings.setContentView(R.layout.dialog_settings);
        Window window = dialog_settings.getWindow();
        // getWindow can return null, so dimming the activity behind the dialog to 0.85 is done
        // only when a window exists.
        if (window != null) {
            dialog_settings.getWindow().setDimAmount(0.85f);
        }

        // name fills the title view and text fills the body view; both come straight from the
        // caller.
        AppCompatTextView tv_name = dialog_settings.findViewById(R.id.dialog_settings_name);
        tv_name.setText(name);
        AppCompatTextView tv_text = dialog_settings.findViewById(R.id.dialog_settings_text);
        tv_text.setText(text);

        // Setup primary confirmation button based on the reset type
        AppCompatButton button_accept_f = dialog_settings.findViewById(R.id.dialog_settings_button_f_accept);
        // Stored values are 0 for type 0 primary, 1 for type 0 secondary, 2 for type 1 and 4 for
        // type 3, so whichType and the stored number differ from type 1 on. Value 3 is not written
        // by this dialog.
        if (whichType == 0) {
            button_accept_f.setOnClickListener(v -> {
                // apply updates the in-memory preferences at once and writes to disk later, so the
                // value is already there when SplashActivity starts.
                SharedPreferences prefs = activity.getSharedPreferences("zennetec-settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putInt("reinstall_type", 0);
                ed.apply();

                // SplashActivity is started before this activity finishes, so the app is not left
                // without a screen in between.
                Intent i = new Intent(activity, SplashActivity.class);
                activity.startActivity(i);
                activity.finish();

                // Dismissing here closes the dialog, which belongs to the activity that has just
                // been told to finish.
                dialog_settings.dismiss();
            });
        } else if (whichType == 1) {
            button_accept_f.setOnClickListener(v -> {
                SharedPreferences prefs = activity.getSharedPreferences("zennetec-settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();
                // Type 1 stores 2, not 1, because 1 is taken by the type 0 secondary button.
                ed.putInt("reinstall_type", 2);
                ed.apply();

                Intent i = new Intent(activity, SplashActivity.class);
                activity.startActivity(i);
                activity.finish();

                dialog_settings.dismiss();
            });
        } else if (whichType == 2) {
            // Only type 2 relabels the primary button. Types 0, 1 and 3 keep the label from the
            // layout.
            button_accept_f.setText("Настройки графики");
            button_accept_f.setOnClickListener(v -> {
                // Without a network the download thread is never started, and a short toast is
                // shown instead.
                if (Launcher.isNetworkAvailable(activity)) {
                    // The download runs off the main thread, because Android refuses network I/O
                    // on the main thread.
                    final Thread downloadData = new Thread(() -> {
                        try {
                            // The server URLs are loaded on demand. Any exception from here on is
                            // caught below, logged and told to the user.
                            if (Launcher.gameSettingsUrl == null) {
                                FragmentResultsKt.loadServerUrls(activity);
                            }
                            // If gameSettingsUrl is still null after loading, new URL(null) throws
                            // MalformedURLException, which the outer catch reports.
                            URL url = new URL(Launcher.gameSettingsUrl);

                            BufferedInputStream bufferedInputStream = null;
                            FileOutputStream fileOutputStream = null;

                            try {
                                bufferedInputStream = new BufferedInputStream(url.openStream());
                                // FileOutputStream truncates any existing gta_sa.set. If the
                                // SUPREME folder is missing, the constructor throws and nothing is
                                // written.
                                fileOutputStream = new FileOutputStream(Environment.getExternalStorageDirectory() + "/SUPREME/gta_sa.set");
                                byte dataBuffer[] = new byte[1024];
                                int bytesRead;
                                // The file is copied in chunks of up to 1024 bytes, and only
                                // bytesRead bytes are written each time. For example, 2500 bytes
                                // are copied as 1024, 1024 and 452, and then read returns -1.
                                while ((bytesRead = bufferedInputStream.read(dataBuffer, 0, 1024)) != -1)
                                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                                // Reached only when the whole file was copied. Toasts must be shown
                                // from the main thread, hence runOnUiThread.
                                activity.runOnUiThread(() -> Toast.makeText( activity,
                                        "Настройки графики были успешно сброшены", Toast.LENGTH_LONG).show());
                            } finally {
                                // Both streams are closed even after a failed read or write. A
                                // null check covers a failure that happened before a stream was
                                // opened.
                                if (bufferedInputStream != null)
                                    bufferedInputStream.close();
                                if (fileOutputStream != null)
                                    fileOutputStream.close();
                            }
                        } catch (Exception e) {
                            activity.runOnUiThread(() -> Toast.makeText(activity,
                                    "Настройки графики не были сброшены", Toast.LENGTH_LONG).show());
                            // The exception text is passed to Launcher.writeLog with 'e', after
                            // the failure toast has been posted.
                            Launcher.writeLog(activity,'e', e.toString());
                        }
                    });
                    // The thread is not joined, so the listener carries on at once.
                    downloadData.start();
                } else {
                    // The application context is used for this toast.
                    Toast.makeText(activity.getApplicationContext(), "Нет подключения к Интернету",
                            Toast.LENGTH_SHORT).show();
                }
                // This runs in both branches and right after the thread starts, so the dialog
                // closes while the download may still be running.
                dialog_settings.dismiss();
            });
        } else if (whichType == 3) {
            button_accept_f.setOnClickListener(v -> {
                SharedPreferences prefs = activity.getSharedPreferences("zennetec-settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();
                // Type 3 stores 4.
                ed.putInt("reinstall_type", 4);
                ed.apply();

                Intent i = new Intent(activity, SplashActivity.class);
                activity.startActivity(i);
                activity.finish();

                dialog_settings.dismiss();
            });
        }

        // Setup secondary confirmation button (visible only for specific types)
        AppCompatButton button_accept_s = dialog_settings.findViewById(R.id.dialog_settings_button_s_accept);
        // Only types 0 and 2 make the secondary button visible. For other types it keeps whatever
        // visibility the layout gives it.
        if (whichType == 0) {
            // The type 0 secondary button stores 1, unlike the primary's 0.
            button_accept_s.setText("Переустановить клиент и файлы");
            button_accept_s.setVisibility(View.VISIBLE);
            button_accept_s.setOnClickListener(v -> {
                SharedPreferences prefs = activity.getSharedPreferences("zennetec-settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putInt("reinstall_type", 1);
                ed.apply();

                Intent i = new Intent(activity, SplashActivity.class);
                activity.startActivity(i);
                activity.finish();

                dialog_settings.dismiss();
            });
        } else if (whichType == 2) {
            // The type 2 secondary button resets client settings on the main thread, with no
            // network involved.
            button_accept_s.setText("Настройки клиента");
            button_accept_s.setVisibility(View.VISIBLE);
            button_accept_s.setOnClickListener(v -> {
                try {
                    // The controls are set back first: their listeners save the settings they
                    // hold, which the default text below then replaces.
                    ((AppCompatTextView) activity.findViewById(R.id.text_nickname)).setText("Имя_Фамилия");
                    ((SwitchCompat)activity.findViewById(R.id.switch_bold_font_settings)).setChecked(false);
                    ((RadioRealButtonGroup)activity.findViewById(R.id.radio_group_fps_settings)).setPosition(0);
                    ((RadioRealButtonGroup)activity.findViewById(R.id.radio_group_lines_settings)).setPosition(0);

                    // settings.ini is expected in SUPREME/SAMP on external storage. A missing
                    // folder makes the FileWriter throw.
                    File settings_ini_path = new File(Environment.getExternalStorageDirectory().toString() + "/SUPREME/SAMP/settings.ini");

                    // The false flag makes FileWriter overwrite the file instead of appending to
                    // it.
                    Writer output = new BufferedWriter(new FileWriter(settings_ini_path, false));
                    // The default content uses CRLF line endings. The name and password entries
                    // are written commented out, so neither has a value after the reset.
                    output.write("# Строки в начале которых стоит знак '#' - комментарии\r\n" +
                            "# Для того, чтобы раскомментировать строку - удалите знак '#'\r\n" +
                            "\r\n" +
                            "[client]\r\n" +
                            "\r\n" +
                            "# NickName / Имя игрока\r\n" +
                            "#name = YourNickename\r\n" +
                            "\r\n" +
                            "# Server password / Пароль сервера\r\n" +
                            "#password = changeme\r\n" +
                            "\r\n" +
                            "[debug]\r\n" +
                            "debug = false\r\n" +
                            "online = true\r\n" +
                            "\r\n" +
                            "[gui]\r\n" +
                            "##### !!! ######\r\n" +
                            "# Все координаты/размеры GUI элементов\r\n" +
                            "# задаются относительно разрешения 1920x1080\r\n" +
                            "################\r\n" +
                            "\r\n" +
                            "# Font / Шрифт\r\n" +
                            "# Файл !обязательно! должен находится в папке fonts\r\n" +
                            "Font = Arial.ttf\r\n" +
                            "\r\n" +
                            "# Font Size / Размер шрифта\r\n" +
                            "# Важный параметр. Многие GUI элементы масштабируются исходя\r\n" +
                            "# из значения данного параметра\r\n" +
                            "FontSize = 30.0\r\n" +
                            "\r\n" +
                            "# Размер обводки текста / Font outline size\r\n" +
                            "FontOutline = 2\r\n" +
                            "\r\n" +
                            "# Chat window position / Позиция окна чата\r\n" +
                            "ChatPosX = 325.0\r\n" +
                            "ChatPosY = 25.0\r\n" +
                            "\r\n" +
                            "# Chat window size / размер окна чата\r\n" +
                            "ChatSizeX = 1150.0\r\n" +
                            "ChatSizeY = 220.0\r\n" +
                            "\r\n" +
                            "# 'samp' pagesize analog / кол-во строк выводимых на экран\r\n" +
                            "ChatMaxMessages = 8\r\n" +
                            "\r\n" +
                            "# NameTag's HealthBar size / Размер полосы ХП других игроков\r\n" +
                            "HealthBarWidth = 60.0\r\n" +
                            "HealthBarHeight = 10.0\r\n");
                    // Any I/O error up to here skips the success toast and lands in the catch.
                    output.flush();
                    // Closing the BufferedWriter also closes the FileWriter under it.
                    output.close();

                    // Reached only after the activity's nickname, bold-font switch, FPS and lines
                    // controls are set back to their first states and the file is written.
                    // These views come from the activity, not the dialog, so a missing one throws
                    // into the catch.
                    Toast.makeText(activity, "Настройки клиента были успешно сброшены", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    // The failure toast runs on the main thread directly, since this listener is
                    // not on a background thread.
                    Toast.makeText(activity, "Настройки клиента не были сброшены", Toast.LENGTH_LONG).show();
                    Launcher.writeLog(activity,'e', e.toString());
                }
                // The dialog is dismissed after either outcome, once the success or failure toast
                // has been shown.
                dialog_settings.dismiss();
            });
        }

        // Cancel button to dismiss the dialog
        AppCompatButton button_cancel = dialog_settings.findViewById(R.id.dialog_settings_button_cancel);
        // Cancel only closes the dialog. No preference, file or activity is touched.
        button_cancel.setOnClickListener(v -> dialog_settings.dismiss());

        // Display the dialog
        dialog_settings.show();
    }
}

/*
 * Drives MainActivity's Donate and Settings tabs under Robolectric. The TestServer rule serves
 * donate.json (server names mapped to payment ids) and gta_sa.set (graphics defaults). Each test
 * writes settings.ini into external storage before the activity is built, then clicks views. It
 * checks toasts, the latest dialog, settings.ini re-read from disk, and the "zennetec-settings"
 * preferences. Launcher keeps URLs in static fields that outlive one test, so they are cleared
 * before each test.
 */
package com.zennetec.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.launcher.core.Launcher;

import com.zennetec.radiorealbutton.RadioRealButtonGroup;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Donate tab, client and graphics settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Relative to the storage root used by SplashTestBase.storage.
     */
    private static final String SETTINGS = "SUPREME/SAMP/settings.ini";

    @Rule
    public final TestServer server = new TestServer();

    /**
     * Set by open and used by click, so open must run first.
     */
    private MainActivity main;

    @Before
    public void serve() throws Exception {
        // Static fields keep their values across tests in one JVM, so they are cleared here.
        Launcher.configUrl = null;
        Launcher.gameSettingsUrl = null;
        Launcher.newsUrl = null;
        Launcher.serverLauncherVersion = -1;
        // Two servers. The spinner then holds three items, and index 2 is "Сервер 2" with id
        // 1002-b.
        server.put("donate.json", "{\"Сервер 1\":\"1001-a\",\"Сервер 2\":\"1002-b\"}");
        server.put("gta_sa.set", "graphics defaults");
    }

    /**
     * The ini is written before the activity is built, because the activity reads it during setup.
     * Each call replaces main.
     */
    private MainActivity open(String settingsIni) throws Exception {
        SplashTestBase.write(SplashTestBase.storage(SETTINGS), settingsIni);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    /**
     * A fresh IniFile on each call, so assertions see what is on disk, not cached values.
     */
    private Launcher.IniFile ini() {
        return new Launcher.IniFile(SplashTestBase.storage(SETTINGS).getPath());
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    @Test
    public void donateChecksTheFormThenOpensThePaymentPage() throws Exception {
        open("[client]\r\nname = Ivan_Petrov\r\n");
        View pay = main.findViewById(R.id.donate_for_payment_button);
        // The button is enabled only once the donate list has loaded.
        assertTrue(Device.await(pay::isEnabled, 10000));
        Spinner servers = main.findViewById(R.id.donate_servers);
        // Two servers from donate.json plus one extra item.
        assertEquals(3, servers.getCount());
        EditText nickname = main.findViewById(R.id.donate_nickname_input);
        EditText amount = main.findViewById(R.id.donate_amount_input);
        assertEquals("Ivan_Petrov", nickname.getText().toString());

        // A space makes the nickname invalid.
        nickname.setText("Ivan Petrov");
        pay.performClick();
        assertEquals("Введите корректный ник-нейм", ShadowToast.getTextOfLatestToast());
        nickname.setText("Ivan_Petrov");
        amount.setText("0");
        pay.performClick();
        assertEquals("Введите корректную сумму", ShadowToast.getTextOfLatestToast());
        amount.setText("100");
        pay.performClick();
        assertEquals("Выберите сервер", ShadowToast.getTextOfLatestToast());

        servers.setSelection(2);
        pay.performClick();
        assertEquals("Ник-нейм: Ivan_Petrov\nСумма: 100 руб.\nСервер: Сервер 2",
                ((TextView) dialog().findViewById(R.id.dialog_donate_data_text)).getText().toString());
        dialog().findViewById(R.id.dialog_donate_button_accept).performClick();
        // The URL path carries the selected server's id (1002-b), account carries the nickname and
        // sum carries the amount.
        assertEquals("https://unitpay.ru/pay/1002-b?account=Ivan_Petrov&sum=100&srv=fromlauncher@project.example",
                shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void nicknameIsChangedAndAnEmptyOneIsRefused() throws Exception {
        open("[client]\r\nname = Ivan_Petrov\r\n");
        TextView shown = main.findViewById(R.id.text_nickname);
        assertEquals("Ivan_Petrov", shown.getText().toString());

        click(R.id.dialog_change_nickname_button);
        EditText input = dialog().findViewById(R.id.dialog_change_nickname_input);
        // After the refusal the same dialog stays open, so its input is reused.
        input.setText("");
        dialog().findViewById(R.id.dialog_change_nickname_accept).performClick();
        assertEquals("Введите ник-нейм", ShadowToast.getTextOfLatestToast());
        assertEquals("Ivan_Petrov", ini().getString("client", "name"));

        input.setText("Petr_Sidorov");
        dialog().findViewById(R.id.dialog_change_nickname_accept).performClick();
        assertEquals("Petr_Sidorov", ini().getString("client", "name"));
        assertEquals("Petr_Sidorov", shown.getText().toString());
        assertEquals("Petr_Sidorov", ((TextView) main.findViewById(R.id.donate_nickname_input)).getText().toString());

        // a later tap in the Graphics tab keeps the new nickname
        ((RadioRealButtonGroup) main.findViewById(R.id.radio_group_fps_settings)).getChildAt(2).performClick();
        assertEquals(90, (int) ini().getInt("gui", "fps"));
        assertEquals("Petr_Sidorov", ini().getString("client", "name"));

        // without a settings folder to save it in, the new nickname is refused and the dialog says so
        Launcher.deleteRecursively(SplashTestBase.storage("SUPREME"));
        SplashTestBase.write(SplashTestBase.storage("SUPREME"), "a file, not a folder");
        click(R.id.dialog_change_nickname_button);
        ((EditText) dialog().findViewById(R.id.dialog_change_nickname_input)).setText("Ivan_Ivanov");
        dialog().findViewById(R.id.dialog_change_nickname_accept).performClick();
        assertEquals("Не удалось сохранить ник-нейм", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        assertEquals("Petr_Sidorov", shown.getText().toString());
    }

    /**
     * Opens a fresh activity, taps a reinstall button, accepts one of its dialog's two buttons,
     * and expects a restart into SplashActivity. Returns the stored reinstall_type, or -1 if none
     * was stored.
     */
    private int reinstallType(int button, int accept) throws Exception {
        open("[client]\r\nname = Ivan_Petrov\r\n");
        click(button);
        dialog().findViewById(accept).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        return main.getSharedPreferences("zennetec-settings", Context.MODE_PRIVATE).getInt("reinstall_type", -1);
    }

    @Test
    public void reinstallDialogsLeaveTheirRequestAndRestart() throws Exception {
        // Client with the f button gives 0, client with the s button gives 1, and game with the f
        // button gives 2.
        assertEquals(0, reinstallType(R.id.button_reinstall_client, R.id.dialog_settings_button_f_accept));
        assertEquals(1, reinstallType(R.id.button_reinstall_client, R.id.dialog_settings_button_s_accept));
        assertEquals(2, reinstallType(R.id.button_reinstall_game, R.id.dialog_settings_button_f_accept));

        TestNetwork.offline();
        // Clears dialogs left by the calls above, so a null result means no new dialog appeared.
        ShadowDialog.reset();
        click(R.id.button_reinstall_game);
        // Reinstalling the game needs a connection, so offline it only shows a toast.
        assertEquals("Нет подключения к Интернету", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void resetRestoresGraphicsFileAndClientSettings() throws Exception {
        // The f button resets graphics by downloading gta_sa.set into SUPREME. The s button resets
        // client settings.
        open("[client]\r\nname = Ivan_Petrov\r\n[gui]\r\nFont = arial-b.ttf\r\nfps = 90\r\n");
        click(R.id.button_reset_settings);
        dialog().findViewById(R.id.dialog_settings_button_f_accept).performClick();
        assertTrue(Device.await(() -> "Настройки графики были успешно сброшены".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("graphics defaults", SplashTestBase.read(SplashTestBase.storage("SUPREME/gta_sa.set")));

        click(R.id.button_reset_settings);
        dialog().findViewById(R.id.dialog_settings_button_s_accept).performClick();
        assertEquals("Настройки клиента были успешно сброшены", ShadowToast.getTextOfLatestToast());
        // After a client reset the name is empty and ChatMaxMessages is 8. The label then shows
        // its placeholder, bold is off, and the first FPS button is selected.
        assertEquals("", ini().getString("client", "name"));
        assertEquals(8, (int) ini().getInt("gui", "ChatMaxMessages"));
        assertEquals("Имя_Фамилия", ((TextView) main.findViewById(R.id.text_nickname)).getText().toString());
        assertFalse(((SwitchCompat) main.findViewById(R.id.switch_bold_font_settings)).isChecked());
        assertTrue(((RadioRealButtonGroup) main.findViewById(R.id.radio_group_fps_settings)).getChildAt(0).isSelected());
    }

    @Test
    public void failedGraphicsDownloadSaysNothingWasReset() throws Exception {
        open("[client]\r\nname = Ivan_Petrov\r\n");
        // Removing the served file makes the graphics download fail.
        java.nio.file.Files.delete(server.folder.resolve("gta_sa.set"));
        click(R.id.button_reset_settings);
        dialog().findViewById(R.id.dialog_settings_button_f_accept).performClick();
        File log = new File(main.getExternalFilesDir(null), "logs.txt");
        assertTrue(Device.await(() -> {
            try {
                // The failure is logged with FileNotFoundException.
                return SplashTestBase.read(log).contains("FileNotFoundException");
            } catch (java.io.IOException e) {
                return false;
            }
        }, 10000));
        // Gives pending work one more turn before checking that no success toast was shown.
        Device.await(() -> true, 0);
        assertFalse("Настройки графики были успешно сброшены".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void preUpgradeSwitchIsKept() throws Exception {
        open("[client]\r\nname = Ivan_Petrov\r\n");
        click(R.id.switch_pre_upgrade_settings);
        assertTrue(main.getSharedPreferences("zennetec-settings", Context.MODE_PRIVATE).getBoolean("pre-upgrade", false));
        assertEquals("Тестовый клиент установится при перезапуске лаунчера", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void graphicsControlsWriteAndRestoreSettingsIni() throws Exception {
        // fps 60 selects the second FPS button and 16 messages selects the third lines button.
        open("[client]\r\nname = Ivan_Petrov\r\n[gui]\r\nfps = 60\r\nChatMaxMessages = 16\r\n");
        RadioRealButtonGroup fps = main.findViewById(R.id.radio_group_fps_settings);
        RadioRealButtonGroup lines = main.findViewById(R.id.radio_group_lines_settings);
        assertTrue(fps.getChildAt(1).isSelected());
        assertTrue(lines.getChildAt(2).isSelected());

        fps.getChildAt(2).performClick();
        // Lines button 1 writes 12 messages and a ChatSizeY of 330. The bold switch sets Font to
        // arial-b.ttf.
        lines.getChildAt(1).performClick();
        click(R.id.switch_bold_font_settings);
        assertEquals(90, (int) ini().getInt("gui", "fps"));
        assertEquals(12, (int) ini().getInt("gui", "ChatMaxMessages"));
        assertEquals(330, (int) ini().getInt("gui", "ChatSizeY"));
        assertEquals("arial-b.ttf", ini().getString("gui", "Font"));
        // Selection in a group is exclusive.
        assertTrue(fps.getChildAt(2).isSelected());
        assertFalse(fps.getChildAt(1).isSelected());

        // 45 is not one of the offered rates, so the first button is selected and the ini is
        // rewritten to 30, with ChatSizeY 220.
        open("[gui]\r\nfps = 45\r\n");
        assertTrue(((RadioRealButtonGroup) main.findViewById(R.id.radio_group_fps_settings)).getChildAt(0).isSelected());
        assertEquals(30, (int) ini().getInt("gui", "fps"));
        assertEquals(220, (int) ini().getInt("gui", "ChatSizeY"));
    }

    @Test
    public void modpackSwitchNeedsAModpackAndItsReinstallRestarts() throws Exception {
        // An empty URL_MODPACK leaves modpackUrl as "". The field was set to null beforehand so
        // the await can see the load finish.
        server.url("URL_MODPACK", "");
        Launcher.modpackUrl = null;
        open("[client]\r\nname = Ivan_Petrov\r\n");
        assertTrue(Device.await(() -> "".equals(Launcher.modpackUrl), 10000));
        click(R.id.switch_modpack_settings);
        // With no modpack URL the switch is refused and the preference stays false.
        assertEquals("Временно не доступно", ShadowToast.getTextOfLatestToast());
        assertFalse(main.getSharedPreferences("zennetec-settings", Context.MODE_PRIVATE).getBoolean("modpack_is_installed", false));

        // as loaded from a URL_MODPACK that names a modpack
        Launcher.modpackUrl = TestServer.BASE + "modpack.zip";
        // With a URL set, the switch stores the preference and shows the reinstall button.
        click(R.id.switch_modpack_settings);
        assertTrue(main.getSharedPreferences("zennetec-settings", Context.MODE_PRIVATE).getBoolean("modpack_is_installed", false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_reinstall_modpack).getVisibility());

        click(R.id.button_reinstall_modpack);
        dialog().findViewById(R.id.dialog_settings_button_f_accept).performClick();
        // Reinstalling the modpack stores type 4 and restarts into SplashActivity.
        assertEquals(4, main.getSharedPreferences("zennetec-settings", Context.MODE_PRIVATE).getInt("reinstall_type", -1));
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void iniFileKeepsSectionsKeysAndCommentsWhenSavedAndRead() throws Exception {
        File file = SplashTestBase.storage(SETTINGS);
        SplashTestBase.write(file, "# comment\r\n[client]\r\nname = Ivan_Petrov\r\n\r\n[gui]\r\nFontSize = 30.0\r\n");
        Launcher.IniFile ini = new Launcher.IniFile(file.getPath());
        ini.setIntValue("GUI", "fps", 60, null);
        ini.setValue("debug", "online", "true", null);
        ini.save();

        Launcher.IniFile read = new Launcher.IniFile(file.getPath());
        assertEquals("Ivan_Petrov", read.getString("Client", "NAME"));
        assertEquals(60, (int) read.getInt("gui", "fps"));
        assertEquals("30.0", read.getString("gui", "FontSize"));
        assertEquals("true", read.getString("debug", "online"));
        assertEquals(Integer.MAX_VALUE, (int) read.getInt("gui", "missing"));
        // Save keeps the leading comment and the original lines with their CRLF endings.
        assertTrue(SplashTestBase.read(file).startsWith("# comment\r\n[client]\r\nname = Ivan_Petrov\r\n"));
    }
}

/*
 * Runs the splash end to end against prepared archives and version files. Each test serves fixed
 * archives, writes the remote versions.json and the local vrs.json or preferences, starts the
 * activity, and asserts on what was unpacked, recorded or shown. Distinct file names inside the
 * archives (stepN.txt, whole.txt, modpack3.txt) show which archive was applied. Some tests call
 * start() several times, so later launches see the files and versions the earlier ones left.
 */
package com.zennetec.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.launcher.core.Launcher;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Updates and reinstall requests at start, download and archive failures. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends SplashTestBase {
    /**
     * Three entries, so the newest files version in these tests is 3.
     */
    private static final String[] THREE_FILES = {BASE + "f1.zip", BASE + "f2.zip", BASE + "f3.zip"};

    private void serveArchives() throws Exception {
        for (int version = 1; version <= 3; version++) {
            server.put("f" + version + ".zip", TestArchives.zip("step" + version + ".txt", "step " + version));
        }
        server.put("files.zip", TestArchives.zip("whole.txt", "whole files"));
        server.put("client.zip", TestArchives.zip("client.apk", "client"));
        server.put("testclient.zip", TestArchives.zip("client.apk", "test client"));
        server.put("modpack.zip", TestArchives.zip("modpack.txt", "modpack"));
        server.put("m2.zip", TestArchives.zip("modpack.txt", "modpack 2"));
        server.put("m3.zip", TestArchives.zip("modpack3.txt", "modpack 3"));
        // backup.zip holds modpack.txt with "original", the content expected back once the modpack
        // is switched off.
        server.put("backup.zip", TestArchives.zip("modpack.txt", "original"));
        server.put("cache.zip", TestArchives.zip("SUPREME/texdb/gta3.img", "lite cache"));
    }

    @Test
    public void updateBringsFilesStepByStepThenTheClient() throws Exception {
        serveArchives();
        // Local files 1 and client 1 meet remote files 3 and client 2: the two missing steps, f2
        // and f3, are applied, then the client install is requested.
        versions(2, 1, THREE_FILES, new String[0]);
        installedBefore("{\"files\":1,\"client\":1}");
        start(true);

        ShadowActivity.IntentForResult install = awaitInstallRequest();
        assertEquals("step 2", read(storage("SUPREME/step2.txt")));
        assertEquals("step 3", read(storage("SUPREME/step3.txt")));
        assertFalse(storage("SUPREME/step1.txt").exists());
        assertFalse(storage("SUPREME/whole.txt").exists());
        assertEquals(3, localVersions().getInt("files"));

        // The client version is recorded as 2 only after the install is answered with RESULT_OK.
        Device.answerInstall(splash, install, Activity.RESULT_OK);
        assertEquals(2, localVersions().getInt("client"));
        awaitStarted(MainActivity.class);
    }

    @Test
    public void filesThreeOrMoreVersionsBehindComeWhole() throws Exception {
        serveArchives();
        versions(1, 1, THREE_FILES, new String[0]);
        // There is no local files key against remote 3, which the test expects to fetch the whole
        // files.zip instead of steps; the client matches, so no install is asked for.
        installedBefore("{\"client\":1}");
        start(true);

        awaitStarted(MainActivity.class);
        assertEquals("whole files", read(storage("SUPREME/whole.txt")));
        assertFalse(storage("SUPREME/step2.txt").exists());
        assertEquals(3, localVersions().getInt("files"));
    }

    @Test
    public void preUpgradeInstallsTheTestClient() throws Exception {
        serveArchives();
        versions(1, 2, new String[] {BASE + "f1.zip"}, new String[0]);
        installedBefore("{\"files\":1,\"client\":1}");
        prefs("pre-upgrade", true);
        start(true);

        ShadowActivity.IntentForResult install = awaitInstallRequest();
        assertEquals((int) Launcher.TEST_CLIENT_REQUEST_CODE, install.requestCode);
        assertEquals("test client", read(new File(splash.getExternalFilesDir(null), "client.apk")));
        Device.answerInstall(splash, install, Activity.RESULT_OK);
        assertEquals(2, localVersions().getInt("testclient"));
        // Installing the test client leaves vrs.json with testclient and without the client key
        // that was written before.
        assertFalse(localVersions().has("client"));
    }

    @Test
    public void modpackIsInstalledAndRemovedAsTheSwitchSays() throws Exception {
        serveArchives();
        versions(1, 1, new String[] {BASE + "f1.zip"}, new String[] {BASE + "modpack.zip"});
        installedBefore("{\"files\":1,\"client\":1}");
        prefs("modpack_is_installed", true);
        start(true);
        awaitStarted(MainActivity.class);
        assertEquals("modpack", read(storage("SUPREME/modpack.txt")));
        assertEquals(1, localVersions().getInt("modpack"));

        prefs("modpack_is_installed", false);
        // A second launch with the switch off restores modpack.txt from backup.zip and drops
        // modpack from vrs.json.
        start(true);
        awaitStarted(MainActivity.class);
        assertEquals("original", read(storage("SUPREME/modpack.txt")));
        assertFalse(localVersions().has("modpack"));
    }

    @Test
    public void newModpackVersionIsAskedForThenUpdated() throws Exception {
        serveArchives();
        versions(1, 1, new String[] {BASE + "f1.zip"}, new String[] {BASE + "modpack.zip", BASE + "m2.zip", BASE + "m3.zip"});
        installedBefore("{\"files\":1,\"client\":1,\"modpack\":1}");
        prefs("modpack_is_installed", true);
        start(true);

        assertTrue(Device.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 20000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitStarted(MainActivity.class);
        assertEquals("modpack 2", read(storage("SUPREME/modpack.txt")));
        assertEquals("modpack 3", read(storage("SUPREME/modpack3.txt")));
        assertEquals(3, localVersions().getInt("modpack"));
    }

    @Test
    public void reinstallRequestsFromSettingsAreCarriedOut() throws Exception {
        serveArchives();
        versions(1, 1, new String[] {BASE + "f1.zip"}, new String[] {BASE + "modpack.zip"});
        installedBefore("{\"files\":1,\"client\":1,\"modpack\":1}");

        // Each reinstall_type value is tried on a fresh launch. 0 asks for the client install
        // without fetching files.zip, and 1 fetches files.zip whole and asks for the install. 2
        // returns to the game choice, and 4 with the modpack on reinstalls the modpack.
        prefs("reinstall_type", 0);
        start(true);
        awaitInstallRequest();
        assertFalse(storage("SUPREME/whole.txt").exists());

        prefs("reinstall_type", 1);
        start(true);
        awaitInstallRequest();
        assertEquals("whole files", read(storage("SUPREME/whole.txt")));

        prefs("reinstall_type", 2);
        start(true);
        awaitStatus("Выберите версию игры");
        assertTrue(visible(R.id.buttons));

        prefs("modpack_is_installed", true);
        prefs("reinstall_type", 4);
        start(true);
        awaitStarted(MainActivity.class);
        assertEquals("modpack", read(storage("SUPREME/modpack.txt")));
        // The read uses default 0, so -1 can only be the value the launch stored after carrying
        // out the request.
        assertEquals(-1, splash.getSharedPreferences("zennetec-settings", Context.MODE_PRIVATE).getInt("reinstall_type", 0));
    }

    /**
     * No local install state is written, so the launch stops at the game choice; the lite button
     * leads to the URL_LITE_CACHE download.
     */
    private void startLite() {
        start(true);
        awaitStatus("Выберите версию игры");
        splash.findViewById(R.id.button_lite_game).performClick();
    }

    @Test
    public void downloadFailuresSayWhatWentWrong() throws Exception {
        serveArchives();
        versions(1, 1, new String[] {BASE + "f1.zip"}, new String[0]);
        int closedPort;
        // Binds a free port and closes it at once, so connecting to it is refused and the download
        // fails with an I/O error.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        server.url("URL_LITE_CACHE", "http://localhost:" + closedPort + "/cache.zip");
        startLite();
        awaitStatus("Возникла ошибка ввода-вывода\n\nПроверьте наличие\nсвободного пространства");
        assertTrue(visible(R.id.button_resume));

        // cache.bin holds the same archive, but the server sends it as application/octet-stream;
        // the test expects the server-error status for it.
        server.url("URL_LITE_CACHE", BASE + "cache.bin");
        server.put("cache.bin", TestArchives.zip("SUPREME/texdb/gta3.img", "lite cache"));
        // the failed step is resumed at the next start
        start(true);
        awaitStatus("Внутренняя ошибка сервера\nОбратитесь в тех. поддержку");

        // missing.zip isn't in the folder, so the server answers 404, which the test expects to
        // show as the storage-unavailable status.
        server.url("URL_LITE_CACHE", BASE + "missing.zip");
        start(true);
        awaitStatus("Объектное хранилище недоступно\nОбратитесь в тех. поддержку");
    }

    @Test
    public void brokenArchiveOffersADownloadAnew() throws Exception {
        serveArchives();
        versions(1, 1, new String[] {BASE + "f1.zip"}, new String[0]);
        byte[] broken = TestArchives.zip("gta3.img", "texture data ".repeat(200));
        // XOR with a nonzero mask changes every one of the 30 bytes from offset 60, which the test
        // expects to end in the broken-archive status.
        for (int i = 60; i < 90; i++) {
            broken[i] ^= 0x5a;
        }
        server.put("cache.zip", broken);
        startLite();
        awaitStatus("Не удалось распаковать\nповреждённый архив");
        assertTrue(visible(R.id.button_bad_archive));

        File archive = new File(splash.getExternalFilesDir(null), "cache.zip");
        assertTrue(archive.exists());
        // Compared by reference: besides deleting the archive and hiding its button, the click
        // must issue a new permission request.
        Object request = org.robolectric.Shadows.shadowOf(splash).getLastRequestedPermission();
        splash.findViewById(R.id.button_bad_archive).performClick();
        assertFalse(archive.exists());
        assertFalse(request == org.robolectric.Shadows.shadowOf(splash).getLastRequestedPermission());
        assertEquals(View.GONE, splash.findViewById(R.id.button_bad_archive).getVisibility());
    }
}

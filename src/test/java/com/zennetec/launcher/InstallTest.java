/*
 * Robolectric tests of SplashActivity's start and install path against the local HTTP server from
 * SplashTestBase. They cover the permission request and GPU logging, the lite and full installs
 * with ZIP and RAR archives, the installer's answer, resuming a saved step, and byte-exact
 * continuation of a partial download. Most tests call serveGame first, then start, then wait on
 * the status text before clicking.
 */
package com.zennetec.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import app.launcher.core.Launcher;
import app.launcher.core.ProgressTimerTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Start, first install, resume. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest extends SplashTestBase {
    /**
     * Serves versions.json, cache.zip, files.zip and client.zip. After a complete lite install,
     * the tests expect client version 5 and files version 1 to be stored locally.
     */
    private void serveGame() throws Exception {
        versions(5, 1, new String[] {BASE + "files.zip"}, new String[0]);
        server.put("cache.zip", TestArchives.zip("SUPREME/texdb/gta3.img", "lite cache"));
        server.put("files.zip", TestArchives.zip("SAMP/main.scm", "files 1"));
        server.put("client.zip", TestArchives.zip("client.apk", "client 5"));
    }

    @Test
    public void startLogsTheGpuAndLoadsTheServerLinksOnGrant() throws Exception {
        serveGame();
        start(true);

        assertTrue(read(new File(splash.getExternalFilesDir(null), "logs.txt")).contains("Video accelerator: adreno"));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(BASE + "versions.json", Launcher.versionsUrl);
        assertEquals(308, (int) Launcher.ServerConfig.launcherVersion);
        // The device key is the digits 68 followed by 13 more, 15 digits in all.
        assertTrue(Launcher.ServerConfig.deviceKey.matches("68\\d{13}"));
        awaitStatus("Выберите версию игры");
        assertTrue(visible(R.id.buttons));

        // the surface made again when the activity comes back asks nothing again
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        Device.surfaceCreated(splash, "Adreno (TM) 640");
        assertSame(asked, shadowOf(splash).getLastRequestedPermission());
    }

    @Test
    public void deniedPermissionShowsAButtonThatAsksAgain() {
        start(false);
        // The wait's result is not asserted; if the button never shows, the status check below
        // fails instead.
        Device.await(() -> visible(R.id.button_request_permission), 5000);

        assertTrue(status().startsWith("Не удалось получить разрешение"));
        ShadowActivity.PermissionsRequest first = shadowOf(splash).getLastRequestedPermission();
        splash.findViewById(R.id.button_request_permission).performClick();
        // A new request object shows the button asked again rather than the first request being
        // reused.
        assertNotSame(first, shadowOf(splash).getLastRequestedPermission());
    }

    @Test
    public void liteInstallExtractsCacheFilesAndClientThenOpensMain() throws Exception {
        serveGame();
        // A file under an old SUPREME folder checks that the install clears folders it does not
        // unpack.
        write(storage("SUPREME/old/stale.txt"), "old install");
        start(true);
        awaitStatus("Выберите версию игры");
        splash.findViewById(R.id.button_lite_game).performClick();

        ShadowActivity.IntentForResult install = awaitInstallRequest();
        // The APK is offered through a content URI of the app's provider authority, not a file
        // path.
        assertEquals("content://com.zennetec.launcher.provider/files/client.apk", install.intent.getData().toString());
        assertEquals("Распаковка клиента (версия 5): 100%", status());
        assertEquals("lite cache", read(storage("SUPREME/texdb/gta3.img")));
        assertEquals("files 1", read(storage("SUPREME/SAMP/main.scm")));
        assertFalse(storage("SUPREME/old").exists());

        // After RESULT_OK, the stored versions match what was served, the first-launch flag is
        // cleared, and the main screen opens.
        Device.answerInstall(splash, install, Activity.RESULT_OK);
        assertEquals(1, localVersions().getInt("files"));
        assertEquals(5, localVersions().getInt("client"));
        assertFalse(new Launcher.FirstLaunchPrefs(splash).isFirstLaunch());
        awaitStarted(MainActivity.class);
    }

    @Test
    public void fullInstallExtractsRarArchives() throws Exception {
        serveGame();
        // The two URL overrides point the full install at RAR archives, so this path goes through
        // the RAR extractor.
        server.url("URL_FULL_CACHE", BASE + "fullcache.rar");
        server.url("URL_FILES", BASE + "files.rar");
        server.put("fullcache.rar", TestArchives.rar("com.rockstargames.zennetec/patch.8.com.rockstargames.gtasa.obb", "full cache"));
        server.put("files.rar", TestArchives.rar("SAMP/main.scm", "files from rar"));
        start(true);
        awaitStatus("Выберите версию игры");
        splash.findViewById(R.id.button_full_game).performClick();

        awaitInstallRequest();
        // The cache archive's file lands under Android/obb, while the game files land under
        // SUPREME.
        assertEquals("full cache", read(storage("Android/obb/com.rockstargames.zennetec/patch.8.com.rockstargames.gtasa.obb")));
        assertEquals("files from rar", read(storage("SUPREME/SAMP/main.scm")));
    }

    @Test
    public void rarProgressCountsTheBytesWritten() throws Exception {
        splash = org.robolectric.Robolectric.buildActivity(SplashActivity.class).setup().get();
        File archive = new File(splash.getExternalFilesDir(null), "files.rar");
        // Two 10-byte entries, one of them in a subfolder, give 20 bytes to count.
        Files.write(archive.toPath(), TestArchives.rar("a.txt", "0123456789", "b/c.txt", "abcdefghij"));
        File target = storage("SUPREME");
        target.mkdirs();

        Launcher.ArchiveExtractTask task = new Launcher.ArchiveExtractTask(splash, 1, 2);
        // get() blocks until the task finishes and yields its success flag.
        assertTrue(task.execute(archive.getPath(), target.getPath() + "/").get());
        // One timer run after the work is done reads 20 of 20 bytes, so progress is 100 and the
        // status shows it. The zero wait then lets the posted text change land.
        new ProgressTimerTask(task).run();
        Device.await(() -> true, 0);

        assertEquals(20, task.totalBytes);
        assertEquals(100, task.progress);
        assertEquals("Распаковка файлов игры (версия 2): 100%", status());
        assertEquals("abcdefghij", read(storage("SUPREME/b/c.txt")));
    }

    @Test
    public void zipFileInAFolderWithoutItsFolderEntryIsExtracted() throws Exception {
        splash = org.robolectric.Robolectric.buildActivity(SplashActivity.class).setup().get();
        File archive = new File(splash.getExternalFilesDir(null), "files.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            // Only the file entry is written, with no SAMP/ folder entry, so the extractor must
            // create the parent itself.
            zip.putNextEntry(new ZipEntry("SAMP/main.scm"));
            zip.write("files 1".getBytes(StandardCharsets.UTF_8));
        }
        File target = storage("SUPREME");
        target.mkdirs();

        assertTrue(new Launcher.ArchiveExtractTask(splash, 1, 1).execute(archive.getPath(), target.getPath() + "/").get());
        assertEquals("files 1", read(storage("SUPREME/SAMP/main.scm")));
    }

    @Test
    public void refusedInstallShowsARetryButtonThatAsksAgain() throws Exception {
        splash = org.robolectric.Robolectric.buildActivity(SplashActivity.class).setup().get();
        write(new File(splash.getExternalFilesDir(null), "client.apk"), "client");

        // Delivers the installer's cancelled reply straight to onActivityResult.
        splash.onActivityResult(Launcher.CLIENT_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("Не удалось установить клиент", status());
        assertTrue(visible(R.id.button_bad));
        splash.findViewById(R.id.button_bad).performClick();
        assertTrue(Device.startedForResult(splash, android.content.Intent.ACTION_INSTALL_PACKAGE) != null);
    }

    @Test
    public void resumeAtStartContinuesFromTheSavedStep() throws Exception {
        serveGame();
        // Files version 1 is already installed and resume_type 2 is saved, so start goes straight
        // on to the client install without unpacking files again.
        installedBefore("{\"files\":1}");
        prefs("resume_type", 2);
        start(true);

        awaitInstallRequest();
        // The saved step is set to -1 once the resume has run.
        assertEquals(-1, splash.getSharedPreferences("zennetec-settings", Context.MODE_PRIVATE).getInt("resume_type", 0));
        assertFalse(storage("SUPREME/SAMP/main.scm").exists());
    }

    @Test
    public void resumeButtonRetriesAFailedDownload() throws Exception {
        serveGame();
        // With files.zip gone from the server, the download fails, and the storage-unavailable
        // status shows together with the resume button.
        Files.delete(server.folder.resolve("files.zip"));
        start(true);
        awaitStatus("Выберите версию игры");
        splash.findViewById(R.id.button_lite_game).performClick();
        awaitStatus("Объектное хранилище недоступно\nОбратитесь в тех. поддержку");
        assertTrue(visible(R.id.button_resume));

        server.put("files.zip", TestArchives.zip("SAMP/main.scm", "files 1"));
        splash.findViewById(R.id.button_resume).performClick();
        // hidden at once, so that a second tap starts no second install
        assertFalse(visible(R.id.button_resume));
        awaitInstallRequest();
        assertEquals("files 1", read(storage("SUPREME/SAMP/main.scm")));
    }

    @Test
    public void interruptedDownloadAppendsOnlyTheMissingBytes() throws Exception {
        // 100000 random bytes from a fixed seed, of which the first 40000 are already on disk.
        byte[] data = new byte[100000];
        new Random(7).nextBytes(data);
        server.put("files.zip", data);
        splash = org.robolectric.Robolectric.buildActivity(SplashActivity.class).setup().get();
        File partial = new File(splash.getExternalFilesDir(null), "files.zip");
        Files.write(partial.toPath(), java.util.Arrays.copyOf(data, 40000));

        // The file equals the full data only if the task asks for the remaining 60000 bytes and
        // appends them. Appending a full download instead would leave 140000 bytes.
        assertTrue(new Launcher.DownloadTask(splash, 1, 1).execute(BASE + "files.zip", partial.getPath()).get());
        assertArrayEquals(data, Files.readAllBytes(partial.toPath()));
    }
}

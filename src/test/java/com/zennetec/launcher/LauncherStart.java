/*
 * Drives the whole launcher once, from splash to main screen, printing each status and list entry
 * a user would see. The splash gets a GPU name and storage permission, and the test waits for the
 * version buttons and clicks Lite. It then waits for the install request and answers it. Finally
 * it builds MainActivity from the intent the splash started and waits until the news list, the
 * featured item and an answered server row are filled.
 */
package com.zennetec.launcher;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.launcher.core.tabs.news.NewsItem;
import app.launcher.core.tabs.servers.ServerEntry;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramSocket;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.FileServer;
import stubs.GameServer;

/**
 * The start: boots the launcher from SplashActivity against the stand-ins of stubs/ and the
 * sample data of stubs/data, plays the device's part and clicks "Lite", and prints what the
 * screens show on the way. Run by name (see README); the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {
    /**
     * Last status printed, so print writes only changes.
     */
    private String lastStatus = "";

    @Test
    public void start() throws Exception {
        HttpServer files = FileServer.start(Paths.get("stubs/data"), 0);
        // The game server listens on 7777 with 12 of 100 players and no password.
        DatagramSocket game = GameServer.start(7777, "Zennetec Sample RP", "Roleplay 1.0", 12, 100, false);
        // the code's URLs (config.example, launcher-api.example) reach the file stand-in through this proxy
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The port the file server actually bound is read back from it for the proxy setting.
        System.setProperty("http.proxyPort", Integer.toString(files.getAddress().getPort()));
        try {
            Device.installGame();
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            TextView status = splash.findViewById(R.id.text_progress_status);
            print(status);

            Device.surfaceCreated(splash, "Adreno (TM) 640");
            Device.answerPermission(splash, true);
            View buttons = splash.findViewById(R.id.buttons);
            // print always returns true, so it can lead an && in the wait condition and log each
            // change while waiting. The buttons get up to 20 s.
            assertTrue(Device.await(() -> print(status) && buttons.getVisibility() == View.VISIBLE, 20000));
            System.out.println("[splash] buttons: Lite, Full -> click Lite");
            splash.findViewById(R.id.button_lite_game).performClick();

            // A one-element array lets the lambda store the request it finds. Download and
            // unpacking get up to 60 s.
            ShadowActivity.IntentForResult[] install = new ShadowActivity.IntentForResult[1];
            assertTrue(Device.await(() -> print(status)
                    && (install[0] = Device.startedForResult(splash, Intent.ACTION_INSTALL_PACKAGE)) != null, 60000));
            System.out.println("[installer] " + install[0].intent.getData() + " -> RESULT_OK");
            Device.answerInstall(splash, install[0], Activity.RESULT_OK);

            // Robolectric records the started activity without running it, so the test builds
            // MainActivity from that intent itself.
            Intent next = shadowOf(splash).getNextStartedActivity();
            assertNotNull(next);
            System.out.println("[splash] starts " + next.getComponent().getShortClassName());
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

            ListView news = main.findViewById(R.id.listview_news);
            ListView servers = main.findViewById(R.id.listview_servers);
            TextView featured = main.findViewById(R.id.play_news_name);
            // The wait ends only once a query has answered, shown by a non-empty name in the first
            // server row.
            assertTrue(Device.await(() -> news.getCount() > 0 && featured.getText().length() > 0 && servers.getCount() > 0
                    && !((ServerEntry) servers.getItemAtPosition(0)).getName().isEmpty(), 20000));
            for (int i = 0; i < news.getCount(); i++) {
                NewsItem item = (NewsItem) news.getItemAtPosition(i);
                System.out.println("[news] " + item.getDate() + "  " + item.getName());
            }
            System.out.println("[play] featured: " + featured.getText());
            for (int i = 0; i < servers.getCount(); i++) {
                ServerEntry server = (ServerEntry) servers.getItemAtPosition(i);
                System.out.println("[play] " + server.getName() + "  " + server.getPlayers()
                        + (server.isOnline() ? "  online" : "  offline"));
            }
        } finally {
            // The HTTP server and the game socket are closed even when an assertion fails, which
            // frees port 7777 for later runs.
            files.stop(0);
            game.close();
        }
    }

    private boolean print(TextView status) {
        // Newlines are flattened, so a multi-line status prints on one line.
        String text = status.getText().toString().replace('\n', ' ');
        if (!text.equals(lastStatus)) {
            System.out.println("[splash] " + text);
            lastStatus = text;
        }
        return true;
    }
}

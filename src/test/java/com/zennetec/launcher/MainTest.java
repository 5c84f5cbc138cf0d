/*
 * Robolectric tests of MainActivity and its tabs against a local HTTP server rule and a UDP game
 * server. They cover the bottom navigation and pager, the nickname and update dialogs, news
 * loading and caching, and the featured news block. They also cover server rows filled by queries
 * and refreshed by pull and timer, the query packet bytes, the refresh timer's lifetime, and
 * starting the game from a row or from a drawn gesture. Each test writes a nickname first unless
 * it tests its absence, since without one the nickname dialog opens on top.
 */
package com.zennetec.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.launcher.core.Launcher;
import app.launcher.core.tabs.news.NewsItem;
import app.launcher.core.tabs.servers.ServerEntry;
import app.splash.samp.QueryType;
import app.splash.samp.SampQueryClient;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zennetec.launcher.ui.play.PlayFragment;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

/** Main screen, News and Play tabs, joining a server. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Two news entries, the second with the string "null" as its image, plus a visible featured
     * entry. Several tests check these titles and texts.
     */
    private static final String NEWS = "{\"news\":[{\"date\":\"14.12.2026\",\"title\":\"Открытие\",\"content\":\"Сервер открыт\","
            + "\"image_id\":\"news1\",\"image\":\"" + TestServer.BASE + "news1.png\"},{\"date\":\"10.12.2026\",\"title\":\"Работы\","
            + "\"content\":\"Обновление\",\"image_id\":\"news2\",\"image\":\"null\"}],\"actual_news\":{\"visibility\":true,"
            + "\"title\":\"Ивент\",\"description\":\"С 20 декабря\",\"content\":\"Подарки\",\"image_id\":\"actual1\","
            + "\"image\":\"" + TestServer.BASE + "news1.png\"}}";

    /**
     * Files put here are served under TestServer.BASE, and deleting one from server.folder makes
     * its request fail.
     */
    @Rule
    public final TestServer server = new TestServer();

    private MainActivity main;
    private DatagramSocket game;
    private int gamePort;

    @Before
    public void serve() throws Exception {
        // the links are loaded again by the first tab that needs them
        Launcher.newsUrl = null;
        Launcher.serversUrl = null;
        Launcher.serverLauncherVersion = -1;
        server.put("news.json", NEWS);
        server.put("news1.png", Files.readAllBytes(new File("stubs/data/news1.png").toPath()));
        game = GameServer.start(0, "Sample RP", "Roleplay", 12, 100, false);
        // The socket's real port is read back so that servers.json and restartGame use it.
        gamePort = game.getLocalPort();
        server.put("servers.json", "[\"127.0.0.1:" + gamePort + "\"]");
    }

    @After
    public void stopGame() {
        // Closing the socket frees the port for the next test.
        game.close();
    }

    private static void nickname(String name) throws Exception {
        // Writes a settings.ini whose [client] section holds the name; an empty name gives an
        // empty value.
        SplashTestBase.write(new File(Environment.getExternalStorageDirectory(), "SUPREME/SAMP/settings.ini"),
                "[client]\r\nname = " + name + "\r\n");
    }

    private MainActivity open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    private Dialog dialog() {
        // The most recent dialog shown, or null when none has been.
        return ShadowDialog.getLatestDialog();
    }

    private String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    private ServerEntry row() {
        ListView list = main.findViewById(R.id.listview_servers);
        // The first server row, or null while the list is still empty.
        return list.getCount() > 0 ? (ServerEntry) list.getItemAtPosition(0) : null;
    }

    /** The game stand-in again on its port, which a closed socket frees a moment later. */
    private void restartGame(int players, int limit, boolean passworded) throws Exception {
        game.close();
        // Up to 51 tries 20 ms apart, about one second, before the bind error is thrown.
        for (int attempt = 0; ; attempt++) {
            try {
                game = GameServer.start(gamePort, "Sample RP", "Roleplay", players, limit, passworded);
                return;
            } catch (java.net.BindException inUse) {
                if (attempt == 50) {
                    throw inUse;
                }
                Thread.sleep(20);
            }
        }
    }

    /** What a pull on the server list calls. */
    private SwipeRefreshLayout.OnRefreshListener pullToRefresh() throws ReflectiveOperationException {
        // Reads SwipeRefreshLayout's private mListener by reflection, so the test calls exactly
        // what a pull would, without a touch gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.refresh_servers));
    }

    private void showPlayTab() {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_play);
        // Waits up to 10 s until the first row carries the answered name.
        assertTrue(Device.await(() -> row() != null && row().getName().equals("Sample RP"), 10000));
    }

    @Test
    public void navigationAndSwipesMoveTogether() throws Exception {
        nickname("Ivan_Petrov");
        open();
        BottomNavigationView navigation = main.findViewById(R.id.nav_view);
        ViewPager pager = main.findViewById(R.id.nav_pager);

        navigation.setSelectedItemId(R.id.navigation_donate);
        // The donate item is the pager's third page, index 2. The other direction checks that a
        // move to page 3 checks menu item 3.
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(3);
        assertTrue(navigation.getMenu().getItem(3).isChecked());
        // With a nickname present, no dialog has opened.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void missingNicknameOpensTheDialogAndTakesOnlyFirstnameLastname() throws Exception {
        open();
        EditText input = dialog().findViewById(R.id.dialog_change_nickname_input);
        // Lower case with a space is refused: a toast shows and the dialog stays open.
        input.setText("ivan petrov");
        dialog().findViewById(R.id.dialog_change_nickname_accept).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Некорректно набран ник-нейм"));
        assertTrue(dialog().isShowing());

        input.setText("Ivan_Petrov");
        dialog().findViewById(R.id.dialog_change_nickname_accept).performClick();
        assertFalse(dialog().isShowing());
        // The accepted name lands in the name key of the [client] section of settings.ini.
        assertEquals("Ivan_Petrov", new Launcher.IniFile(Environment.getExternalStorageDirectory()
                + "/SUPREME/SAMP/settings.ini").getString("client", "name"));
    }

    @Test
    public void otherLauncherVersionOpensTheUpdateDialog() throws Exception {
        nickname("Ivan_Petrov");
        // Local version 308 and server version 309 differ, so the update dialog opens showing both
        // numbers.
        Launcher.ServerConfig.launcherVersion = 308;
        Launcher.serverLauncherVersion = 309;
        server.url("URL_LAUNCHER", "https://launcher.example/launcher.apk");
        open();
        // Waiting for launcherUrl shows the link has been read from the server before the dialog
        // is used.
        assertTrue(Device.await(() -> "https://launcher.example/launcher.apk".equals(Launcher.launcherUrl), 10000));
        assertTrue(dialogText(R.id.dialog_update_launcher_text).contains("308"));
        assertTrue(dialogText(R.id.dialog_update_launcher_text).contains("309"));

        dialog().findViewById(R.id.dialog_update_launcher_button_update).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://launcher.example/launcher.apk", browser.getDataString());

        // as loaded from a URL_LAUNCHER that is empty
        Launcher.launcherUrl = "";
        // With an empty link, the button shows a toast and closes the dialog instead of opening a
        // browser.
        dialog().findViewById(R.id.dialog_update_launcher_button_update).performClick();
        assertEquals("В данный момент недоступно", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void newsComeFromTheServerWithTheirImagesCachedOnce() throws Exception {
        nickname("Ivan_Petrov");
        server.url("URL_VK", "https://community.example/news");
        open();
        ListView news = main.findViewById(R.id.listview_news);
        // Two entries, the first with image id news1. Its image is stored as news1.jpg and the
        // list as news.json in the external cache.
        assertTrue(Device.await(() -> news.getCount() == 2 && "news1".equals(((NewsItem) news.getItemAtPosition(0)).getImageId()), 10000));
        assertEquals("Работы", ((NewsItem) news.getItemAtPosition(1)).getName());
        assertTrue(new File(main.getExternalCacheDir(), "news1.jpg").exists());
        assertTrue(new File(main.getExternalCacheDir(), "news.json").exists());

        // Clicking a row opens a dialog with that entry's date, title and content.
        news.performItemClick(news.getAdapter().getView(0, null, news), 0, 0);
        assertEquals("14.12.2026", dialogText(R.id.dialog_news_date));
        assertEquals("Открытие", dialogText(R.id.dialog_news_name));
        assertEquals("Сервер открыт", dialogText(R.id.dialog_news_text));

        // The vk_news button opens the URL given as URL_VK.
        main.findViewById(R.id.vk_news).performClick();
        assertEquals("https://community.example/news", shadowOf(main).getNextStartedActivity().getDataString());

        // the image now comes from the cache
        Files.delete(server.folder.resolve("news1.png"));
        open();
        ListView again = main.findViewById(R.id.listview_news);
        assertTrue(Device.await(() -> again.getCount() == 2 && "news1".equals(((NewsItem) again.getItemAtPosition(0)).getImageId()), 10000));
    }

    @Test
    public void newsEntryLackingAFieldIsLeftOutAndTheNextGetsItsImage() throws Exception {
        nickname("Ivan_Petrov");
        // The first entry lacks a title, so only the second is listed, and it still carries image
        // id news1.
        server.put("news.json", "{\"news\":[{\"date\":\"10.12.2026\",\"content\":\"Без заголовка\",\"image_id\":\"news2\","
                + "\"image\":\"null\"},{\"date\":\"14.12.2026\",\"title\":\"Открытие\",\"content\":\"Сервер открыт\","
                + "\"image_id\":\"news1\",\"image\":\"" + TestServer.BASE + "news1.png\"}]}");
        open();
        ListView news = main.findViewById(R.id.listview_news);
        assertTrue(Device.await(() -> news.getCount() == 1 && "news1".equals(((NewsItem) news.getItemAtPosition(0)).getImageId()), 10000));
        assertEquals("Открытие", ((NewsItem) news.getItemAtPosition(0)).getName());
    }

    @Test
    public void offlineNewsComeFromTheCache() throws Exception {
        nickname("Ivan_Petrov");
        // Only the cached news.json is available. After TestNetwork.offline(), the list still
        // fills with both entries from it.
        SplashTestBase.write(new File(org.robolectric.RuntimeEnvironment.getApplication().getExternalCacheDir(), "news.json"), NEWS);
        TestNetwork.offline();
        open();
        ListView news = main.findViewById(R.id.listview_news);
        assertTrue(Device.await(() -> news.getCount() == 2, 10000));
        assertEquals("Открытие", ((NewsItem) news.getItemAtPosition(0)).getName());
    }

    @Test
    public void featuredNewsShowsWithItsImageAndOpensItsDialog() throws Exception {
        nickname("Ivan_Petrov");
        open();
        TextView title = main.findViewById(R.id.play_news_name);
        View block = main.findViewById(R.id.layout_news);
        // actual_news has visibility true, so the featured block shows its title, its description
        // and an image background.
        assertTrue(Device.await(() -> block.getVisibility() == View.VISIBLE, 10000));
        assertEquals("Ивент", title.getText().toString());
        assertEquals("С 20 декабря", ((TextView) main.findViewById(R.id.play_news_desc)).getText().toString());
        assertNotNull(main.findViewById(R.id.image_news).getBackground());

        block.performClick();
        // A zero wait idles the main looper once, so the dialog opened by the click is shown.
        Device.await(() -> true, 0);
        assertEquals("Ивент", dialogText(R.id.dialog_news_name));
        assertEquals("Подарки", dialogText(R.id.dialog_news_text));
    }

    @Test
    public void serverRowsComeFromTheQueryAndRefreshWhileShown() throws Exception {
        nickname("Ivan_Petrov");
        open();
        showPlayTab();
        // Players are shown as players, a slash, then the limit: here 12 / 100 from the game
        // server.
        assertEquals("12 / 100", row().getPlayers());
        assertTrue(row().isOnline());
        // The fetched list is cached as servers.json.
        assertTrue(new File(main.getExternalCacheDir(), "servers.json").exists());

        // a passworded server shows offline
        restartGame(30, 100, true);
        pullToRefresh().onRefresh();
        assertTrue(Device.await(() -> row().getPlayers().equals("30 / 100"), 5000));
        // The server is passworded, so the row reads offline even though it answered with 30 /
        // 100.
        assertFalse(row().isOnline());

        // the timer refreshes the rows of the tab on screen every 7 s
        restartGame(40, 0, false);
        // No pull happens here, so only the timer can update the row, and 12 s leaves room for one
        // period plus the query. With a limit of 0 the row reads offline.
        assertTrue(Device.await(() -> row().getPlayers().equals("40 / 0"), 12000));
        assertFalse(row().isOnline());
    }

    @Test
    public void serverThatStopsAnsweringFallsBackAfterFiveMisses() throws Exception {
        nickname("Ivan_Petrov");
        open();
        showPlayTab();
        // Closing the socket leaves every further query unanswered.
        game.close();
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_servers);
        SwipeRefreshLayout.OnRefreshListener listener = pullToRefresh();

        listener.onRefresh();
        // After one miss the name stays, and failedCount records the miss.
        assertTrue(Device.await(() -> row().failedCount >= 1, 5000));
        assertEquals("Sample RP", row().getName());
        // Up to six more pulls, each waited out before the next so that each counts as its own
        // miss. The loop stops early once the name is cleared.
        for (int miss = 0; miss < 6 && !row().getName().isEmpty(); miss++) {
            listener.onRefresh();
            Device.await(() -> !refresh.isRefreshing(), 5000);
        }
        assertTrue(Device.await(() -> row().getName().isEmpty(), 5000));
        // Once the name is cleared, the row shows 0 / 0 players and the adapter shows the address
        // instead.
        assertEquals("0 / 0", row().getPlayers());
    }

    @Test
    public void serversThatCannotBeQueriedLeaveTheOthersListed() throws Exception {
        nickname("Ivan_Petrov");
        // the cache holds an address that does not resolve; the list fetched holds it, the game and one without a port
        SplashTestBase.write(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "servers.json"), "[\"[bad:7777\"]");
        server.put("servers.json", "[\"[bad:7777\",\"127.0.0.1:" + gamePort + "\",\"127.0.0.1\"]");
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception thrown on any thread is collected instead of ending the run, and the list
        // must stay empty.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            open();
            ListView list = main.findViewById(R.id.listview_servers);
            // Two rows are expected: the unresolvable address with an empty name first, then the
            // game. The entry without a port is not listed.
            assertTrue(Device.await(() -> list.getCount() == 2
                    && ((ServerEntry) list.getItemAtPosition(1)).getName().equals("Sample RP"), 10000));
            assertEquals("", ((ServerEntry) list.getItemAtPosition(0)).getName());

            SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_servers);
            // Refresh is forced on first, so seeing it cleared shows the pull finished despite the
            // bad address.
            refresh.setRefreshing(true);
            pullToRefresh().onRefresh();
            assertTrue(Device.await(() -> !refresh.isRefreshing(), 10000));
        } finally {
            // The handler is restored before the assertion, so a failure here does not leave the
            // collector in place for other tests.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals("[]", uncaught.toString());
    }

    @Test
    public void queryCarriesAddressAndPortBytesAbove127AsTheyAre() throws Exception {
        DatagramSocket peer = null;
        // Starts at 0x9c80 = 40064, whose low byte 0x80 is above 127. Each step of 0x100 keeps
        // that low byte.
        for (int port = 0x9c80; peer == null; port += 0x100) {
            try {
                peer = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            } catch (java.net.BindException inUse) {
                // the next port with a low byte of 0x80
            }
        }
        int port = peer.getLocalPort();
        SampQueryClient client = new SampQueryClient(RuntimeEnvironment.getApplication(), "127.0.0.1", port);
        // The request runs on its own thread while the test's socket receives it.
        Thread query = new Thread(() -> client.request(QueryType.Information));
        query.start();
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        peer.setSoTimeout(5000);
        peer.receive(packet);
        peer.close();
        query.join();
        // Expected bytes: SAMP, the four address bytes, the port low byte first, then 'i' for an
        // information query. For port 40064 the port bytes are 0x80 and 0x9c, and they must arrive
        // unchanged.
        assertArrayEquals(new byte[] {'S', 'A', 'M', 'P', 127, 0, 0, 1, (byte) port, (byte) (port >> 8), 'i'},
                Arrays.copyOf(packet.getData(), packet.getLength()));
    }

    private static Set<Thread> refreshTimers() {
        // Finds live threads by the refresh timer's name.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("update_servers_data_timer")).collect(Collectors.toSet());
    }

    @Test
    public void refreshTimerEndsWithTheScreen() throws Exception {
        nickname("Ivan_Petrov");
        Set<Thread> before = refreshTimers();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Set<Thread> timers = refreshTimers();
        // Only threads that are new since before setup count, so timers left by earlier tests are
        // ignored.
        timers.removeAll(before);
        assertEquals(1, timers.size());

        // Destroying the activity must end the timer thread within 5 s.
        controller.pause().stop().destroy();
        Thread timer = timers.iterator().next();
        timer.join(5000);
        assertFalse(timer.isAlive());
    }

    @Test
    public void joinWritesGameInfoAndStartsTheGame() throws Exception {
        nickname("Ivan_Petrov");
        Device.installGame();
        open();
        showPlayTab();
        ListView list = main.findViewById(R.id.listview_servers);
        // Clicking the first row opens the play dialog for that server.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Sample RP", dialogText(R.id.dialog_play_name));
        dialog().findViewById(R.id.dialog_play_button_join).performClick();

        byte[] info = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "SUPREME/SAMP/game.info").toPath());
        for (int i = 0; i < info.length; i++) {
            // game.info is stored with every byte XORed with 0xef; XOR again restores the text.
            info[i] ^= (byte) 0xef;
        }
        // The fields are joined by |: address, port, launcher version, modpack version, device key
        // and a final 1.
        assertEquals("127.0.0.1|" + gamePort + "|" + Launcher.ServerConfig.launcherVersion + "|" + Launcher.ServerConfig.modpackVersion
                + "|" + Launcher.ServerConfig.deviceKey + "|1", new String(info, "UTF-8"));
        assertEquals(Device.GAME, shadowOf(main).getNextStartedActivity().getComponent().getPackageName());

        // With an empty name, the join is refused with a toast.
        nickname("");
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        dialog().findViewById(R.id.dialog_play_button_join).performClick();
        assertEquals("Введите Ваш никнейм", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawnCircleOpensJoinByAddress() throws Exception {
        nickname("Ivan_Petrov");
        Device.installGame();
        open();
        PlayFragment play = null;
        // The Play tab's fragment is found among the fragments the activity manages.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PlayFragment) {
                play = (PlayFragment) fragment;
            }
        }
        // a circle counter-clockwise on screen, started at 12 o'clock, and a straight line
        ArrayList<GesturePoint> points = new ArrayList<>();
        ArrayList<GesturePoint> linePoints = new ArrayList<>();
        // 41 points, 10 ms apart. i = 0 and i = 40 both give (300, 220), which closes an 80-pixel
        // circle around (300, 300). The line runs from (100, 300) to (300, 300).
        for (int i = 0; i <= 40; i++) {
            double angle = 2 * Math.PI * i / 40;
            points.add(new GesturePoint((float) (300 - 80 * Math.sin(angle)), (float) (300 - 80 * Math.cos(angle)), i * 10));
            linePoints.add(new GesturePoint(100 + i * 5, 300, i * 10));
        }
        GestureOverlayView overlay = main.findViewById(R.id.gestures);
        Gesture line = new Gesture();
        line.addStroke(new GestureStroke(linePoints));
        // A straight line is not recognised, so no dialog opens.
        play.onGesturePerformed(overlay, line);
        assertEquals(null, dialog());
        Gesture circle = new Gesture();
        circle.addStroke(new GestureStroke(points));
        play.onGesturePerformed(overlay, circle);

        EditText address = dialog().findViewById(R.id.dialog_play_to_input);
        dialog().findViewById(R.id.dialog_play_to_button_accept).performClick();
        // An empty address is refused with a toast.
        assertEquals("Введите IP-адрес", ShadowToast.getTextOfLatestToast());

        address.setText("127.0.0.1:7777");
        dialog().findViewById(R.id.dialog_play_to_button_accept).performClick();
        // An accepted address is saved as last_ip in the settings preferences, and the game is
        // launched.
        assertEquals("127.0.0.1:7777", main.getSharedPreferences("zennetec-settings", Context.MODE_PRIVATE).getString("last_ip", ""));
        assertEquals(Device.GAME, shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }
}

package com.zennetec.launcher;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import stubs.FileServer;

/**
 * Test helper: the file stand-in on a fresh folder, set as the run's HTTP proxy so that the
 * code's config.example and launcher-api.example URLs reach it.
 */
final class TestServer extends ExternalResource {
    static final String BASE = "http://config.example/";
    final Map<String, String> urls = new LinkedHashMap<>();
    Path folder;
    HttpServer server;

    @Override
    protected void before() throws IOException {
        folder = Files.createTempDirectory("served");
        // Port 0 lets the system pick a free port, which is read back below.
        server = FileServer.start(folder, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // These system properties are not cleared in after(); the next test's before() overwrites
        // them.
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        String[][] defaults = {{"URL_CLIENT", "client.zip"}, {"URL_FILES", "files.zip"},
                {"URL_LITE_CACHE", "cache.zip"}, {"URL_FULL_CACHE", "fullcache.zip"}, {"URL_VERSIONS", "versions.json"},
                {"URL_GAME_SETTINGS", "gta_sa.set"}, {"URL_NEWS", "news.json"}, {"URL_SERVERS", "servers.json"},
                {"URL_NOTIFICATIONS", "notifications.json"}, {"URL_MODPACK", "modpack.zip"}, {"URL_BACKUP", "backup.zip"},
                {"URL_TEST_CLIENT", "testclient.zip"}, {"URL_CONFIG", "donate.json"}, {"URL_LAUNCHER", "launcher.apk"}};
        for (String[] url : defaults) {
            urls.put(url[0], BASE + url[1]);
        }
        // This is an https URL, and http.proxyHost applies only to http, so it never reaches the
        // local server.
        urls.put("URL_VK", "https://community.example/group");
        writeUrls();
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    void url(String key, String value) throws IOException {
        urls.put(key, value);
        writeUrls();
    }

    private void writeUrls() throws IOException {
        put("v1_urls.json", new JSONObject(urls).toString());
    }

    void put(String name, String text) throws IOException {
        put(name, text.getBytes(StandardCharsets.UTF_8));
    }

    void put(String name, byte[] data) throws IOException {
        // Overwrites an existing file; a name inside a missing subfolder fails, because no folders
        // are created.
        Files.write(folder.resolve(name), data);
    }
}

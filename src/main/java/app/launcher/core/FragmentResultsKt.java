package app.launcher.core;

import android.content.Context;

import androidx.fragment.app.Fragment;

import c.k.d.c_2;

import e.q.c.i;

import java.net.URL;

import org.json.JSONObject;

public final class FragmentResultsKt {

    public static final <T> T exhaustive(T t) {
        return t;
    }

    public static final Result<Context> requireContextResult(Fragment fragment) {
        Object result;
        i.b(fragment, "fragment");
        try {
            Context context = fragment.x0();
            i.a(context, "fragment.requireContext()");
            result = new Result.Success<>(context);
        } catch (Exception ex) {
            result = new Result.Failure(ex);
        }
        return (Result) result;
    }

    public static final Result<c_2> requireActivityResult(Fragment fragment) {
        Object result;
        i.b(fragment, "fragment");
        try {
            c_2 requireActivity = fragment.w0();
            i.a(requireActivity, "fragment.requireActivity()");
            result = new Result.Success<>(requireActivity);
        } catch (Exception ex) {
            result = new Result.Failure(ex);
        }
        return (Result) result;
    }

    public static final void loadServerUrls(Context context) {
        i.b(context, "context");
        if (Launcher.isNetworkAvailable(context)) {
            try {
                Launcher.writeLog(context, 'i', "Getting a file from the server with links to files");
                JSONObject serverJSONData = new JSONObject(new String(e.p.c_2.a(new URL("http://config.example/v1_urls.json")), e.u.c_2.a));
                Launcher.lastSessionPath = serverJSONData.getString("URL_CLIENT");
                Launcher.clientPath = serverJSONData.getString("URL_FILES");
                Launcher.installerPath = serverJSONData.getString("URL_LITE_CACHE");
                Launcher.serverHost = serverJSONData.getString("URL_FULL_CACHE");
                Launcher.serverAddress = serverJSONData.getString("URL_VERSIONS");
                Launcher.archivePath = serverJSONData.getString("URL_GAME_SETTINGS");
                Launcher.gameVersion = serverJSONData.getString("URL_NEWS");
                Launcher.lastDownloadUrl = serverJSONData.getString("URL_SERVERS");
                Launcher.communityUrl = serverJSONData.getString("URL_VK");
                Launcher.lastError = serverJSONData.getString("URL_NOTIFICATIONS");
                Launcher.currentTag = serverJSONData.getString("URL_MODPACK");
                Launcher.userNick = serverJSONData.getString("URL_BACKUP");
                Launcher.gameDirectory = serverJSONData.getString("URL_TEST_CLIENT");
                Launcher.mirrorUrl = serverJSONData.getString("URL_CONFIG");
                Launcher.statusText = serverJSONData.getString("URL_LAUNCHER");
            } catch (Exception ex) {
                Launcher.writeLog(context, 'e', ex.toString());
            }
        }
    }
}

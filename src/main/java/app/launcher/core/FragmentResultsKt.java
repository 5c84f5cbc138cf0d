/*
 * Helpers used by the launcher. Two of them turn a fragment's Context or Activity lookup into a
 * Result instead of an exception. loadServerUrls fills Launcher's static URL fields from a JSON
 * document fetched over the network. exhaustive hands back its argument unchanged.
 */
package app.launcher.core;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import java.net.URL;

import org.json.JSONObject;

public final class FragmentResultsKt {

    public static final <T> T exhaustive(T t) {
        return t;
    }

    /**
     * requireContext throws when the fragment is not attached. The exception is caught here and
     * returned as a Failure, so callers branch on Success or Failure and never need a try block.
     */
    public static final Result<Context> requireContextResult(Fragment fragment) {
        Result<Context> result;
        Intrinsics.checkParameterIsNotNull(fragment, "fragment");
        try {
            Context context = fragment.requireContext();
            Intrinsics.checkExpressionValueIsNotNull(context, "fragment.requireContext()");
            result = new Result.Success<>(context);
        } catch (Exception ex) {
            result = new Result.Failure(ex);
        }
        return result;
    }

    /**
     * Works the same way as requireContextResult, but for the hosting FragmentActivity.
     */
    public static final Result<FragmentActivity> requireActivityResult(Fragment fragment) {
        Result<FragmentActivity> result;
        Intrinsics.checkParameterIsNotNull(fragment, "fragment");
        try {
            FragmentActivity requireActivity = fragment.requireActivity();
            Intrinsics.checkExpressionValueIsNotNull(requireActivity, "fragment.requireActivity()");
            result = new Result.Success<>(requireActivity);
        } catch (Exception ex) {
            result = new Result.Failure(ex);
        }
        return result;
    }

    /**
     * This is blocking network I/O, so it runs on the calling thread until the whole body has been
     * read. When Launcher.isNetworkAvailable returns false, nothing is fetched and every URL field
     * keeps its previous value.
     */
    public static final void loadServerUrls(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        if (Launcher.isNetworkAvailable(context)) {
            try {
                Launcher.writeLog(context, 'i', "Getting a file from the server with links to files");
                // The whole response is read into bytes and decoded as UTF-8 before it is parsed.
                // Any failure here jumps to the catch below and is only logged.
                JSONObject serverJSONData = new JSONObject(new String(TextStreamsKt.readBytes(new URL("http://config.example/v1_urls.json")), Charsets.UTF_8));
                // getString throws when a key is missing. Fields assigned before that key keep
                // their new values, and the ones after it keep their old values, because the
                // assignments run in this order.
                Launcher.clientUrl = serverJSONData.getString("URL_CLIENT");
                Launcher.filesUrl = serverJSONData.getString("URL_FILES");
                Launcher.liteCacheUrl = serverJSONData.getString("URL_LITE_CACHE");
                Launcher.fullCacheUrl = serverJSONData.getString("URL_FULL_CACHE");
                Launcher.versionsUrl = serverJSONData.getString("URL_VERSIONS");
                Launcher.gameSettingsUrl = serverJSONData.getString("URL_GAME_SETTINGS");
                Launcher.newsUrl = serverJSONData.getString("URL_NEWS");
                Launcher.serversUrl = serverJSONData.getString("URL_SERVERS");
                Launcher.communityUrl = serverJSONData.getString("URL_VK");
                Launcher.notificationsUrl = serverJSONData.getString("URL_NOTIFICATIONS");
                Launcher.modpackUrl = serverJSONData.getString("URL_MODPACK");
                Launcher.backupUrl = serverJSONData.getString("URL_BACKUP");
                Launcher.testClientUrl = serverJSONData.getString("URL_TEST_CLIENT");
                Launcher.configUrl = serverJSONData.getString("URL_CONFIG");
                Launcher.launcherUrl = serverJSONData.getString("URL_LAUNCHER");
            } catch (Exception ex) {
                Launcher.writeLog(context, 'e', ex.toString());
            }
        }
    }
}

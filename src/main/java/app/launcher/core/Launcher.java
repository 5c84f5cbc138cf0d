/*
 * Holds the launcher's shared state and helpers: static download URLs and server settings, an INI
 * reader and writer, a text log file, cached JSON files, and two background tasks that fetch an
 * archive and then unpack it. DownloadTask pulls a zip or rar over HTTP, resuming onto a partly
 * written file, and shows the percent on a progress bar. ArchiveExtractTask then unpacks that
 * archive while timer tasks turn its byte counters into a percent; afterwards it records the
 * installed version in vrs.json and, for client archives, opens the package installer. launchGame
 * reads the nickname from settings.ini, writes the ServerConfig values as a masked game.info file,
 * and only then starts the game, so ServerConfig must be filled in first.
 */
package app.launcher.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import app.launcher.core.tabs.servers.ServerEntry;
import app.logging.ArchiveReader;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import com.zennetec.launcher.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public final class Launcher {
    public static final Integer CLIENT_REQUEST_CODE = 0;
    public static final Integer TEST_CLIENT_REQUEST_CODE = 1;
    /**
     * Shares the value 0 with CLIENT_REQUEST_CODE, so the code number alone does not tell a
     * permission request apart from a client install request.
     */
    public static final Integer PERMISSION_REQUEST_CODE = CLIENT_REQUEST_CODE;

    /**
     * Every URL here starts as null and nothing in this file assigns it, so any reader must expect
     * null until the field has been set.
     */
    public static String clientUrl = null;
    public static String filesUrl = null;
    public static String liteCacheUrl = null;
    public static String fullCacheUrl = null;
    public static String versionsUrl = null;
    public static String gameSettingsUrl = null;
    public static String newsUrl = null;
    public static String serversUrl = null;
    public static String communityUrl = "https://community.example/group";
    public static String notificationsUrl = null;

    /**
     * These two start as empty strings instead of null, so string operations on them do not throw
     * before they are assigned.
     */
    public static String modpackUrl = "";

    public static String backupUrl = null;
    public static String testClientUrl = null;

    public static String configUrl = null;
    public static String launcherUrl = "";

    public static int serverLauncherVersion = -1;

    /**
     * Keeps one INI file in memory as sections keyed by their upper-cased name, so lookups ignore
     * case. The LinkedHashMap keeps the order in which sections were read or added, and save
     * writes them back in that order.
     */
    public static class IniFile {
        /**
         * A snapshot of the process environment taken at construction; IniProperty.getValue looks
         * up %NAME% references in it, so later changes to the environment are not seen.
         */
        public Properties environmentVars;
        public String filePath;
        public LinkedHashMap<String, IniSection> sections;

        /**
         * The file is parsed only when the path names an existing regular file; otherwise the
         * object starts with no sections, and a later save creates the file from whatever has been
         * set.
         */
        public IniFile(String fileName) {
            environmentVars = readEnvironment();
            sections = new LinkedHashMap<String, IniSection>(4);
            filePath = fileName;

            // Verify the file if exists
            if (isExistingFile(fileName) == true) {
                load();
            }
        }

        /**
         * Both section and property keys are stored upper-cased, so getString("client", "name")
         * finds a property written as "Name" under "[Client]". A missing section or property gives
         * "" and not null, so callers test with StringUtils.isBlank.
         */
        public String getString(String sectionName, String propName) {
            String strRet = "";
            IniProperty objProp = null;
            String strKey = sectionName.toUpperCase();
            IniSection objSec = sections.get(strKey);

            if (objSec != null) {
                objProp = objSec.getProperty(propName);

                if (objProp != null) {
                    strRet = objProp.getValue();
                }
            }

            return strRet;
        }

        /**
         * A missing section or property, or a value that is not a plain integer, gives
         * Integer.MAX_VALUE and not null. For example "12a" throws NumberFormatException inside,
         * which is caught, so callers must compare against that sentinel.
         */
        public Integer getInt(String sectionName, String propName) {
            Integer intRet = Integer.MAX_VALUE;
            IniProperty objProp = null;
            String strKey = sectionName.toUpperCase();
            IniSection objSec = sections.get(strKey);

            if (objSec != null) {
                objProp = objSec.getProperty(propName);

                if (objProp != null) {
                    try {
                        String strVal = objProp.getValue();

                        if (strVal != null) {
                            intRet = Integer.valueOf(strVal);
                        }
                    }
                    catch (NumberFormatException exceptionHandling) {
                        // keep the default value
                    }
                }
            }

            return intRet;
        }

        /**
         * Creates the section under its upper-cased key when it is missing, but keeps the given
         * spelling for output. Remarks only reach a property that is new; an existing property
         * keeps the comments it already had, and only its value changes.
         */
        public void setValue(String sectionName, String propName, String propValue, String remarks) {
            String strKey = sectionName.toUpperCase();
            IniSection objSec = sections.get(strKey);

            if (objSec == null) {
                objSec = new IniSection(sectionName);
                sections.put(strKey, objSec);
            }

            objSec.setProperty(propName, propValue, remarks);
        }

        /**
         * Same path as setValue; the int is stored as its decimal text, so getInt("s", "p") reads
         * back the same number.
         */
        public void setIntValue(String sectionName, String propName, int value, String remarks) {
            String strKey = sectionName.toUpperCase();
            IniSection objSec = sections.get(strKey);

            if (objSec == null) {
                objSec = new IniSection(sectionName);
                sections.put(strKey, objSec);
            }

            objSec.setProperty(propName, Integer.toString(value), remarks);
        }

        /**
         * With no sections nothing is written and any existing file is left untouched. Otherwise
         * the file is deleted and rewritten with every section followed by an extra CRLF, which
         * leaves a blank line between sections. IOExceptions are swallowed, so a caller cannot
         * tell whether the write succeeded.
         */
        public void save() {
            FileWriter objWriter = null;

            try {
                if (sections.isEmpty() == false) {
                    File objFile =new File(filePath);

                    if (objFile.exists() == true) {
                        objFile.delete();
                        noop();
                    }

                    objWriter = new FileWriter(objFile);

                    StringBuilder data = new StringBuilder();

                    for (Map.Entry<String, IniSection> section : sections.entrySet()) {
                        objWriter.write(section.getValue().toString());
                        objWriter.write("\r\n");

                        data.append(section.getValue().toString());
                        data.append("\r\n");
                    }
                }
            }
            catch (IOException exceptionHandling) {
                // ignore
            }
            finally {
                closeQuietly(objWriter);
            }
        }

        /**
         * Copies System.getenv into a Properties object for getValue to use; if one of the caught
         * exceptions is thrown, the method returns null instead of a partial copy.
         */
        public final Properties readEnvironment() {
            Properties envVars = null;

            try {
                Map<String, String> env = System.getenv();
                envVars = new Properties();
                for (String envName : env.keySet()) {
                    envVars.setProperty(envName, env.get(envName));
                }
            }
            catch (SecurityException exceptionHandling) { /* ignore */ }
            catch (ClassCastException exceptionHandling) { /* ignore */ }
            catch (NullPointerException exceptionHandling) { /* ignore */ }

            return envVars;
        }

        /**
         * A missing file clears all sections; read errors after the file is open are handled
         * inside parse.
         */
        public final void load() {
            FileReader objReader = null;
            BufferedReader objFileBuffer = null;

            try {
                objReader = new FileReader(filePath);
                objFileBuffer = new BufferedReader(objReader);

                parse(objFileBuffer);
            }
            catch(FileNotFoundException exceptionHandling) {
                sections.clear();
            }
            finally {
                closeQuietly(objFileBuffer);
                closeQuietly(objReader);
            }
        }

        /**
         * Blank lines are skipped. Lines starting with # build up remarks, joined by CRLF, that
         * attach to the next section or property. A "[name]" line starts a new section, and a
         * "key=value" line adds to the current section. Any IOException or NullPointerException
         * clears every section, so a partly read file leaves nothing behind instead of half the
         * data.
         */
        public final void parse(BufferedReader buff) {
            String curSecName = null;
            IniSection curSection = null;
            String remarks = null;

            try {
                String oneLine = "";

                // When readLine hits the end it returns null; isBlank(null) is true, so that null
                // is skipped, and the oneLine != null test then ends the loop.
                while (buff.ready() && (oneLine != null)) {
                    oneLine = buff.readLine();

                    if (StringUtils.isBlank(oneLine) == false) {
                        if (oneLine.startsWith("#")) {
                            if (StringUtils.isEmpty(remarks)) {
                                remarks = oneLine;
                            }
                            else {
                                remarks += "\r\n" + oneLine;
                            }
                        }
                        else if (oneLine.startsWith("[") && oneLine.endsWith("]")) {
                            // The previous section is only put into the map when the next header
                            // appears; the last one is stored after the loop, at the end of the
                            // method. A repeated header name replaces the earlier section object
                            // as a whole.
                            if (curSection != null) {
                                sections.put(curSecName.trim().toUpperCase(), curSection);
                            }

                            // The text between the brackets is trimmed for both name and key, so
                            // "[ client ]" gives the name "client" stored under the key "CLIENT".
                            curSecName = oneLine.substring(1, oneLine.length() - 1);
                            curSection = new IniSection(curSecName.trim(), remarks);
                            remarks = null;
                        }
                        else {
                            int eqPos;
                            // The line is split at the first '=' and needs a non-empty key, so
                            // "a=b=c" gives key "a" and value "b=c", while "=x" is ignored. Both
                            // parts are trimmed, so "name = Bob" reads as "name" and "Bob".
                            if ((eqPos = oneLine.indexOf("=")) > 0) {
                                // A key line that comes before any section header is dropped, and
                                // remarks are only cleared inside this branch, so comments above a
                                // dropped line carry over to the next item.
                                if (curSection != null) {
                                    curSection.setProperty(
                                            oneLine.substring(0, eqPos).trim(),
                                            oneLine.substring(eqPos + 1).trim(),
                                            remarks);
                                    remarks = null;
                                }
                            }
                        }
                    }
                }

                if (curSection != null) {
                    sections.put(curSecName.trim().toUpperCase(), curSection);
                }
            }
            catch (FileNotFoundException exceptionHandling) {
                sections.clear();
            }
            catch (IOException exceptionHandling) {
                sections.clear();
            }
            catch (NullPointerException exceptionHandling) {
                sections.clear();
            }
        }

        /**
         * Returns false for directories and for any exception, such as a null path, so the
         * constructor then treats the file as absent.
         */
        public final boolean isExistingFile(String pathAndName) {
            boolean blnRet = false;

            try {
                File objFile = new File(pathAndName);
                blnRet = (objFile.exists() && objFile.isFile());
            }
            catch (Exception exceptionHandling) {

            }

            return blnRet;
        }

        /**
         * Null-tolerant close used in finally blocks, where the reader may never have been opened;
         * close errors are dropped on purpose.
         */
        public final void closeQuietly(Reader input) {
            if (input == null) {
                return;
            }

            try {
                input.close();

            }
            catch (IOException ioe) {
                // ignore
            }
        }

        public final void closeQuietly(Writer output) {
            if (output == null) {
                return;
            }

            try {
                output.close();
            }
            catch (IOException ioe) {
                // ignore
            }
        }

        /**
         * A non-static inner class, so each section belongs to its IniFile. name keeps the
         * spelling used for output, while the map key elsewhere is upper-cased.
         */
        public class IniSection {
            public String name;

            /**
             * Keyed by upper-cased property name and ordered by first insertion, which is the
             * order toString writes them.
             */
            public LinkedHashMap<String, IniProperty> properties;
            public String comments;

            public IniSection(String name) {
                this.name = name;
                this.properties = new LinkedHashMap<String, IniProperty>(4);
            }

            public IniSection(String name, String remarks) {
                this.name = name;
                this.comments = remarks;
                this.properties = new LinkedHashMap<String, IniProperty>(4);
            }

            /**
             * If the key already exists, only the value is replaced; the spelling and remarks from
             * the first occurrence stay. So after setting "Name" and then "NAME", the file still
             * prints "Name".
             */
            public void setProperty(String propName, String propValue, String remarks) {
                String strKey = propName.toUpperCase();

                if (properties.containsKey(strKey) == true) {
                    IniProperty objProp = properties.get(strKey);

                    if (objProp != null) {
                        objProp.setValue(propValue);
                    }
                }
                else {
                    properties.put(strKey, new IniProperty(propName, propValue, remarks));
                }
            }

            /**
             * Returns null when the key is absent; the callers in IniFile check for that null
             * before reading a value.
             */
            public IniProperty getProperty(String propName) {
                IniProperty objRet = null;
                String strKey = propName.toUpperCase();

                if (properties.containsKey(strKey) == true) {
                    objRet = properties.get(strKey);
                }

                return objRet;
            }

            @Override
            public String toString() {
                StringBuffer objBuf = new StringBuffer(128);

                if (comments != null) {
                    if (comments.startsWith("#") == false) {
                        objBuf.append("#");
                    }

                    objBuf.append(comments);
                    objBuf.append("\r\n");
                }

                objBuf.append("[");
                objBuf.append(name);
                objBuf.append("]\r\n");

                for (Map.Entry<String, IniProperty> property : properties.entrySet()) {
                    objBuf.append(property.getValue().toString());
                    objBuf.append("\r\n");
                }

                return objBuf.toString();
            }
        }

        /**
         * Inner class of IniFile so that getValue can reach the owning file's environmentVars.
         */
        public class IniProperty {
            public String name;
            public String value;
            public String comments;

            public IniProperty(String name, String value, String remarks) {
                this.name = name;
                this.value = value;
                this.comments = remarks;
            }

            /**
             * Only the first %NAME% pair is expanded: with HOME set to /root, "%HOME%/x" becomes
             * "/root/x", while in "%A%%B%" only A is replaced. An unknown name or a single '%'
             * leaves the text as it is. The stored value itself is never changed.
             */
            public String getValue() {
                String strRet = value;

                int intStart = strRet.indexOf("%");

                if (intStart >= 0) {
                    int intEnd = strRet.indexOf("%", intStart + 1);

                    // a lone '%' has no variable name to substitute
                    if (intEnd > intStart) {
                        String strVar = strRet.substring(intStart + 1, intEnd);
                        String strVal = environmentVars.getProperty(strVar);

                        if (strVal != null) {
                            strRet = strRet.substring(0, intStart) + strVal + strRet.substring(intEnd + 1);
                        }
                    }
                }

                return strRet;
            }

            public void setValue(String value) {
                this.value = value;
            }

            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder(128);

                if (comments != null) {
                    if (comments.startsWith("#") == false) {
                        sb.append("#");
                    }

                    sb.append(comments);
                    sb.append("\r\n");
                }

                sb.append(name);
                sb.append(" = ");
                sb.append(value);

                return sb.toString();
            }
        }
    }

    /**
     * "Connecting" also counts as available, so a network that is still coming up passes this
     * check. A missing ConnectivityManager gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean available = false;
        ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            available = ((activeNetwork != null) && activeNetwork.isConnectedOrConnecting());
        }

        return available;
    }

    /**
     * Appends to logs.txt in the app's external files folder. The first entry has no leading
     * newline, and later entries start with "\n", which gives one entry per line and no trailing
     * newline. A level other than 'e', 'i' or 'w' writes no prefix. Failures go only to logcat, so
     * logging never throws to its caller.
     */
    public static void writeLog(Context context, char logLevel, String logString) {
        File objLogFile = new File(context.getExternalFilesDir(null) + "/logs.txt");

        try {
            Date dateNow = new Date();
            // Locale.ENGLISH keeps the timestamp's digits and format the same whatever the device
            // locale is.
            SimpleDateFormat formatForDateNow = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);

            if (!objLogFile.exists()) {
                if (objLogFile.createNewFile())
                {
                    Writer output = new BufferedWriter(new FileWriter(objLogFile, false));

                    switch (logLevel) {
                        case 'e':
                            output.write("ERROR: ");
                            break;

                        case 'i':
                            output.write("INFO: ");
                            break;

                        case 'w':
                            output.write("WARNING: ");
                            break;
                    }

                    // Each line reads like "ERROR: <day.month.year hours:minutes:seconds> -
                    // message".
                    output.write(formatForDateNow.format(dateNow) + " - " + logString);
                    output.flush();
                    output.close();
                }
            }
            else
            {
                Writer output = new BufferedWriter(new FileWriter(objLogFile, true));

                switch (logLevel) {
                    case 'e':
                        output.write("\nERROR: ");
                        break;

                    case 'i':
                        output.write("\nINFO: ");
                        break;

                    case 'w':
                        output.write("\nWARNING: ");
                        break;
                }

                output.write(formatForDateNow.format(dateNow) + " - " + logString);
                output.flush();
                output.close();
            }
        }
        catch (Exception exceptException) {
            Log.e("nordgate-LOG", exceptException.toString());
        }
    }

    /**
     * Works on a copy of the current text, so call it after text with links has been set; a later
     * setText brings underlined links back. Each URLSpan is replaced over the same start and end
     * with a NoUnderlineUrlSpan for the same URL.
     */
    public static void replaceUrlSpans(AppCompatTextView textView) {
        Spannable spannable = new SpannableString(textView.getText());

        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);

        for (URLSpan span : spans) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);

            // The old span is removed before the new one is made, and the span variable still
            // holds the old object when getURL is read, so the link target is kept.
            spannable.removeSpan(span);

            span = new NoUnderlineUrlSpan(span.getURL());

            spannable.setSpan(span, start, end, 0);
        }
        textView.setText(spannable);
    }

    /**
     * True when the package has no launch intent or no activity resolves that intent; false only
     * when at least one launchable activity matches.
     */
    public static boolean isGameMissing(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage("com.rockstargames.gtafl");
        boolean gameMissing = true;

        if (intent == null) {
            return gameMissing;
        }

        final List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        gameMissing = (apps.size() > 0 ? false : gameMissing);

        return gameMissing;
    }

    /**
     * Stores the first-launch flag in a private preferences file. isFirstLaunch stays true until
     * markLaunched has stored false.
     */
    public static class FirstLaunchPrefs {
        public SharedPreferences prefs;
        public SharedPreferences.Editor editor;

        public FirstLaunchPrefs(Context context) {
            prefs = context.getSharedPreferences("zennetec-settings", Context.MODE_PRIVATE);
            editor = prefs.edit();

            // Applying an editor with no pending changes writes nothing; the same editor object is
            // reused later by markLaunched.
            editor.apply();
        }

        public void markLaunched() {
            editor.putBoolean("isFirstTimeLaunch", false);
            // commit writes synchronously, so the flag is stored by the time markLaunched returns.
            editor.commit();
        }

        public boolean isFirstLaunch() {
            return prefs.getBoolean("isFirstTimeLaunch", true);
        }
    }

    /**
     * Keeps URLSpan's click handling and link colour and only turns the underline off.
     */
    public static class NoUnderlineUrlSpan extends URLSpan {
        public NoUnderlineUrlSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // This has to come after super.updateDrawState, which turns underlining on, or the
            // underline would come back.
            ds.setUnderlineText(false);
        }
    }

    // intentionally empty; called after file operations
    public static void noop() {

    }

    /**
     * Throws StringIndexOutOfBoundsException for strings shorter than four characters; "file.rar"
     * gives ".rar".
     */
    public static String lastFourChars(String sourceString) {
        return sourceString.substring(sourceString.length() - 4);
    }

    /**
     * Compares match against source starting at offset. If match does not fit, the result is
     * false: for a source of length 10, offset 8 and a 3-byte match, 3 > 2, so false. An empty
     * match always gives true.
     */
    public static boolean startsWithAt(byte[] source, int offset, byte[] match) {
        boolean res = true;
        if (match.length > (source.length - offset)) {
            return false;
        }
        for (int i = 0; i < match.length; ++i) {
            if (source[offset + i] != match[i]) {
                return false;
            }
        }
        return res;
    }

    /**
     * Process-wide static values read by launchGame. launchGame sets host and port, and
     * ArchiveExtractTask sets modpackVersion; a field that is still null is written into game.info
     * as the text "null".
     */
    public final static class ServerConfig {
        public static String host;
        public static Integer port;
        public static String gpuType;
        public static Integer launcherVersion;
        public static Integer modpackVersion;
        public static String deviceKey;
    }

    /**
     * The nickname comes from key "name" in section "client" of settings.ini under external
     * storage; if it is blank, only a toast is shown. The server address must be in "host:port"
     * form, because the part after the first ':' is parsed as the port.
     */
    public static void launchGame(Activity activity, ServerEntry server) {
        IniFile settingsFile = new IniFile(Environment.getExternalStorageDirectory() + "/SUPREME/SAMP/settings.ini");

        if (StringUtils.isBlank(settingsFile.getString("client","name"))) {
            Toast.makeText(activity, "Введите Ваш никнейм", Toast.LENGTH_LONG).show();
        }
        else {
            Intent gameProcess = activity.getPackageManager().getLaunchIntentForPackage("com.rockstargames.gtafl");

            // When the game package has no launch intent, the method returns silently without a
            // message.
            if (gameProcess != null) {
                String[] serverString = server.getAddress().split(":");
                ServerConfig.host = serverString[0];
                ServerConfig.port = Integer.parseInt(serverString[1]);

                // The payload is host|port|launcherVersion|modpackVersion|deviceKey|1, for example
                // "host|7777|5|3|key|1", turned into bytes with the platform's default charset.
                boolean done = writeGameInfo(
                        activity,
                        (ServerConfig.host + "|" + ServerConfig.port + "|" + ServerConfig.launcherVersion + "|" + ServerConfig.modpackVersion + "|" + ServerConfig.deviceKey + "|1").getBytes()
                );
                // The game is only started after game.info has been fully written, so it never
                // starts without the current server values.
                if (done) {
                    activity.startActivity(gameProcess);
                } else {
                    Toast.makeText(activity, "Произошла внутренняя ошибка лаунчера\n\nОбратитесь в тех. поддержку и прикрепите лог-файл", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Replaces game.info (append is false) with each payload byte XORed with 0xef; applying the
     * same XOR again gives the plain bytes back. The parent folder is not created here, so if it
     * is missing the write fails, the error is logged, and false is returned.
     */
    public static boolean writeGameInfo(Activity activity, byte[] bytes) {
        boolean done = false;
        File filePath = new File(Environment.getExternalStorageDirectory(), "SUPREME/SAMP/game.info");

        try {
            if (!filePath.exists()) {
                filePath.createNewFile();
                noop();
            }
            try (FileOutputStream outputStream = new FileOutputStream(filePath, false)) {
                for (byte b : bytes) {
                    // b is widened to an int before the XOR and write(int) keeps only the low 8
                    // bits, so 'A' (0x41) is written as 0xAE.
                    outputStream.write(b^0xef);
                }
                outputStream.flush();
            }
            done = true;
        }
        catch (Exception exceptException) {
            Launcher.writeLog(activity, 'e', exceptException.toString());
        }
        return done;
    }

    /**
     * Deletes depth-first, so each folder is already emptied when delete is called on it. Return
     * values are ignored, so a file that cannot be deleted leaves the rest in place without any
     * error.
     */
    public static void deleteRecursively(File dir) {
        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                deleteRecursively(file);
            }
        }
        dir.delete();
        noop();
    }

    /**
     * Saves and loads news.json and servers.json in a given folder. A load returns "" when the
     * file is missing or cannot be read. Line breaks are dropped on load because readLine strips
     * them, which still leaves JSON that can be parsed unless a string value spans lines.
     */
    public static class CacheFiles
    {
        /**
         * The old file is deleted before writing, so a failed write leaves no news.json at all
         * rather than the old one; write errors are swallowed.
         */
        public static void saveNewsJson(File parent, String data)
        {
            FileWriter f = null;
            try {
                File save = new File(parent, "news.json");
                if (save.exists())
                {
                    save.delete();
                    noop();
                }
                f = new FileWriter(save);
                f.write(data);
            }
            catch (IOException e) {
                // ignore
            }
            finally {
                closeQuietly(f);
            }
        }

        public static String loadNewsJson(File parent)
        {
            FileReader f = null;
            BufferedReader i = null;
            StringBuilder str = new StringBuilder();
            try
            {
                f = new FileReader(new File(parent, "news.json"));
                i = new BufferedReader(f);
                String o = null;
                // Lines are joined with no separator, so "{\n\"a\":1\n}" is read back as
                // "{\"a\":1}".
                while ((o = i.readLine()) != null)
                    str.append(o);
            }
            catch (Exception e) {
                // ignore
            }
            finally
            {
                closeQuietly(i);
                closeQuietly(f);
            }
            return str.toString();
        }

        /**
         * Same delete-then-write order as saveNewsJson, for servers.json.
         */
        public static void saveServersJson(File parent, String data)
        {
            FileWriter f = null;
            try {
                File save = new File(parent, "servers.json");
                if (save.exists())
                {
                    save.delete();
                    noop();
                }
                f = new FileWriter(save);
                f.write(data);
            }
            catch (IOException e) {
                // ignore
            }
            finally {
                closeQuietly(f);
            }
        }

        public static String loadServersJson(File parent)
        {
            FileReader f = null;
            BufferedReader i = null;
            StringBuilder str = new StringBuilder();
            try
            {
                f = new FileReader(new File(parent, "servers.json"));
                i = new BufferedReader(f);
                String o = null;
                while ((o = i.readLine()) != null)
                    str.append(o);
            }
            catch (Exception e) {
                // ignore
            }
            finally
            {
                closeQuietly(i);
                closeQuietly(f);
            }
            return str.toString();
        }

        public static void closeQuietly(Writer output) {
            if (output == null) {
                return;
            }

            try {
                output.close();
            }
            catch (IOException ioe) {
                // ignore
            }
        }

        public static void closeQuietly(Reader input) {
            if (input == null) {
                return;
            }

            try {
                input.close();

            }
            catch (IOException ioe) {
                // ignore
            }
        }
    }

    /**
     * isEmpty treats only null and "" as empty, while isBlank also treats whitespace-only text as
     * blank: for "  \t", isEmpty is false and isBlank is true.
     */
    public static class StringUtils
    {
        public static boolean isEmpty(String str) {
            return ((str == null) || (str.length() == 0));
        }

        public static boolean isBlank(String str) {
            int strLen;
            if ((str == null) || ((strLen = str.length()) == 0)) {
                return true;
            }
            for (int i = 0; i < strLen; ++i) {
                if (Character.isWhitespace(str.charAt(i)) == false) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * strings[0] is the URL and strings[1] the local file path. downloadType (0 to 5) picks which
     * status string is shown. The views are held through WeakReferences so the task does not keep
     * the activity alive. The Boolean result is true when the copy loop finished or the local file
     * was already complete.
     */
    public static class DownloadTask extends AsyncTask<String, Integer, Boolean> {
        public int version;
        public int downloadType;
        /**
         * Written on the background thread just before each publishProgress and read on the UI
         * thread by refreshDownloadUi; the values passed to publishProgress are not used.
         */
        public int progress;
        public WeakReference<AppCompatActivity> activityRef;
        public WeakReference<ProgressBar> progressBarRef;
        public WeakReference<AppCompatTextView> statusTextRef;
        public WeakReference<AppCompatButton> retryButtonRef;
        /**
         * When set, a non-200 reply or a wrong content type produces no retry message; exceptions
         * still show their own message.
         */
        public boolean retryEnabled;

        public DownloadTask(AppCompatActivity activity, int downloadType, int version) {
            progress = 0;
            retryEnabled = false;

            activityRef = new WeakReference<>(activity);
            progressBarRef = new WeakReference<>(activity.findViewById(R.id.progressbar_load));
            statusTextRef = new WeakReference<>(activity.findViewById(R.id.text_progress_status));
            retryButtonRef = new WeakReference<>(activity.findViewById(R.id.button_resume));

            this.downloadType = downloadType;
            this.version = version;
        }

        /**
         * Returns this, so it can be chained between the constructor and execute.
         */
        public DownloadTask enableRetry() {
            retryEnabled = true;

            return this;
        }

        @Override
        public Boolean doInBackground(String... strings) {
            Boolean downloadStatus = false;
            FileOutputStream out = null;
            byte[] data = null;

            // Without a network no request is made; the offline message is shown and false is
            // returned.
            if (Launcher.isNetworkAvailable(activityRef.get())) {
                InputStream in = null;
                String url = strings[0];
                String fileLocation = strings[1];

                // doInBackground runs off the UI thread, so every view change goes through
                // runOnUiThread.
                activityRef.get().runOnUiThread(
                        () -> {
                            progressBarRef.get().setProgress(0);
                            progressBarRef.get().setIndeterminate(false);
                            statusTextRef.get().setText("Идёт подготовка к загрузке...");
                            retryButtonRef.get().setVisibility(View.GONE);
                        }
                );

        try {
            URL u = new URL(url);

            long fileExistsLength = 0;
            long fileLength = 0;

            HttpURLConnection httpConnection = (HttpURLConnection) u.openConnection();
            // A HEAD request first reads the status code, type and length without downloading the
            // body.
            httpConnection.setRequestMethod("HEAD");
            int responseCode = httpConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String type = httpConnection.getContentType();

                // Only zip or rar content types are downloaded; anything else is treated as a
                // server error.
                if (type.equals("application/zip") || type.equals("application/rar")) {
                    // The Content-Length is taken as the full archive size and is used both for
                    // the resume range and as the percent denominator.
                    fileLength = httpConnection.getContentLength();
                    File file = new File(fileLocation);

                    // An existing file shorter than the full size is resumed with a ranged
                    // request. If it is already as long or longer, no stream is opened, the copy
                    // loop is skipped and the download is still reported as a success.
                    if (file.exists()) {
                        fileExistsLength = file.length();

                        if (fileExistsLength < fileLength) {
                            HttpURLConnection httpFileConnection = (HttpURLConnection) u.openConnection();
                            // With 400 bytes on disk and a full size of 1000, the header is
                            // "bytes=400-1000" and progress starts at 400 * 100 / 1000 = 40.
                            String byteRange = "bytes=" + fileExistsLength + "-" + fileLength;
                            httpFileConnection.setRequestProperty("Range", byteRange);

                            try {
                                in = new BufferedInputStream(httpFileConnection.getInputStream());
                            }
                            catch (IOException exceptionHandling) {
                                activityRef.get().runOnUiThread(
                                        () -> {
                                            statusTextRef.get().setText("Не удалось создать\nвходной поток");
                                            retryButtonRef.get().setText("Повторить загрузку");
                                            retryButtonRef.get().setVisibility(View.VISIBLE);
                                        }
                                );
                                Launcher.writeLog(activityRef.get(), 'e', exceptionHandling.toString());
                                return downloadStatus;
                            }
                            // Append mode makes the ranged bytes follow the ones already on disk.
                            out = new FileOutputStream(file, true);
                            publishProgress(progress = (int)(fileExistsLength * 100 / fileLength));
                        }
                    }
                    else {
                        // A fresh download creates the file and uses a plain GET through
                        // openStream.
                        out = new FileOutputStream(fileLocation);
                        in = new BufferedInputStream(u.openStream());
                    }

                    // Resets the bar to 100 steps and shows the 0% text for this download type
                    // before any bytes arrive.
                    activityRef.get().runOnUiThread(
                            () -> {
                                progressBarRef.get().setMax(100);
                                if (downloadType == 0)
                                {
                                    statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.download_cache, 0));
                                }
                                if (downloadType == 1)
                                {
                                    statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.download_files, version, 0));
                                }
                                else if (downloadType == 2)
                                {
                                    statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.download_client, version, 0));
                                }
                                else if (downloadType == 3)
                                {
                                    statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.download_test_client, version, 0));
                                }
                                else if (downloadType == 4)
                                {
                                    statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.download_modpack, version, 0));
                                }
                                else if (downloadType == 5)
                                {
                                    statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.download_backup, 0));
                                }
                            }
                    );

                    data = new byte[8192];

                    // total starts at the bytes already on disk, so the percent covers the whole
                    // file: 400 existing bytes plus 100 read, of 1000, gives 50.
                    long total = fileExistsLength;
                    int count;
                    if (in != null) {
                        while ((count = in.read(data, 0, 8192)) != -1) {
                            total += count;

                            // Progress is published for every read of up to 8192 bytes, before
                            // that chunk is written.
                            publishProgress(progress = (int)(total * 100 / fileLength));

                            out.write(data, 0, count);
                        }
                    }
                    // Also reached when in is null because the file was already complete.
                    downloadStatus = true;
                }
                else {
                    if (!retryEnabled) {
                        activityRef.get().runOnUiThread(
                                () -> {
                                    statusTextRef.get().setText("Внутренняя ошибка сервера\nОбратитесь в тех. поддержку");
                                    retryButtonRef.get().setText("Повторить загрузку");
                                    retryButtonRef.get().setVisibility(View.VISIBLE);
                                }
                        );
                    }
                }
            }
            else {
                if (!retryEnabled) {
                    activityRef.get().runOnUiThread(
                            () -> {
                                statusTextRef.get().setText("Объектное хранилище недоступно\nОбратитесь в тех. поддержку");
                                retryButtonRef.get().setText("Повторить загрузку");
                                retryButtonRef.get().setVisibility(View.VISIBLE);
                            }
                    );
                }
            }
        }
        catch (FileNotFoundException exceptFileNotFound) {
            // FileNotFoundException, MalformedURLException and ProtocolException are all
            // subclasses of IOException, so these catches must stay above the general IOException
            // catch or they would never be reached.
            activityRef.get().runOnUiThread(
                    () -> {
                        statusTextRef.get().setText("Временный файл не может\nбыть создан");
                        retryButtonRef.get().setText("Повторить загрузку");
                        retryButtonRef.get().setVisibility(View.VISIBLE);
                    }
            );
            Launcher.writeLog(activityRef.get(), 'e', exceptFileNotFound.toString());
        }
        catch (MalformedURLException exceptMalformedURL) {
            activityRef.get().runOnUiThread(
                    () -> {
                        statusTextRef.get().setText("Найден неизвестный протокол");
                        retryButtonRef.get().setText("Повторить загрузку");
                        retryButtonRef.get().setVisibility(View.VISIBLE);
                    }
            );
            Launcher.writeLog(activityRef.get(), 'e', exceptMalformedURL.toString());
        }
        catch (ProtocolException exceptProtocolNotFound) {
            activityRef.get().runOnUiThread(
                    () -> {
                        statusTextRef.get().setText("Запрошенный метод\nнедопустим для HTTP");
                        retryButtonRef.get().setText("Повторить загрузку");
                        retryButtonRef.get().setVisibility(View.VISIBLE);
                    }
            );
            Launcher.writeLog(activityRef.get(), 'e', exceptProtocolNotFound.toString());
        }
        catch (IOException exceptionHandling) {
            activityRef.get().runOnUiThread(
                    () -> {
                        statusTextRef.get().setText("Возникла ошибка ввода-вывода\n\nПроверьте наличие\nсвободного пространства");
                        retryButtonRef.get().setText("Повторить загрузку");
                        retryButtonRef.get().setVisibility(View.VISIBLE);
                    }
            );
            Launcher.writeLog(activityRef.get(), 'e', exceptionHandling.toString());
        }
        finally {
            // Both streams are closed on every path. InterruptedIOException is an IOException, so
            // its catch has to come first. A failed close turns a finished download into a
            // failure.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (InterruptedIOException exceptionHandling) {
                Launcher.writeLog(activityRef.get(), 'e', exceptionHandling.toString());
                downloadStatus = false;
            }
            catch (IOException exceptionHandling) {
                activityRef.get().runOnUiThread(
                        () -> {
                            statusTextRef.get().setText("Возникла ошибка ввода-вывода");
                            retryButtonRef.get().setText("Повторить загрузку");
                            retryButtonRef.get().setVisibility(View.VISIBLE);
                        }
                );
                Launcher.writeLog(activityRef.get(), 'e', exceptionHandling.toString());
                downloadStatus = false;
            }
        }
    }
    else {
        // Reached when isNetworkAvailable was false at the start.
        activityRef.get().runOnUiThread(
                () -> {
                    statusTextRef.get().setText("Нет соединения с сервером..");
                    retryButtonRef.get().setText("Повторить загрузку");
                    retryButtonRef.get().setVisibility(View.VISIBLE);
                }
        );
    }
            
            return downloadStatus;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            this.refreshDownloadUi();
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
        }

        /**
         * Must run on the UI thread; onProgressUpdate is the only caller here. The text for type 0
         * shows only the percent, while types 1 to 4 also show version.
         */
        public void refreshDownloadUi() {
            this.progressBarRef.get().setProgress(this.progress);

            if (downloadType == 0)
            {
                statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.download_cache, this.progress));
            }
            if (downloadType == 1)
            {
                statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.download_files, version, this.progress));
            }
            else if (downloadType == 2)
            {
                statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.download_client, version, this.progress));
            }
            else if (downloadType == 3)
            {
                statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.download_test_client, version, this.progress));
            }
            else if (downloadType == 4)
            {
                statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.download_modpack, version, this.progress));
            }
            else if (downloadType == 5)
            {
                statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.download_backup, this.progress));
            }
        }
    }

    /**
     * strings[0] is the archive path and strings[1] the target folder. The total uncompressed size
     * is summed first; then a Timer ticking every 1000 ms runs a progress task that is given this
     * task and can use the static accessors at the end. onPostExecute stops the timer, records the
     * version in vrs.json, and may start the installer.
     */
    public static class ArchiveExtractTask extends AsyncTask<String, Integer, Boolean> {
        public int extractType;
        public int targetVersion;
        public String archivePath;
        public int progress;
        /**
         * For a zip this is the sum of ZipEntry.getSize, which gives -1 for entries whose size is
         * not known, so the total can come out too low.
         */
        public long totalBytes;
        /**
         * Only the zip copy loop adds to this counter; the rar path hands extraction to
         * ArchiveReader.extract.
         */
        public long writtenBytes;
        /**
         * This thread only creates and schedules the Timer, which then runs on its own thread.
         * progressTimer is therefore set on another thread, which is why stopProgressTimer joins
         * timerThread first.
         */
        public Thread timerThread;
        public Timer progressTimer;
        public WeakReference<AppCompatActivity> activityRef;
        public WeakReference<ProgressBar> progressBarRef;
        public WeakReference<AppCompatTextView> statusTextRef;
        public WeakReference<AppCompatButton> retryButtonRef;

        public ArchiveExtractTask(AppCompatActivity activity, int extractType, int targetVersion) {
            progress = 0;
            totalBytes = 0;
            writtenBytes = 0;
            timerThread = null;
            progressTimer = null;

            activityRef = new WeakReference<>(activity);
            progressBarRef = new WeakReference<>(activity.findViewById(R.id.progressbar_load));
            statusTextRef = new WeakReference<>(activity.findViewById(R.id.text_progress_status));
            // Uses button_bad_archive, not the resume button that DownloadTask uses.
            retryButtonRef = new WeakReference<>(activity.findViewById(R.id.button_bad_archive));

            this.extractType = extractType;
            this.targetVersion = targetVersion;
        }

        @Override
        public Boolean doInBackground(String... strings) {
            boolean isDecompress = false;

            try {
                activityRef.get().runOnUiThread(
                        () -> {
                            progressBarRef.get().setMax(100);
                            progressBarRef.get().setIndeterminate(false);
                            progressBarRef.get().setProgress(0);
                            statusTextRef.get().setText("Идёт подготовка к распаковке...");
                        }
                );

                archivePath = strings[0];
                String fileLocation = strings[1];

                // The choice is made by substring, so ".rar" anywhere in the path picks rar. A
                // path with neither extension starts no timer, extracts nothing and is still
                // reported as a success.
                if (archivePath.contains(".rar")) {
                    Archive archive = new Archive(new File(archivePath));
                    if (archive == null) {
                        return isDecompress;
                    }

                    // The unpacked sizes are summed and the archive is closed before ArchiveReader
                    // opens the file again.
                    for (FileHeader header : archive.getFileHeaders()) {
                        totalBytes += header.getFullUnpackSize();
                    }
                    archive.close();

                    timerThread = new Thread(() -> {
                        progressTimer = new Timer();
                        TimerTask updateFileInfo = new ProgressTimerTask(ArchiveExtractTask.this);
                        // A delay of 0 gives an immediate first tick; after that ticks come at a
                        // fixed rate of 1000 ms.
                        progressTimer.scheduleAtFixedRate(updateFileInfo, 0, 1000);
                    });
                    timerThread.start();
                }
                else if (archivePath.contains(".zip")) {
                    // An IllegalArgumentException while counting is ignored and extraction goes on
                    // with the total counted so far. Any other error is logged and returns false,
                    // with no timer started and no message on screen.
                    try {
                        ZipFile zipFile = new ZipFile(archivePath);
                        Enumeration<? extends ZipEntry> e = zipFile.entries();

                        while (e.hasMoreElements()) {
                            ZipEntry ze = e.nextElement();
                            totalBytes += ze.getSize();
                        }
                        zipFile.close();
                    }
                    catch (IllegalArgumentException exceptIAE) {

                    }
                    catch (Exception exceptionHandling) {
                        Launcher.writeLog(activityRef.get(), 'e', exceptionHandling.toString());
                        return isDecompress;
                    }

                    timerThread = new Thread(() -> {
                        progressTimer = new Timer();
                        TimerTask updateFileInfo = new ByteProgressTask(ArchiveExtractTask.this);
                        progressTimer.scheduleAtFixedRate(updateFileInfo, 0, 1000);
                    });
                    timerThread.start();
                }

                activityRef.get().runOnUiThread(
                        () -> {
                            if (extractType == 0) {
                                statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.decompress_cache, 0));
                            }
                            if (extractType == 1) {
                                statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.decompress_files, targetVersion, 0));
                            }
                            else if (extractType == 2) {
                                statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.decompress_client, targetVersion, 0));
                            }
                            else if (extractType == 3) {
                                statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.decompress_test_client, targetVersion, 0));
                            }
                            else if (extractType == 4) {
                                statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.decompress_modpack, targetVersion, 0));
                            }
                            else if (extractType == 5) {
                                statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.decompress_backup, 0));
                            }
                        }
                );

                if (archivePath.contains(".rar")) {
                    // The rar archive is unpacked in one call, so this code adds nothing to
                    // writtenBytes.
                    ArchiveReader.extract(archivePath, fileLocation);
                }
                else if (archivePath.contains(".zip")) {
                    InputStream is = new FileInputStream(archivePath);
                    ZipInputStream zis = new ZipInputStream(is);
                    ZipEntry ze;

                    while ((ze = zis.getNextEntry()) != null) {
                        // Target /a/b with entry "../c" resolves to /a/c, which does not start
                        // with "/a/b/". Adding the separator also stops a sibling such as /a/bc
                        // from matching.
                        File entryFile = new File(fileLocation, ze.getName());

                        // skip entries that would land outside the target folder
                        if (!entryFile.getCanonicalPath().startsWith(new File(fileLocation).getCanonicalPath() + File.separator)) {
                            continue;
                        }

                        if (ze.isDirectory()) {
                            new File(fileLocation, ze.getName()).mkdirs();
                            noop();
                        }
                        else {
                            // an archive may list a file without its folder
                            entryFile.getParentFile().mkdirs();
                            // This is the same file as entryFile, opened by a string path.
                            FileOutputStream fout = new FileOutputStream(fileLocation + "/" + ze.getName());
                            byte[] buffer = new byte[32768];
                            int count;

                            while ((count = zis.read(buffer)) != -1) {
                                fout.write(buffer, 0, count);
                                // This running count is what the progress timer tasks can read
                                // through getWrittenBytes.
                                writtenBytes += count;
                            }
                            zis.closeEntry();
                            fout.close();
                        }
                    }

                    zis.close();
                }

                isDecompress = true;
            }
            catch (IllegalArgumentException exceptIAE) {
                // An IllegalArgumentException anywhere counts as success, so onPostExecute goes on
                // to update vrs.json and delete the archive even though extraction stopped early.
                isDecompress = true;
            }
            catch (Exception exceptionHandling) {
                // no more progress may overwrite the message below
                stopProgressTimer();
                activityRef.get().runOnUiThread(
                        () -> {
                            statusTextRef.get().setText("Не удалось распаковать\nповреждённый архив");
                            // Deleting the damaged archive means the next DownloadTask finds no
                            // file and starts a fresh download instead of resuming onto the bad
                            // bytes.
                            this.retryButtonRef.get().setOnClickListener(v -> {
                                File archiveFile = new File(archivePath);

                                if (archiveFile.exists()) {
                                    archiveFile.delete();
                                    noop();
                                }

                                // Uses PERMISSION_REQUEST_CODE, which has the value 0, as its
                                // request code.
                                ActivityCompat.requestPermissions(activityRef.get(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Launcher.PERMISSION_REQUEST_CODE.intValue());
                                this.retryButtonRef.get().setVisibility(View.GONE);
                            });
                            retryButtonRef.get().setVisibility(View.VISIBLE);
                        }
                );
                Launcher.writeLog(activityRef.get(), 'e', exceptionHandling.toString());
            }

            return isDecompress;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // a tick posted before the timer stopped must not overwrite what came after the task
            if (getStatus() == Status.FINISHED) {
                return;
            }
            this.refreshProgressUi();
        }

        // The timer is made on timerThread: wait for it, so that it is there to be stopped
        public void stopProgressTimer() {
            if (timerThread != null) {
                try {
                    // The thread ends right after it schedules the timer, so join returns quickly,
                    // and afterwards progressTimer holds the Timer if one was made.
                    timerThread.join();
                }
                catch (InterruptedException exceptionHandling) {
                    // Sets the interrupt flag again so code further up can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
            }
            if (progressTimer != null) {
                // cancel stops future ticks, but a tick already posted can still reach
                // onProgressUpdate; the FINISHED check there drops it.
                progressTimer.cancel();
                progressTimer = null;
            }
            if (timerThread != null) {
                // Both fields are cleared, so calling this a second time (from the failure catch
                // and then from onPostExecute) does nothing.
                timerThread.interrupt();
                timerThread = null;
            }
        }

        @Override
        public void onPostExecute(Boolean isDecompress) {
            super.onPostExecute(isDecompress);

            stopProgressTimer();

            if (isDecompress) {
                if (extractType == 0) {
                    // getMax is 100, set at the start of doInBackground, so the finished text
                    // shows 100%.
                    statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.decompress_cache, this.progressBarRef.get().getMax()));
                }
                if (extractType == 1) {
                    statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.decompress_files, targetVersion, this.progressBarRef.get().getMax()));
                }
                else if (extractType == 2) {
                    statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.decompress_client, targetVersion, this.progressBarRef.get().getMax()));
                }
                else if (extractType == 3) {
                    statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.decompress_test_client, targetVersion, this.progressBarRef.get().getMax()));
                }
                else if (extractType == 4) {
                    statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.decompress_modpack, targetVersion, this.progressBarRef.get().getMax()));
                }
                else if (extractType == 5) {
                    statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.decompress_backup, this.progressBarRef.get().getMax()));
                }
                this.progressBarRef.get().setProgress(this.progressBarRef.get().getMax());

                if (extractType == 1) {
                    try {
                        // Read, change, then write back keeps the other keys:
                        // {"files":3,"modpack":2} with a target of 4 becomes
                        // {"files":4,"modpack":2}. If the file is missing, a new one holding only
                        // this key is written.
                        File parent = new File(activityRef.get().getExternalFilesDir(null) + "/vrs.json");

                        if (parent.exists()) {
                            URL vrsFileLocation = new File(activityRef.get().getExternalFilesDir(null) + "/vrs.json").toURI().toURL();

                            BufferedReader vrsFileReader = new BufferedReader(new InputStreamReader(vrsFileLocation.openStream()));
                            StringBuilder vrsJsonString = new StringBuilder();
                            String vrsFileInput;
                            while ((vrsFileInput = vrsFileReader.readLine()) != null)
                                vrsJsonString.append(vrsFileInput);
                            vrsFileReader.close();

                            JSONObject localJsonData = new JSONObject(vrsJsonString.toString().trim());
                            localJsonData.put("files", targetVersion);

                            Writer output = new BufferedWriter(new FileWriter(parent));
                            output.write(localJsonData.toString());
                            output.flush();
                            output.close();
                        }
                        else {
                            JSONObject localJsonData = new JSONObject();
                            localJsonData.put("files", targetVersion);

                            Writer output = new BufferedWriter(new FileWriter(parent));
                            output.write(localJsonData.toString());
                            output.flush();
                            output.close();
                        }
                    }
                    catch (Exception exceptionHandling) {
                        Launcher.writeLog(activityRef.get(), 'e', exceptionHandling.toString());
                    }
                }
                else if (extractType == 4) {
                    try {
                        File parent = new File(activityRef.get().getExternalFilesDir(null) + "/vrs.json");

                        if (parent.exists()) {
                            URL vrsFileLocation = new File(activityRef.get().getExternalFilesDir(null) + "/vrs.json").toURI().toURL();

                            BufferedReader vrsFileReader = new BufferedReader(new InputStreamReader(vrsFileLocation.openStream()));
                            StringBuilder vrsJsonString = new StringBuilder();
                            String vrsFileInput;
                            while ((vrsFileInput = vrsFileReader.readLine()) != null)
                                vrsJsonString.append(vrsFileInput);
                            vrsFileReader.close();

                            JSONObject localJsonData = new JSONObject(vrsJsonString.toString().trim());
                            localJsonData.put("modpack", targetVersion);

                            Writer output = new BufferedWriter(new FileWriter(parent));
                            output.write(localJsonData.toString());
                            output.flush();
                            output.close();
                        }
                        else {
                            JSONObject localJsonData = new JSONObject();
                            localJsonData.put("modpack", targetVersion);

                            Writer output = new BufferedWriter(new FileWriter(parent));
                            output.write(localJsonData.toString());
                            output.flush();
                            output.close();
                        }
                    }
                    catch (Exception exceptionHandling) {
                        Launcher.writeLog(activityRef.get(), 'e', exceptionHandling.toString());
                    }
                    // This sits outside the try, so the in-memory version changes even if writing
                    // vrs.json failed.
                    ServerConfig.modpackVersion = targetVersion;
                }
                else if (extractType == 5) {
                    try {
                        File parent = new File(activityRef.get().getExternalFilesDir(null) + "/vrs.json");

                        if (parent.exists()) {
                            URL vrsFileLocation = new File(activityRef.get().getExternalFilesDir(null) + "/vrs.json").toURI().toURL();

                            BufferedReader vrsFileReader = new BufferedReader(new InputStreamReader(vrsFileLocation.openStream()));
                            StringBuilder vrsJsonString = new StringBuilder();
                            String vrsFileInput;
                            while ((vrsFileInput = vrsFileReader.readLine()) != null)
                                vrsJsonString.append(vrsFileInput);
                            vrsFileReader.close();

                            JSONObject localJsonData = new JSONObject(vrsJsonString.toString().trim());
                            // Type 5 removes the modpack entry, and modpackVersion is set to 0
                            // below.
                            localJsonData.remove("modpack");

                            Writer output = new BufferedWriter(new FileWriter(parent));
                            output.write(localJsonData.toString());
                            output.flush();
                            output.close();
                        }
                        else {
                            JSONObject localJsonData = new JSONObject();
                            // Removing from a new empty object changes nothing, so this writes
                            // "{}".
                            localJsonData.remove("modpack");

                            Writer output = new BufferedWriter(new FileWriter(parent));
                            output.write(localJsonData.toString());
                            output.flush();
                            output.close();
                        }
                    }
                    catch (Exception exceptionHandling) {
                        Launcher.writeLog(activityRef.get(), 'e', exceptionHandling.toString());
                    }
                    ServerConfig.modpackVersion = 0;
                }

                File archiveFile = new File(archivePath);

                if (archiveFile.exists()) {
                    // The installer is given client.apk from the external files folder, not
                    // archivePath. startActivityForResult returns at once, so the archive is
                    // deleted while the installer is still open.
                    if (extractType == 2 || extractType == 3) {
                        File apkFile = new File(activityRef.get().getExternalFilesDir(null), "client.apk");
                        Uri apkUri;

                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            apkUri = FileProvider.getUriForFile(activityRef.get().getApplicationContext(),
                                    "com.zennetec.launcher.provider", apkFile);
                        }
                        else {
                            apkUri = Uri.fromFile(apkFile);
                        }

                        Intent inst = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                        inst.setData(apkUri);
                        inst.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                        inst.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                        inst.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        inst.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // The request code tells the activity's result handler whether the client
                        // or the test client was being installed.
                        if (extractType == 2) {
                            activityRef.get().startActivityForResult(inst, CLIENT_REQUEST_CODE);
                        }
                        else if (extractType == 3) {
                            activityRef.get().startActivityForResult(inst, TEST_CLIENT_REQUEST_CODE);
                        }
                    }
                    // The archive is deleted for every type once extraction succeeded, whether or
                    // not an installer was started.
                    archiveFile.delete();
                    noop();
                }
            }
            else {
                Launcher.writeLog(activityRef.get(), 'e', "Failed to decompress");
            }
        }

        /**
         * Must run on the UI thread. It reads the progress field, which the timer tasks update
         * through setProgressPercent.
         */
        public void refreshProgressUi() {
            this.progressBarRef.get().setProgress(this.progress);

            if (extractType == 0) {
                statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.decompress_cache, this.progress));
            }
            if (extractType == 1) {
                statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.decompress_files, targetVersion, this.progress));
            }
            else if (extractType == 2) {
                statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.decompress_client, targetVersion, this.progress));
            }
            else if (extractType == 3) {
                statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.decompress_test_client, targetVersion, this.progress));
            }
            else if (extractType == 4) {
                statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.decompress_modpack, targetVersion, this.progress));
            }
            else if (extractType == 5) {
                statusTextRef.get().setText(activityRef.get().getResources().getString(R.string.decompress_backup, this.progress));
            }
        }

        // Read and written by the progress timer tasks while the extraction runs
        public static long getTotalSize(ArchiveExtractTask task) {
            return task.totalBytes;
        }

        public static long getWrittenBytes(ArchiveExtractTask task) {
            return task.writtenBytes;
        }

        /**
         * The percent that refreshProgressUi draws, out of the bar's maximum of 100.
         */
        public static int getProgressPercent(ArchiveExtractTask task) {
            return task.progress;
        }

        public static void setProgressPercent(ArchiveExtractTask task, int progress) {
            task.progress = progress;
        }

        /**
         * publishProgress is protected and final in AsyncTask, so this static wrapper lets the
         * timer tasks start onProgressUpdate; the values are ignored there, because the UI reads
         * the progress field.
         */
        public static void publishExtractProgress(ArchiveExtractTask task, Integer[] values) {
            task.publishProgress(values);
        }
    }
}

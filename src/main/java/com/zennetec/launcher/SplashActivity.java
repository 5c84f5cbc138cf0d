/*
 * Runs the launcher's startup. A hidden GL surface detects the GPU and asks for storage write
 * access. The server's version manifest is then compared with the local vrs.json, and whatever is
 * stale is downloaded, unpacked or installed before MainActivity opens. onRequestPermissionsResult
 * wires the buttons and starts a worker thread that either resumes an interrupted install or walks
 * the update checks in a fixed order. runStage performs each download-and-extract chain and stores
 * its stage in the resume_type preference, so a killed process restarts at that stage.
 * fetchServerVersions and readLocalVersions must fill the static version fields before any
 * comparison, and client installs report back through onActivityResult.
 */
package com.zennetec.launcher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import app.launcher.core.FragmentResultsKt;
import app.launcher.core.Launcher;
import app.launcher.core.Launcher.ServerConfig;
import app.launcher.core.SplashViewUpdater;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URL;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static app.launcher.core.Launcher.backupUrl;
import static app.launcher.core.Launcher.clientUrl;
import static app.launcher.core.Launcher.filesUrl;
import static app.launcher.core.Launcher.isNetworkAvailable;
import static app.launcher.core.Launcher.liteCacheUrl;
import static app.launcher.core.Launcher.testClientUrl;
import static app.launcher.core.Launcher.writeLog;

public class SplashActivity extends AppCompatActivity {
    //Variables to store file versions on the server
    public static int serverFilesVersion = -1;
    /**
     * Filled by fetchServerVersions, and -1 until then. Files and modpack versions are the lengths
     * of their link arrays, so version n is the archive at index n-1. Because these fields are
     * static, they keep their values for later instances of the activity in the same process.
     */
    public static int serverClientVersion = -1;
    /**
     * Read from the manifest's "testclient" integer. It replaces serverClientVersion in the client
     * check whenever the "pre-upgrade" preference is true, and onActivityResult writes it into
     * vrs.json after a test-client install succeeds.
     */
    public static int serverTestClientVersion = -1;
    /**
     * Equals the number of entries in the manifest's "modpack" array. An incremental modpack
     * update from version v therefore downloads serverModpacks entry v, which is version v+1.
     */
    public static int serverModpackVersion = -1;

    //Variables to store file versions
    public static int localFilesVersion = -1;
    /**
     * Read from vrs.json by readLocalVersions, which sets -1 for any key the file lacks. If the
     * file cannot be read at all, the previous value stays, and that is -1 on a fresh process. A
     * -1 therefore differs from any non-negative server version and counts as outdated.
     */
    public static int localClientVersion = -1;
    /**
     * onActivityResult drops the "testclient" key when the normal client is installed, and drops
     * "client" when the test client is installed. After a normal install this therefore reads -1,
     * and turning test mode on forces a test-client download.
     */
    public static int localTestClientVersion = -1;
    /**
     * readLocalVersions mirrors this into ServerConfig.modpackVersion. runStage sets it to the
     * server value after a modpack install, and to -1 after a backup restore. This lets the later
     * checks on the same thread see the new state without reading vrs.json again.
     */
    public static int localModpackVersion = -1;

    //Variables for arrays of links (modpack for each version and files)
    public JSONArray serverFiles, serverModpacks;

    //Set once the surface has been created: it is created again when the activity comes back
    public boolean surfaceCreated;

    //Detects the video accelerator and requests the storage permission, once per activity
    public GLSurfaceView.Renderer rendererCallback = new GLSurfaceView.Renderer() {
        // Called on the GL thread, not the UI thread. The renderer string can only be queried
        // while a GL context is current, which is why GPU detection lives in this callback.
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Surfaces are created again when the activity returns. Without this guard each
            // re-creation would log again and request the permission again, which would re-run the
            // whole startup in onRequestPermissionsResult.
            if (surfaceCreated) {
                return;
            }
            surfaceCreated = true;
            //Definition of the video accelerator
            String gpuinfo = gl.glGetString(GL10.GL_RENDERER).toLowerCase();
            // Matching is by substring of the lowercased renderer name, in a fixed order. The
            // first family that matches wins, and any renderer that matches none falls back to
            // "universal".
            if (gpuinfo.contains("adreno")) {
                ServerConfig.gpuType = "adreno";
            } else if(gpuinfo.contains("mali")) {
                ServerConfig.gpuType = "mali";
            } else if(gpuinfo.contains("powervr")) {
                ServerConfig.gpuType = "powervr";
            } else {
                ServerConfig.gpuType = "universal";
            }

            // Version name, version code and build type are literal text and are not read from the
            // package. Only the SDK level, manufacturer, model and detected GPU come from the
            // device at run time.
            String logString = "Starting com.zennetec.launcher\nVersion name: 3.1.4" +
                    "\nVersion code: 308" +
                    "\nBuild type: debug" +
                    "\nVersion SDK: " + Build.VERSION.SDK_INT +
                    "\nManufacturer: " + Build.MANUFACTURER +
                    "\nModel: " + Build.MODEL +
                    "\nVideo accelerator: " + ServerConfig.gpuType;

            // The answer to the request below arrives in onRequestPermissionsResult. On first
            // start, everything after GPU detection continues only from that callback.
            writeLog(SplashActivity.this, 'i', logString);

            //Permission request
            ActivityCompat.requestPermissions(SplashActivity.this, new String[]{WRITE_EXTERNAL_STORAGE}, Launcher.PERMISSION_REQUEST_CODE);
        }

        // The surface exists only as a probe, so size changes and frame drawing need no handling.
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {

        }

        // Nothing is drawn; the view stays empty while the splash layout shows the loading state.
        @Override
        public void onDrawFrame(GL10 gl) {

        }
    };

    //Creating a splash screen, creating and working with elements
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allows network and disk access on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        //Splash screen with loading animation
        setContentView(R.layout.activity_splash);

        //Hidden surface used to detect the video accelerator
        ConstraintLayout constraintlayout = findViewById(R.id.splash_gpu_layout);
        // A GLSurfaceView only creates its surface and calls the renderer once it is attached to a
        // window. Without adding it to the layout, neither GPU detection nor the permission
        // request would ever happen.
        GLSurfaceView surface = new GLSurfaceView(this);
        surface.setRenderer(rendererCallback);
        constraintlayout.addView(surface);

    }

    //After submitting a request for permission to write to external storage continue to initialize
    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] grantResults) {
        //Checking the request code
        if (request == Launcher.PERMISSION_REQUEST_CODE) {
            // Views are looked up again on every permission result. setOnClickListener replaces
            // any earlier listener, so repeated requests do not stack duplicate handlers on the
            // buttons.
            AppCompatTextView progressText = findViewById(R.id.text_progress_status);
            ProgressBar progressbar = findViewById(R.id.progressbar_load);
            AppCompatTextView warningText = findViewById(R.id.warning_text);
            AppCompatTextView loadingText = findViewById(R.id.text_loading);
            // replaceUrlSpans prepares the warning text, and LinkMovementMethod lets its link
            // spans respond to taps. runOnUiThread runs the change at once when it is called from
            // the UI thread, as it is here.
            Launcher.replaceUrlSpans(warningText);
            runOnUiThread(() -> warningText.setMovementMethod(LinkMovementMethod.getInstance()));
            AppCompatButton getPermission = findViewById(R.id.button_request_permission);
            AppCompatButton resumeButton = findViewById(R.id.button_resume);
            // A tap does nothing while the network is unavailable. With network, resume stages 0
            // to 3 each start on a new thread, because runStage waits for every task. Any other
            // stored resume_type, including -1, asks for the permission again so that the startup
            // re-runs from this callback.
            resumeButton.setOnClickListener(v -> {
                //Checking network availability
                if (isNetworkAvailable(this)) {
                    // The same preference file holds resume_type, game_version, reinstall_type,
                    // modpack_is_installed and pre-upgrade, so every branch in this activity reads
                    // and writes one shared state.
                    SharedPreferences preferences = getSharedPreferences("zennetec-settings", MODE_PRIVATE);

                    //Hiding the resume button, so that a second tap starts no second install
                    Runnable doBeforeResume = () -> {
                        progressText.setText("Идёт подготовка к загрузке…");
                        progressbar.setVisibility(View.VISIBLE);
                        warningText.setVisibility(View.VISIBLE);
                        loadingText.setVisibility(View.VISIBLE);
                        resumeButton.setVisibility(View.GONE);
                    };

                    // runStage stores resume_type before each step and resets it to -1 only when
                    // the whole chain succeeds, so any other value names the interrupted stage.
                    // game_version defaults to 0, the lite cache, when it was never stored.
                    int resumeType = preferences.getInt("resume_type", -1);
                    int gameVersion = preferences.getInt("game_version", 0);
                    switch (resumeType) {
                        case 0:
                            runOnUiThread(doBeforeResume);
                            // Stage 0 continues into the files and client stages, so it needs the
                            // cache link for the chosen version plus both of those links. The
                            // links are reloaded only when one of them is missing.
                            if (gameVersion == 0) {
                                new Thread(() -> {
                                    //Saving server links to the launcher variable
                                    if (Launcher.liteCacheUrl == null || Launcher.filesUrl == null || Launcher.clientUrl == null) {
                                        FragmentResultsKt.loadServerUrls(SplashActivity.this);
                                    }
                                    runStage(0, 0);
                                }).start();
                            } else if (gameVersion == 1) {
                                new Thread(() -> {
                                    //Saving server links to the launcher variable
                                    if (Launcher.fullCacheUrl == null || Launcher.filesUrl == null || Launcher.clientUrl == null) {
                                        FragmentResultsKt.loadServerUrls(this);
                                    }
                                    runStage(0, 1);
                                }).start();
                            }
                            break;
                        // Stage 1 continues into the client stage, so both the files link and the
                        // client link must be present.
                        case 1:
                            runOnUiThread(doBeforeResume);
                            new Thread(() -> {
                                //Saving server links to the launcher variable
                                if (Launcher.filesUrl == null || Launcher.clientUrl == null) {
                                    FragmentResultsKt.loadServerUrls(this);
                                }
                                runStage(1, -1);
                            }).start();

                            break;
                        // Stage 2 downloads and unpacks only the client, so only clientUrl is
                        // checked.
                        case 2:
                            runOnUiThread(doBeforeResume);
                            new Thread(() -> {
                                //Saving server links to the launcher variable
                                if (Launcher.clientUrl == null) {
                                    FragmentResultsKt.loadServerUrls(this);
                                }
                                runStage(2, -1);
                            }).start();
                            break;
                        // Stage 3 is the test client alone; it depends only on testClientUrl.
                        case 3:
                            runOnUiThread(doBeforeResume);
                            new Thread(() -> {
                                //Saving server links to the launcher variable
                                if (Launcher.testClientUrl == null) {
                                    FragmentResultsKt.loadServerUrls(this);
                                }
                                runStage(3, -1);
                            }).start();
                            break;
                        // Resume stages 4 and 5 are not handled by this button and take the same
                        // path as -1, re-requesting the permission.
                        default:
                            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, Launcher.PERMISSION_REQUEST_CODE);
                            break;
                    }
                }
            });

            // This button is made visible only after a refusal. Its new request lands in this
            // callback again, which rebuilds all the listeners.
            getPermission.setOnClickListener(v -> {
                ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, Launcher.PERMISSION_REQUEST_CODE);
            });

            RelativeLayout buttons = findViewById(R.id.buttons);
            AppCompatButton installSmall = findViewById(R.id.button_lite_game);
            // Starts a lite install from scratch. Stage 0 with type 0 stores game_version 0, so an
            // interrupted run resumes with the same cache. The work runs off the UI thread because
            // each download and extraction is awaited in turn.
            installSmall.setOnClickListener(v -> {
                buttons.setVisibility(View.GONE);
                progressText.setText("Идёт подготовка к загрузке…");
                progressbar.setVisibility(View.VISIBLE);
                warningText.setVisibility(View.VISIBLE);
                loadingText.setVisibility(View.VISIBLE);
                new Thread(() -> {
                    runStage(0, 0);
                }).start();
            });
            // Same chain with type 1, which downloads the full-cache link and unpacks it under
            // Android/obb rather than the storage root.
            AppCompatButton installFull = findViewById(R.id.button_full_game);
            installFull.setOnClickListener(v -> {
                buttons.setVisibility(View.GONE);
                progressText.setText("Идёт подготовка к загрузке…");
                progressbar.setVisibility(View.VISIBLE);
                warningText.setVisibility(View.VISIBLE);
                loadingText.setVisibility(View.VISIBLE);
                new Thread(() -> {
                    runStage(0, 1);
                }).start();
            });

            //Getting the version code of the app
            try {
                // A lookup failure stores -1 so the field is always set on this path. The device
                // key below is "68" followed by the last digit of the length of each of thirteen
                // Build strings, fifteen characters in all; for example, a model name twelve
                // characters long contributes the digit 2.
                ServerConfig.launcherVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch(Exception e) {
                ServerConfig.launcherVersion = -1;
            }

            //Device identifier built from the lengths of the build properties
            ServerConfig.deviceKey = "68"+Build.BOARD.length()%10+Build.BRAND.length()%10+Build.CPU_ABI.length()%10+Build.DEVICE.length()%10+Build.DISPLAY.length()%10+Build.HOST.length()%10+Build.ID.length()%10+Build.MANUFACTURER.length()%10+Build.MODEL.length()%10+Build.PRODUCT.length()%10+Build.TAGS.length()%10+Build.TYPE.length()%10+Build.USER.length()%10;

            //Results from the user's choice to grant or deny this application access to device functions
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only the first result is checked because the request names a single permission.
                // An empty array, which the platform passes when the request is cancelled, is
                // treated as a refusal.
                Launcher.FirstLaunchPrefs prefManager = new Launcher.FirstLaunchPrefs(this);
                //Uploading server file links to variables
                FragmentResultsKt.loadServerUrls(this);

                // A first launch hands all the splash views to SplashViewUpdater on its own
                // thread. Later launches run the update checks in startUpdate below instead.
                if (prefManager.isFirstLaunch()) {
                    //First launch: the setup runs in the background
                    getPermission.setVisibility(View.GONE);
                    SplashViewUpdater runnable = new SplashViewUpdater(this, progressText, resumeButton, progressbar, warningText, loadingText, buttons);
                    Thread updateSplashViewThread = new Thread(runnable);
                    updateSplashViewThread.start();
                } else {
                    // All checks run on updateThread because every download is awaited. Without
                    // network the whole block is skipped and MainActivity opens directly. The
                    // order is: an interrupted stage, a requested reinstall, modpack state, a
                    // missing cache, then files, client and modpack versions. Each check either
                    // returns, keeping the splash visible, or falls through to the next.
                    Runnable startUpdate = () -> {
                        //Checking network availability
                        if (isNetworkAvailable(this)) {
                            //Fetching server file versions
                            try {
                                // If the manifest cannot be fetched or parsed, the launcher opens
                                // with whatever is already installed instead of blocking the
                                // player.
                                fetchServerVersions();
                            } catch(Exception e) {
                                Intent mainActivity = new Intent(this, MainActivity.class);
                                startActivity(mainActivity);
                                finish();
                                return;
                            }
                            //Fetching local file versions
                            try {
                                // A missing or malformed vrs.json is ignored here. The local
                                // versions then keep their previous values, which are -1 on a
                                // fresh process, so the comparisons below see them as differing
                                // from the server.
                                readLocalVersions();
                            } catch(Exception e) {

                            }

                            //Get shared preferences
                            SharedPreferences preferences = getSharedPreferences("zennetec-settings", MODE_PRIVATE);

                            //Resuming last installation
                            if (preferences.getInt("resume_type", -1) != -1) {
                                //Showing the loading indicators
                                Runnable doBeforeResume = () -> {
                                    // The bar is switched to indeterminate before the resumed
                                    // stage begins, while no task has run yet.
                                    progressText.setText("Идёт подготовка к загрузке…");
                                    progressbar.setVisibility(View.VISIBLE);
                                    progressbar.setIndeterminate(true);
                                    warningText.setVisibility(View.VISIBLE);
                                    loadingText.setVisibility(View.VISIBLE);
                                };

                                int resumeType = preferences.getInt("resume_type", -1);
                                int gameVersion = preferences.getInt("game_version", 0);
                                // Stages 0 to 3 return after runStage whatever it reports. A
                                // failure keeps the splash visible with resume_type still stored,
                                // so the next start resumes the same stage. Stages 4 and 5 return
                                // only on failure; on success the switch breaks and the remaining
                                // checks run.
                                switch (resumeType) {
                                    case 0:
                                        runOnUiThread(doBeforeResume);
                                        if (gameVersion == 0) {
                                            //Saving server links to the launcher variable
                                            if (Launcher.liteCacheUrl == null || Launcher.filesUrl == null || Launcher.clientUrl == null) {
                                                FragmentResultsKt.loadServerUrls(this);
                                            }
                                            runStage(0, 0);
                                        } else if (gameVersion == 1) {
                                            //Saving server links to the launcher variable
                                            if (Launcher.fullCacheUrl == null || Launcher.filesUrl == null || Launcher.clientUrl == null) {
                                                FragmentResultsKt.loadServerUrls(this);
                                            }
                                            runStage(0, 1);
                                        }
                                        return;
                                    case 1:
                                        runOnUiThread(doBeforeResume);
                                        //Saving server links to the launcher variable
                                        if (Launcher.filesUrl == null || Launcher.clientUrl == null) {
                                            FragmentResultsKt.loadServerUrls(this);
                                        }
                                        runStage(1, -1);
                                        return;
                                    case 2:
                                        runOnUiThread(doBeforeResume);
                                        //Saving server links to the launcher variable
                                        if (Launcher.clientUrl == null) {
                                            FragmentResultsKt.loadServerUrls(this);
                                        }
                                        runStage(2, -1);
                                        return;
                                    case 3:
                                        runOnUiThread(doBeforeResume);
                                        //Saving server links to the launcher variable
                                        if (Launcher.testClientUrl == null) {
                                            FragmentResultsKt.loadServerUrls(this);
                                        }
                                        runStage(3, -1);
                                        return;
                                    case 4:
                                        runOnUiThread(doBeforeResume);
                                        if (Launcher.modpackUrl == null) {
                                            FragmentResultsKt.loadServerUrls(this);
                                        }
                                        // The modpack stage sets localModpackVersion on success,
                                        // so the modpack comparison further down already sees the
                                        // installed version.
                                        if (!runStage(4, -1)) {
                                            return;
                                        }
                                        break;
                                    case 5:
                                        runOnUiThread(doBeforeResume);
                                        if (Launcher.backupUrl == null) {
                                            FragmentResultsKt.loadServerUrls(this);
                                        }
                                        // On success the backup stage has reset
                                        // localModpackVersion to -1, which the later
                                        // reconciliation and update checks rely on.
                                        if (!runStage(5, -1)) {
                                            return;
                                        }
                                        break;
                                }
                            } else if (preferences.getInt("reinstall_type", -1) != -1) {
                                //Request for re-install of files, client
                                SharedPreferences.Editor editor = getSharedPreferences("zennetec-settings", MODE_PRIVATE).edit();
                                // reinstall_type is cleared before the stage runs, so a failed
                                // reinstall is not repeated through this flag. runStage has stored
                                // resume_type by then, and an interruption resumes through that
                                // path instead.
                                int reinstallType = preferences.getInt("reinstall_type", -1);
                                switch (reinstallType) {
                                    case 0:
                                        runOnUiThread(() -> {
                                            loadingText.setVisibility(View.VISIBLE);
                                            warningText.setVisibility(View.VISIBLE);
                                            progressbar.setVisibility(View.VISIBLE);
                                        });
                                        writeLog(SplashActivity.this, 'i', "Reinstall the client");
                                        editor.putInt("reinstall_type", -1);
                                        editor.apply();
                                        //Saving server links to the launcher variable
                                        if (Launcher.clientUrl == null) {
                                            FragmentResultsKt.loadServerUrls(SplashActivity.this);
                                        }
                                        // Reinstalling the client goes through stage 2, and the
                                        // thread returns so MainActivity is not opened from here.
                                        runStage(2, -1);
                                        return;
                                    case 1:
                                        runOnUiThread(() -> {
                                            loadingText.setVisibility(View.VISIBLE);
                                            warningText.setVisibility(View.VISIBLE);
                                            progressbar.setVisibility(View.VISIBLE);
                                        });
                                        writeLog(SplashActivity.this, 'i', "Reinstall the files");
                                        editor.putInt("reinstall_type", -1);
                                        editor.apply();
                                        //Saving server links to the launcher variable
                                        if (Launcher.filesUrl == null || Launcher.clientUrl == null) {
                                            FragmentResultsKt.loadServerUrls(SplashActivity.this);
                                        }
                                        // Stage 1 refetches the full files archive and then the
                                        // client; the cache is left alone.
                                        runStage(1, -1);
                                        return;
                                    // This case leaves reinstall_type stored. Stage 0 clears it
                                    // once the player picks a version, so closing the app before
                                    // choosing shows the chooser again on the next start.
                                    case 2:
                                        runOnUiThread(() -> {
                                            progressText.setText("Выберите версию игры");
                                            resumeButton.setVisibility(View.GONE);
                                            buttons.setVisibility(View.VISIBLE);
                                        });
                                        return;
                                    // After a modpack reinstall the switch breaks whatever
                                    // runStage returned, so the remaining version checks still
                                    // run.
                                    case 4:
                                        runOnUiThread(() -> {
                                            loadingText.setVisibility(View.VISIBLE);
                                            warningText.setVisibility(View.VISIBLE);
                                            progressbar.setVisibility(View.VISIBLE);
                                        });
                                        writeLog(SplashActivity.this, 'i', "Reinstall the modpack");
                                        editor.putInt("reinstall_type", -1);
                                        editor.apply();
                                        //Saving server links to the launcher variable
                                        if (Launcher.modpackUrl == null) {
                                            FragmentResultsKt.loadServerUrls(SplashActivity.this);
                                        }
                                        runStage(4, -1);
                                        break;
                                    // Any other value, including 3, stays stored and the checks
                                    // below continue as if no reinstall had been asked for.
                                    default:
                                        break;
                                }
                            } else {
                                // Reconciles the modpack_is_installed preference with vrs.json. If
                                // the preference is set but no local modpack version exists, the
                                // modpack is installed through stage 4. If the preference is clear
                                // but a version is recorded, the modpack is removed by restoring
                                // the backup through stage 5.
                                if (preferences.getBoolean("modpack_is_installed", false) && localModpackVersion == -1) {
                                    //Trying to install modpack
                                    runOnUiThread(() -> {
                                        loadingText.setVisibility(View.VISIBLE);
                                        warningText.setVisibility(View.VISIBLE);
                                        progressbar.setVisibility(View.VISIBLE);
                                    });
                                    writeLog(SplashActivity.this, 'i', "Installing the modpack");
                                    //Saving server links to the launcher variable
                                    if (Launcher.modpackUrl == null) {
                                        FragmentResultsKt.loadServerUrls(SplashActivity.this);
                                    }
                                    // A failed install returns with resume_type left at 4, so the
                                    // next start retries the modpack through the resume branch.
                                    if (!runStage(4, -1)) {
                                        return;
                                    }
                                } else if (!preferences.getBoolean("modpack_is_installed", false) && localModpackVersion != -1) {
                                    //Removing modpack
                                    runOnUiThread(() -> {
                                        loadingText.setVisibility(View.VISIBLE);
                                        warningText.setVisibility(View.VISIBLE);
                                        progressbar.setVisibility(View.VISIBLE);
                                    });
                                    writeLog(SplashActivity.this, 'i', "Deleting a modpack");
                                    //Saving server links to the launcher variable
                                    if (Launcher.backupUrl == null) {
                                        FragmentResultsKt.loadServerUrls(SplashActivity.this);
                                    }
                                    // A failed removal returns with resume_type left at 5, so the
                                    // next start retries the restore.
                                    if (!runStage(5, -1)) {
                                        return;
                                    }
                                }
                            }

                            // The lite cache is recognised by one file under SUPREME and the full
                            // cache by one obb file. If neither exists, no game data is installed
                            // and the player must choose a version before any files or client
                            // check makes sense.
                            File smallCache = new File(Environment.getExternalStorageDirectory(), "SUPREME/texdb/gta3.img");
                            File fullCache = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.rockstargames.zennetec/patch.8.com.rockstargames.gtasa.obb");
                            if (!smallCache.exists() && !fullCache.exists()) {
                                //If no cache exists, the player needs to choose the game version
                                runOnUiThread(() -> {
                                    progressText.setText("Выберите версию игры");
                                    resumeButton.setVisibility(View.GONE);
                                    buttons.setVisibility(View.VISIBLE);
                                });
                                return;
                            }

                            // Used only when an incremental modpack download fails, to take the
                            // indicators down before MainActivity opens.
                            Runnable noUpdates = () -> {
                                //Hiding the loading indicators
                                progressText.setText("Идёт подготовка…");
                                loadingText.setVisibility(View.GONE);
                                warningText.setVisibility(View.GONE);
                                progressbar.setVisibility(View.GONE);
                            };

                            //Update the files
                            if (localFilesVersion != serverFilesVersion) {
                                // The indicators are shown before any download starts, so the
                                // splash reflects the work even while the first task is still
                                // being prepared.
                                runOnUiThread(() -> {
                                    loadingText.setVisibility(View.VISIBLE);
                                    warningText.setVisibility(View.VISIBLE);
                                    progressbar.setVisibility(View.VISIBLE);
                                });
                                //Update the files version by version
                                if ((serverFilesVersion - localFilesVersion) < 3 && (serverFilesVersion - localFilesVersion) > 0) {
                                    // Incremental updates run only when the gap is one or two
                                    // versions. A negative gap, or a gap of three or more,
                                    // downloads the single full archive at filesUrl instead.
                                    // Example: local 4 and server 6 give a gap of 2, so versions 5
                                    // and 6 are fetched from serverFiles entries 4 and 5.
                                    writeLog(this, 'i', "The difference in versions is less than three, download files");
                                    // version starts at the local value and is increased before
                                    // use, so the first archive is local+1 and the last equals
                                    // serverFilesVersion.
                                    int version = localFilesVersion;
                                    for (int index = 0; index < (serverFilesVersion - localFilesVersion); index++) {
                                        version++;
                                        //Downloading and unpacking the update archive
                                        Launcher.DownloadTask fileDownloader = new Launcher.DownloadTask(this, 1, version).enableRetry();
                                        // Each step gets its own file named with its version. The
                                        // extension is taken from the last four characters of
                                        // filesUrl, not from the step's own link.
                                        try {
                                            fileDownloader.execute(serverFiles.getString(version-1), getExternalFilesDir(null) + "/files" + version + Launcher.lastFourChars(filesUrl));
                                        } catch(JSONException e) {
                                            writeLog(this, 'e', e.toString());
                                        }
                                        try {
                                            // A failed download opens MainActivity and ends the
                                            // thread, so the game starts on the last version that
                                            // unpacked. A thrown exception is only logged, and the
                                            // loop goes on to the next version.
                                            if (fileDownloader.get() == Boolean.TRUE) {
                                                Launcher.ArchiveExtractTask fileExtractor = new Launcher.ArchiveExtractTask(this, 1, version);
                                                //A step that does not unpack stops the update here, so that no later step is applied over it
                                                if (fileExtractor.execute(getExternalFilesDir(null) + "/files" + version + Launcher.lastFourChars(filesUrl), Environment.getExternalStorageDirectory() + "/SUPREME/").get() != Boolean.TRUE) {
                                                    return;
                                                }
                                            } else {
                                                Intent mainActivity = new Intent(this, MainActivity.class);
                                                startActivity(mainActivity);
                                                finish();
                                                return;
                                            }
                                        } catch (Exception e) {
                                            writeLog(this, 'e', e.toString());
                                        }
                                    }
                                } else {
                                    //Downloading and unpacking the update archive
                                    writeLog(this, 'i', "The difference in versions is more than three, download files");
                                    // The full archive is tagged with serverFilesVersion and no
                                    // retry is enabled for it. Its extraction result is not
                                    // checked, so the client check below runs either way.
                                    Launcher.DownloadTask fileDownloader = new Launcher.DownloadTask(this, 1, serverFilesVersion);
                                    fileDownloader.execute(filesUrl, getExternalFilesDir(null) + "/files" + Launcher.lastFourChars(filesUrl));
                                    try {
                                        if (fileDownloader.get() == Boolean.TRUE) {
                                            Launcher.ArchiveExtractTask fileExtractor = new Launcher.ArchiveExtractTask(this, 1, serverFilesVersion);
                                            fileExtractor.execute(getExternalFilesDir(null) + "/files" + Launcher.lastFourChars(filesUrl), Environment.getExternalStorageDirectory() + "/SUPREME/").get();
                                        }
                                    } catch (Exception e) {
                                        writeLog(this, 'e', e.toString());
                                    }
                                }
                            }

                            //Checking the client version depending on the test mode
                            if (preferences.getBoolean("pre-upgrade", false)) {
                                //Test mode is on
                                if (localTestClientVersion != serverTestClientVersion) {
                                    // Test mode is the "pre-upgrade" preference. A mismatch in
                                    // either direction starts the download, and the thread
                                    // returns, so MainActivity is not opened from here.
                                    writeLog(this, 'i', "The local version of the test client does not match the server version of the test client, download the test client");
                                    runOnUiThread(() -> {
                                        loadingText.setVisibility(View.VISIBLE);
                                        warningText.setVisibility(View.VISIBLE);
                                        progressbar.setVisibility(View.VISIBLE);
                                    });
                                    writeLog(this, 'i', "Installing the test client");
                                    //Saving server links to the launcher variable
                                    if (Launcher.testClientUrl == null) {
                                        FragmentResultsKt.loadServerUrls(SplashActivity.this);
                                    }
                                    runStage(3, -1);
                                    return;
                                }
                            } else {
                                // Outside test mode the normal client is compared. A mismatch runs
                                // stage 2 and likewise returns without opening MainActivity.
                                if (localClientVersion != serverClientVersion) {
                                    writeLog(this, 'i', "The local version of the client does not match the server version of the client, download the client");
                                    runOnUiThread(() -> {
                                        loadingText.setVisibility(View.VISIBLE);
                                        warningText.setVisibility(View.VISIBLE);
                                        progressbar.setVisibility(View.VISIBLE);
                                    });
                                    writeLog(this, 'i', "Installing the client");
                                    //Saving server links to the launcher variable
                                    if (Launcher.clientUrl == null) {
                                        FragmentResultsKt.loadServerUrls(SplashActivity.this);
                                    }
                                    runStage(2, -1);
                                    return;
                                }
                            }

                            // A modpack update is offered only to players who have one installed.
                            // The dialog is built here and shown on the UI thread, and this thread
                            // returns so that one of the dialog's buttons opens MainActivity.
                            if ((localModpackVersion != serverModpackVersion)
                                    && preferences.getBoolean("modpack_is_installed", false)) {
                                //Ask to update the current modpack
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setMessage("Доступна новая версия модпака");
                                builder.setCancelable(false);
                                // The click handler runs on the UI thread, and every update step
                                // waits for its task, so the work moves to a new thread.
                                // MainActivity opens at its end whatever the outcome.
                                builder.setPositiveButton(R.string.update, (dialog, which) -> {
                                    //Clicking "Update" in the modpack update dialog
                                    new Thread(() -> {
                                        runOnUiThread(() -> {
                                            loadingText.setVisibility(View.VISIBLE);
                                            warningText.setVisibility(View.VISIBLE);
                                            progressbar.setVisibility(View.VISIBLE);
                                        });

                                        // Same gap rule as the files. A gap of one or two steps
                                        // through serverModpacks; anything else fetches the whole
                                        // modpack from modpackUrl, tagged with
                                        // serverModpackVersion.
                                        if ((serverModpackVersion - localModpackVersion) < 3 && (serverModpackVersion - localModpackVersion) > 0) {
                                            //Update the modpack version by version
                                            writeLog(this, 'i', "The difference in versions is less than three, download modpack");
                                            int version = localModpackVersion;
                                            for (int index = 0; index < (serverModpackVersion - localModpackVersion); index++) {
                                                version++;
                                                //Downloading and unpacking the update archive
                                                Launcher.DownloadTask fileDownloader = new Launcher.DownloadTask(this, 4, version).enableRetry();
                                                // Unlike the files loop, the file extension comes
                                                // from the step's own link in serverModpacks.
                                                try {
                                                    fileDownloader.execute(serverModpacks.getString(version-1), getExternalFilesDir(null) + "/modpack" + version + Launcher.lastFourChars(serverModpacks.getString(version-1)));
                                                } catch(JSONException e) {
                                                    writeLog(this, 'e', e.toString());
                                                }
                                                try {
                                                    if (fileDownloader.get() == Boolean.TRUE) {
                                                        Launcher.ArchiveExtractTask fileExtractor = new Launcher.ArchiveExtractTask(this, 4, version);
                                                        //A step that does not unpack stops the update, as a failed download does
                                                        if (fileExtractor.execute(getExternalFilesDir(null) + "/modpack" + version + Launcher.lastFourChars(serverModpacks.getString(version-1)), Environment.getExternalStorageDirectory() + "/SUPREME/").get() != Boolean.TRUE) {
                                                            break;
                                                        }
                                                    } else {
                                                        // A failed download hides the indicators before
                                                        // leaving the loop; MainActivity still opens below.
                                                        runOnUiThread(noUpdates);
                                                        break;
                                                    }
                                                } catch (Exception e) {
                                                    writeLog(this, 'e', e.toString());
                                                }
                                            }
                                        } else {
                                            //Downloading and unpacking the update archive
                                            writeLog(this, 'i', "The difference in versions is more than three, download modpack");
                                            // The full-modpack path has no retry enabled, and its
                                            // extraction result is not checked.
                                            Launcher.DownloadTask fileDownloader = new Launcher.DownloadTask(this, 4, serverModpackVersion);
                                            fileDownloader.execute(Launcher.modpackUrl, getExternalFilesDir(null) + "/modpack" + Launcher.lastFourChars(Launcher.modpackUrl));
                                            try {
                                                if (fileDownloader.get() == Boolean.TRUE) {
                                                    Launcher.ArchiveExtractTask fileExtractor = new Launcher.ArchiveExtractTask(this, 4, serverModpackVersion);
                                                    fileExtractor.execute(getExternalFilesDir(null) + "/modpack" + Launcher.lastFourChars(Launcher.modpackUrl), Environment.getExternalStorageDirectory() + "/SUPREME/").get();
                                                }
                                            } catch (Exception e) {
                                                writeLog(this, 'e', e.toString());
                                            }
                                        }
                                        // Reached after both the incremental and the full path,
                                        // including after any failed step.
                                        Intent mainActivity = new Intent(this, MainActivity.class);
                                        startActivity(mainActivity);
                                        finish();
                                    }).start();
                                    // The dialog is dismissed right after the thread starts,
                                    // without waiting for the update to finish.
                                    dialog.dismiss();
                                });
                                // Cancelling keeps the old modpack. localModpackVersion and the
                                // preference stay unchanged, so the same dialog appears again on
                                // the next start.
                                builder.setNegativeButton(R.string.cancel, ((dialog, which) -> {
                                    //Clicking "Cancel" in the modpack update dialog
                                    Intent mainActivity = new Intent(this, MainActivity.class);
                                    startActivity(mainActivity);
                                    finish();
                                    dialog.dismiss();
                                }));
                                //Create and show message
                                runOnUiThread(() -> {
                                    // create and show must run on the UI thread, while the builder
                                    // was filled on the worker thread.
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                });
                                return;
                            }

                        }
                        // Reached whenever no branch above returned, for example with no network,
                        // or when every version already matches.
                        Intent mainActivity = new Intent(this, MainActivity.class);
                        startActivity(mainActivity);
                        finish();
                    };
                    Thread updateThread = new Thread(startUpdate);
                    updateThread.start();
                }
            } else {
                //Show error message if the permission is not granted
                runOnUiThread(() -> {
                    progressText.setText("Не удалось получить разрешение на\nзапись во внешнее запоминающее устройство\nПовторите попытку ещё раз");
                    getPermission.setVisibility(View.VISIBLE);
                });
            }
        }
    }

    //Checks the versions and resumes an interrupted installation or asks for the game version
    public void resumeStartup(AppCompatTextView progressText, AppCompatButton resumeButton, ProgressBar progressbar, AppCompatTextView warningText, AppCompatTextView loadingText, RelativeLayout buttons) {
        //Checking network availability
        if (isNetworkAvailable(SplashActivity.this)) {
            // Unlike startUpdate, a failed fetch here shows a retry message instead of opening
            // MainActivity. The resume button wired in onRequestPermissionsResult then retries the
            // resume path.
            try {
                fetchServerVersions();
            } catch(Exception e) {
                runOnUiThread(() -> {
                    progressText.setText("Нет соединения с сервером..\nПожалуйста, проверьте соединение или\nотключите VPN");
                    resumeButton.setText("Повторить попытку");
                    resumeButton.setVisibility(View.VISIBLE);
                });
                writeLog(SplashActivity.this, 'e', e.toString());
                return;
            }
            //Fetching local file versions
            try {
                // A failure to read vrs.json is ignored, exactly as in startUpdate.
                readLocalVersions();
            } catch(Exception e) {

            }

            //Get shared preferences
            SharedPreferences preferences = getSharedPreferences("zennetec-settings", MODE_PRIVATE);

            //Resuming last installation
            //Showing the loading indicators and hiding the resume button
            Runnable doBeforeResume = () -> {
                progressText.setText("Идёт подготовка к загрузке…");
                progressbar.setVisibility(View.VISIBLE);
                progressbar.setIndeterminate(true);
                warningText.setVisibility(View.VISIBLE);
                loadingText.setVisibility(View.VISIBLE);
                resumeButton.setVisibility(View.GONE);
            };

            // Only stages 0 to 2 resume here. Any other value, including 3, 4 and 5, falls through
            // to the checks below.
            int resumeType = preferences.getInt("resume_type", -1);
            int gameVersion = preferences.getInt("game_version", 0);
            switch (resumeType) {
                case 0:
                    runOnUiThread(doBeforeResume);
                    if (gameVersion == 0) {
                        //Saving server links to the launcher variable
                        if (Launcher.liteCacheUrl == null || Launcher.filesUrl == null || Launcher.clientUrl == null) {
                            FragmentResultsKt.loadServerUrls(SplashActivity.this);
                        }
                        runStage(0, 0);
                    } else if (gameVersion == 1) {
                        //Saving server links to the launcher variable
                        if (Launcher.fullCacheUrl == null || Launcher.filesUrl == null || Launcher.clientUrl == null) {
                            FragmentResultsKt.loadServerUrls(SplashActivity.this);
                        }
                        runStage(0, 1);
                    }
                    return;
                case 1:
                    runOnUiThread(doBeforeResume);
                    //Saving server links to the launcher variable
                    if (Launcher.filesUrl == null || Launcher.clientUrl == null) {
                        FragmentResultsKt.loadServerUrls(SplashActivity.this);
                    }
                    runStage(1, -1);
                    return;
                case 2:
                    runOnUiThread(doBeforeResume);
                    //Saving server links to the launcher variable
                    if (Launcher.clientUrl == null) {
                        FragmentResultsKt.loadServerUrls(SplashActivity.this);
                    }
                    runStage(2, -1);
                    return;
            }

            File smallCache = new File(Environment.getExternalStorageDirectory(), "SUPREME/texdb/gta3.img");
            File fullCache = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.rockstargames.zennetec/patch.8.com.rockstargames.gtasa.obb");
            File clientApk = new File(getExternalFilesDir(null) + "/client.apk");
            // A downloaded client.apk is offered for installation only when files are recorded in
            // vrs.json and Launcher.isGameMissing reports true. The installer's answer returns to
            // onActivityResult under CLIENT_REQUEST_CODE.
            if (localFilesVersion != -1) {
                if (clientApk.exists() && Launcher.isGameMissing(this)) {
                    writeLog(this, 'i', "Install the client");
                    File clientFile = new File(getExternalFilesDir(null), "client.apk");
                    Uri uri;
                    //When using Android 7.0 and more SDK api
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        // Levels above M, that is API 24 and later, reject file URIs handed to
                        // another app, so a content URI from FileProvider is used. Its authority
                        // string must match the provider declared for the app.
                        uri = FileProvider.getUriForFile(SplashActivity.this, "com.zennetec.launcher.provider", clientFile);
                    } else {
                        uri = Uri.fromFile(clientFile);
                    }

                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setData(uri);
                    // EXTRA_RETURN_RESULT makes the package installer send its outcome back as an
                    // activity result rather than finishing silently.
                    intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(intent, Launcher.CLIENT_REQUEST_CODE);
                    return;
                }
            }

            // With no cache at all, the player chooses lite or full, and the choice buttons start
            // stage 0.
            if (!smallCache.exists() && !fullCache.exists()) {
                //If no cache exists, the player needs to choose the game version
                runOnUiThread(() -> {
                    progressText.setText("Выберите версию игры");
                    resumeButton.setVisibility(View.GONE);
                    buttons.setVisibility(View.VISIBLE);
                });
            }

            // The complement of the check above: if any cache exists, files and client are
            // refetched through stage 1.
            if (smallCache.exists() || fullCache.exists()) {
                runOnUiThread(doBeforeResume);
                //Saving server links to the launcher variable
                if (Launcher.filesUrl == null || Launcher.clientUrl == null) {
                    FragmentResultsKt.loadServerUrls(SplashActivity.this);
                }
                runStage(1, -1);
            }
        } else {
            // Without network the same retry message is shown as for a failed manifest fetch.
            runOnUiThread(() -> {
                progressText.setText("Нет соединения с сервером..\nПожалуйста, проверьте соединение или\nотключите VPN");
                resumeButton.setText("Повторить попытку");
                resumeButton.setVisibility(View.VISIBLE);
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both install request codes share this handler. The code that came back decides which
        // vrs.json key is written and which message is shown.
        if (requestCode == Launcher.CLIENT_REQUEST_CODE || requestCode == Launcher.TEST_CLIENT_REQUEST_CODE) {
            if(resultCode == RESULT_OK) {
                //If the client has been installed go to the MainActivity
                SharedPreferences.Editor editor = getSharedPreferences("zennetec-settings", MODE_PRIVATE).edit();
                // Clearing both flags marks the whole install finished, so the next start goes
                // straight to the version checks.
                editor.putInt("reinstall_type", -1);
                editor.putInt("resume_type", -1);
                editor.apply();

                try {
                    // vrs.json is read, edited and rewritten in place. The installed client's
                    // server version is stored and the other client key is dropped, so switching
                    // test mode later reads -1 for the other client and downloads it.
                    File jsonFile = new File(getExternalFilesDir(null) + "/vrs.json");
                    if (jsonFile.exists()) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(jsonFile.toURI().toURL().openStream()));
                        StringBuilder vrsJsonString = new StringBuilder();
                        String line;
                        while((line = reader.readLine()) != null) {
                            vrsJsonString.append(line);
                        }
                        reader.close();

                        JSONObject updateJSONData = new JSONObject(vrsJsonString.toString().trim());
                        if (requestCode == Launcher.CLIENT_REQUEST_CODE) {
                            updateJSONData.put("client", serverClientVersion);
                            updateJSONData.remove("testclient");
                        } else {
                            updateJSONData.put("testclient", serverTestClientVersion);
                            updateJSONData.remove("client");
                        }
                        Writer output = new BufferedWriter(new FileWriter(jsonFile));
                        output.write(updateJSONData.toString());
                        output.flush();
                        output.close();
                    } else {
                        // With no existing file, a new one is written that holds only the
                        // installed client's key; remove has nothing to drop on a fresh object.
                        JSONObject updateJSONData = new JSONObject();
                        if (requestCode == Launcher.CLIENT_REQUEST_CODE) {
                            updateJSONData.put("client", serverClientVersion);
                            updateJSONData.remove("testclient");
                        } else {
                            updateJSONData.put("testclient", serverTestClientVersion);
                            updateJSONData.remove("client");
                        }
                        Writer output = new BufferedWriter(new FileWriter(jsonFile));
                        output.write(updateJSONData.toString());
                        output.flush();
                        output.close();
                    }
                } catch(Exception e) {
                    // A file or JSON error is only logged. The install still counts as done and
                    // MainActivity opens.
                    writeLog(this, 'e', e.toString());
                }

                // First-launch setup counts as complete only once a client install has succeeded.
                Launcher.FirstLaunchPrefs prefManager = new Launcher.FirstLaunchPrefs(SplashActivity.this);
                prefManager.markLaunched();

                // The package file is removed after a successful install, so resumeStartup's check
                // for client.apk does not offer it again.
                File delAPK = new File(getExternalFilesDir(null), "client.apk");
                if (delAPK.exists()) {
                    delAPK.delete();
                    Launcher.noop();
                }

                Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(mainActivity);
                finish();
            } else {
                if (requestCode == Launcher.CLIENT_REQUEST_CODE) {
                    writeLog(SplashActivity.this, 'w', "Client was not installed, resultCode = " + resultCode);
                } else {
                    writeLog(SplashActivity.this, 'w', "Test client was not installed, resultCode = " + resultCode);
                }
                // On a cancelled or failed install, the progress views are hidden and button_bad
                // is shown so the player can start the installer again with the same file.
                ProgressBar mProgressBar = findViewById(R.id.progressbar_load);
                mProgressBar.setVisibility(View.GONE);
                AppCompatTextView loadingText = findViewById(R.id.text_loading);
                loadingText.setVisibility(View.GONE);
                AppCompatTextView statusText = findViewById(R.id.text_progress_status);
                if (requestCode == Launcher.CLIENT_REQUEST_CODE) {
                    statusText.setText("Не удалось установить клиент");
                } else {
                    statusText.setText("Не удалось установить\nтестовый клиент");
                }
                AppCompatButton badClient = findViewById(R.id.button_bad);

                badClient.setOnClickListener(v -> {
                    File clientFile = new File(getExternalFilesDir(null), "client.apk");
                    Uri uri;
                    //When using Android 7.0 and more SDK api
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        // Same URI choice as in resumeStartup: a content URI on API 24 and later,
                        // a file URI below that.
                        uri = FileProvider.getUriForFile(SplashActivity.this, "com.zennetec.launcher.provider", clientFile);
                    } else {
                        uri = Uri.fromFile(clientFile);
                    }

                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setData(uri);
                    intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The original request code is reused, so the retry's result comes back
                    // through this same branch.
                    if (requestCode == Launcher.CLIENT_REQUEST_CODE) {
                        startActivityForResult(intent, Launcher.CLIENT_REQUEST_CODE);
                    } else {
                        startActivityForResult(intent, Launcher.TEST_CLIENT_REQUEST_CODE);
                    }
                });
                badClient.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs one install stage and, for stages 0 and 1, the stages after it: 0 is cache then files
     * then client, 1 is files then client, 2 the client, 3 the test client, 4 the modpack and 5
     * the backup. type matters only for stage 0, with 0 for lite and 1 for full. resume_type is
     * stored before each step and reset to -1 only when the whole chain unpacks, and only then is
     * true returned. Any failed download or extraction, or any exception, returns false with the
     * stage still stored.
     */
    public final boolean runStage(int stage, int type) {
        switch (stage) {
            case 0:
                if (type == 0) {
                    //Save the id of the current step
                    SharedPreferences.Editor editor = getSharedPreferences("zennetec-settings", MODE_PRIVATE).edit();
                    // Clearing reinstall_type here ends a choose-version reinstall request.
                    // game_version lets a resume download the same cache.
                    editor.putInt("reinstall_type", -1);
                    editor.putInt("resume_type", 0);
                    editor.putInt("game_version", 0);
                    editor.apply();

                    //Downloading and unpacking the update archive
                    writeLog(SplashActivity.this, 'i', "Download the lite cache");
                    // The kind and version handed to DownloadTask and ArchiveExtractTask follow
                    // the stage numbers: 0 cache, 1 files, 2 client, 3 test client, 4 modpack, 5
                    // backup.
                    Launcher.DownloadTask fileDownloader = new Launcher.DownloadTask(this, 0, 0);
                    fileDownloader.execute(liteCacheUrl, getExternalFilesDir(null) + "/cache" + Launcher.lastFourChars(liteCacheUrl));
                    try {
                        if (fileDownloader.get() == Boolean.TRUE) {
                            // Old game data is deleted only after the new cache has downloaded, so
                            // a failed download leaves the previous install usable.
                            File f = new File(Environment.getExternalStorageDirectory() + "/SUPREME");
                            Launcher.deleteRecursively(f);
                            f = new File(Environment.getExternalStorageDirectory() + "/Android/obb/com.rockstargames.zennetec");
                            Launcher.deleteRecursively(f);

                            // Deleting SUPREME also removed any modpack, so the modpack key is
                            // dropped from vrs.json and the preference is cleared, keeping the
                            // stored state in line with the disk.
                            try {
                                File jsonFile = new File(getExternalFilesDir(null) + "/vrs.json");
                                if (jsonFile.exists()) {
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(jsonFile.toURI().toURL().openStream()));
                                    StringBuilder data = new StringBuilder();
                                    String line;
                                    while((line = reader.readLine()) != null) {
                                        data.append(line);
                                    }
                                    reader.close();

                                    JSONObject updateJSONData = new JSONObject(data.toString().trim());

                                    updateJSONData.remove("modpack");
                                    Writer output = new BufferedWriter(new FileWriter(jsonFile));
                                    output.write(updateJSONData.toString());
                                    output.flush();
                                    output.close();
                                } else {
                                    // With no vrs.json, an empty object is written, so the file
                                    // exists afterwards for readLocalVersions.
                                    JSONObject updateJSONData = new JSONObject();

                                    updateJSONData.remove("modpack");
                                    Writer output = new BufferedWriter(new FileWriter(jsonFile));
                                    output.write(updateJSONData.toString());
                                    output.flush();
                                    output.close();
                                }
                            } catch(Exception e) {
                                writeLog(this, 'e', e.toString());
                            }
                            ServerConfig.modpackVersion = -1;
                            editor.putBoolean("modpack_is_installed", false);
                            editor.apply();

                            writeLog(SplashActivity.this, 'i', "Decompress the lite cache");
                            Launcher.ArchiveExtractTask fileExtractor = new Launcher.ArchiveExtractTask(this, 0, 0);
                            // The lite cache unpacks at the storage root, while the full cache
                            // unpacks under Android/obb.
                            fileExtractor.execute(getExternalFilesDir(null) + "/cache" + Launcher.lastFourChars(liteCacheUrl), Environment.getExternalStorageDirectory() + "/");
                            if (fileExtractor.get() == Boolean.TRUE) {
                                //Save the id of the current step
                                editor.putInt("resume_type", 1);
                                // Progress is saved before the next download. If the process dies
                                // now, the next start resumes at stage 1 and does not fetch the
                                // cache again.
                                editor.apply();

                                //Downloading and unpacking the update archive
                                writeLog(SplashActivity.this, 'i', "Download the files");
                                // Files are fetched as one full archive tagged with
                                // serverFilesVersion, never step by step, since a fresh cache has
                                // no earlier files to patch.
                                Launcher.DownloadTask gtafilesDownloader = new Launcher.DownloadTask(this, 1, serverFilesVersion);
                                gtafilesDownloader.execute(filesUrl, getExternalFilesDir(null) + "/files" + Launcher.lastFourChars(filesUrl));
                                if (gtafilesDownloader.get() == Boolean.TRUE) {
                                    writeLog(SplashActivity.this, 'i', "Decompress the files");
                                    Launcher.ArchiveExtractTask fileFilesExtractor = new Launcher.ArchiveExtractTask(this, 1, serverFilesVersion);
                                    fileFilesExtractor.execute(getExternalFilesDir(null) + "/files" + Launcher.lastFourChars(filesUrl), Environment.getExternalStorageDirectory() + "/SUPREME/");
                                    if (fileFilesExtractor.get() == Boolean.TRUE) {
                                        //Save the id of the current step
                                        editor.putInt("resume_type", 2);
                                        editor.apply();

                                        writeLog(SplashActivity.this, 'i', "Download the client");
                                        Launcher.DownloadTask clientDownloader = new Launcher.DownloadTask(this, 2, serverClientVersion);
                                        clientDownloader.execute(clientUrl, getExternalFilesDir(null) + "/client" + Launcher.lastFourChars(clientUrl));
                                        if (clientDownloader.get() == Boolean.TRUE) {
                                            writeLog(SplashActivity.this, 'i', "Decompress the client");
                                            Launcher.ArchiveExtractTask clientExtractor = new Launcher.ArchiveExtractTask(this, 2, serverClientVersion);
                                            clientExtractor.execute(getExternalFilesDir(null) + "/client" + Launcher.lastFourChars(clientUrl), getExternalFilesDir(null) + "/");
                                            // get is unboxed here, so a null result throws; the
                                            // catch below logs it and the method returns false.
                                            if (clientExtractor.get()) {
                                                //Save the id of the current step
                                                editor.putInt("resume_type", -1);
                                                editor.apply();
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception from a task or from get ends the chain here, leaving
                        // resume_type at the last stored stage.
                        writeLog(SplashActivity.this, 'e', e.toString());
                    }
                } else if (type == 1) {
                    //Save the id of the current step
                    SharedPreferences.Editor editor = getSharedPreferences("zennetec-settings", MODE_PRIVATE).edit();
                    editor.putInt("reinstall_type", -1);
                    editor.putInt("resume_type", 0);
                    editor.putInt("game_version", 1);
                    editor.apply();

                    //Downloading and unpacking the update archive
                    writeLog(SplashActivity.this, 'i', "Download the full cache");
                    // The full path mirrors the lite one, except for the link, the stored
                    // game_version and the extraction target.
                    Launcher.DownloadTask fileDownloader = new Launcher.DownloadTask(this, 0, 0);
                    fileDownloader.execute(Launcher.fullCacheUrl, getExternalFilesDir(null) + "/cache" + Launcher.lastFourChars(Launcher.fullCacheUrl));
                    try {
                        if (fileDownloader.get() == Boolean.TRUE) {
                            File f = new File(Environment.getExternalStorageDirectory() + "/SUPREME");
                            Launcher.deleteRecursively(f);
                            f = new File(Environment.getExternalStorageDirectory() + "/Android/obb/com.rockstargames.zennetec");
                            Launcher.deleteRecursively(f);

                            try {
                                File jsonFile = new File(getExternalFilesDir(null) + "/vrs.json");
                                if (jsonFile.exists()) {
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(jsonFile.toURI().toURL().openStream()));
                                    StringBuilder data = new StringBuilder();
                                    String line;
                                    while((line = reader.readLine()) != null) {
                                        data.append(line);
                                    }
                                    reader.close();

                                    JSONObject updateJSONData = new JSONObject(data.toString().trim());

                                    updateJSONData.remove("modpack");
                                    Writer output = new BufferedWriter(new FileWriter(jsonFile));
                                    output.write(updateJSONData.toString());
                                    output.flush();
                                    output.close();
                                } else {
                                    JSONObject updateJSONData = new JSONObject();

                                    updateJSONData.remove("modpack");
                                    Writer output = new BufferedWriter(new FileWriter(jsonFile));
                                    output.write(updateJSONData.toString());
                                    output.flush();
                                    output.close();
                                }
                            } catch(Exception e) {
                                writeLog(this, 'e', e.toString());
                            }
                            //Removing the fact of modpack installation
                            ServerConfig.modpackVersion = -1;
                            editor.putBoolean("modpack_is_installed", false);
                            editor.apply();

                            writeLog(SplashActivity.this, 'i', "Decompress the full cache");
                            Launcher.ArchiveExtractTask fileExtractor = new Launcher.ArchiveExtractTask(this, 0, 0);
                            // The full cache unpacks under Android/obb, the same tree that was
                            // deleted above.
                            fileExtractor.execute(getExternalFilesDir(null) + "/cache" + Launcher.lastFourChars(Launcher.fullCacheUrl), Environment.getExternalStorageDirectory() + "/Android/obb/");
                            if (fileExtractor.get() == Boolean.TRUE) {
                                //Save the id of the current step
                                editor.putInt("resume_type", 1);
                                editor.apply();

                                //Downloading and unpacking the update archive
                                writeLog(SplashActivity.this, 'i', "Download the files");
                                Launcher.DownloadTask gtafilesDownloader = new Launcher.DownloadTask(this, 1, serverFilesVersion);
                                gtafilesDownloader.execute(filesUrl, getExternalFilesDir(null) + "/files" + Launcher.lastFourChars(filesUrl));
                                if (gtafilesDownloader.get() == Boolean.TRUE) {
                                    writeLog(SplashActivity.this, 'i', "Decompress the files");
                                    Launcher.ArchiveExtractTask fileFilesExtractor = new Launcher.ArchiveExtractTask(this, 1, serverFilesVersion);
                                    fileFilesExtractor.execute(getExternalFilesDir(null) + "/files" + Launcher.lastFourChars(filesUrl), Environment.getExternalStorageDirectory() + "/SUPREME/");
                                    if (fileFilesExtractor.get() == Boolean.TRUE) {
                                        //Save the id of the current step
                                        editor.putInt("resume_type", 2);
                                        editor.apply();

                                        writeLog(SplashActivity.this, 'i', "Download the client");
                                        Launcher.DownloadTask clientDownloader = new Launcher.DownloadTask(this, 2, serverClientVersion);
                                        clientDownloader.execute(clientUrl, getExternalFilesDir(null) + "/client" + Launcher.lastFourChars(clientUrl));
                                        if (clientDownloader.get() == Boolean.TRUE) {
                                            writeLog(SplashActivity.this, 'i', "Decompress the client");
                                            Launcher.ArchiveExtractTask clientExtractor = new Launcher.ArchiveExtractTask(this, 2, serverClientVersion);
                                            clientExtractor.execute(getExternalFilesDir(null) + "/client" + Launcher.lastFourChars(clientUrl), getExternalFilesDir(null) + "/");
                                            if (clientExtractor.get()) {
                                                //Save the id of the current step
                                                editor.putInt("resume_type", -1);
                                                editor.apply();
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        writeLog(SplashActivity.this, 'e', e.toString());
                    }
                }
                break;
            // Stage 1 also serves repairs: it refetches the full files archive and then the
            // client, and leaves the cache untouched.
            case 1:
                //Save the id of the current step
                SharedPreferences.Editor editor = getSharedPreferences("zennetec-settings", MODE_PRIVATE).edit();
                // Stored again even when resuming, so the stage stays recorded if this run fails
                // too.
                editor.putInt("resume_type", 1);
                editor.apply();

                //Downloading and unpacking the update archive
                writeLog(SplashActivity.this, 'i', "Download the files");
                Launcher.DownloadTask fileDownloader = new Launcher.DownloadTask(this, 1, serverFilesVersion);
                fileDownloader.execute(filesUrl, getExternalFilesDir(null) + "/files" + Launcher.lastFourChars(filesUrl));
                try {
                    if (fileDownloader.get() == Boolean.TRUE) {
                        writeLog(SplashActivity.this, 'i', "Decompress the files");
                        Launcher.ArchiveExtractTask filesExtractor = new Launcher.ArchiveExtractTask(this, 1, serverFilesVersion);
                        filesExtractor.execute(getExternalFilesDir(null) + "/files" + Launcher.lastFourChars(filesUrl), Environment.getExternalStorageDirectory() + "/SUPREME/");
                        if (filesExtractor.get() == Boolean.TRUE) {
                            //Save the id of the current step
                            editor.putInt("resume_type", 2);
                            editor.apply();

                            writeLog(SplashActivity.this, 'i', "Download the client");
                            Launcher.DownloadTask clientDownloader = new Launcher.DownloadTask(this, 2, serverClientVersion);
                            clientDownloader.execute(clientUrl, getExternalFilesDir(null) + "/client" + Launcher.lastFourChars(clientUrl));
                            if (clientDownloader.get() == Boolean.TRUE) {
                                writeLog(SplashActivity.this, 'i', "Decompress the client");
                                Launcher.ArchiveExtractTask clientExtractor = new Launcher.ArchiveExtractTask(this, 2, serverClientVersion);
                                clientExtractor.execute(getExternalFilesDir(null) + "/client" + Launcher.lastFourChars(clientUrl), getExternalFilesDir(null) + "/");
                                if (clientExtractor.get()) {
                                    //Save the id of the current step
                                    editor.putInt("resume_type", -1);
                                    editor.apply();
                                    return true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    writeLog(SplashActivity.this, 'e', e.toString());
                }
                break;
            // The client archive unpacks into the app's external files directory, which is where
            // resumeStartup and onActivityResult look for client.apk.
            case 2:
                //Save the id of the current step
                SharedPreferences.Editor editor1 = getSharedPreferences("zennetec-settings", MODE_PRIVATE).edit();
                editor1.putInt("resume_type", 2);
                editor1.apply();

                //Download and unpacking client for Android
                writeLog(SplashActivity.this, 'i', "Download the client");
                Launcher.DownloadTask clientDownloader = new Launcher.DownloadTask(this, 2, serverClientVersion);
                clientDownloader.execute(clientUrl, getExternalFilesDir(null) + "/client" + Launcher.lastFourChars(clientUrl));
                try {
                    if (clientDownloader.get() == Boolean.TRUE) {
                        writeLog(SplashActivity.this, 'i', "Decompress the client");
                        Launcher.ArchiveExtractTask clientExtractor = new Launcher.ArchiveExtractTask(this, 2, serverClientVersion);
                        clientExtractor.execute(getExternalFilesDir(null) + "/client" + Launcher.lastFourChars(clientUrl), getExternalFilesDir(null) + "/");
                        if (clientExtractor.get()) {
                            //Save the id of the current step
                            editor1.putInt("resume_type", -1);
                            editor1.apply();
                            return true;
                        }
                    }
                } catch (Exception e) {
                    writeLog(SplashActivity.this, 'e', e.toString());
                }
                break;
            // The test client also unpacks into the app's external files directory; it is tagged
            // with serverTestClientVersion.
            case 3:
                //Save the id of the current step
                SharedPreferences.Editor editor2 = getSharedPreferences("zennetec-settings", MODE_PRIVATE).edit();
                editor2.putInt("resume_type", 3);
                editor2.apply();

                //Download test client
                writeLog(SplashActivity.this, 'i', "Download the test client");
                Launcher.DownloadTask testClientDownloader = new Launcher.DownloadTask(this, 3, serverTestClientVersion);
                testClientDownloader.execute(testClientUrl, getExternalFilesDir(null) + "/testclient" + Launcher.lastFourChars(testClientUrl));
                try {
                    if (testClientDownloader.get() == Boolean.TRUE) {
                        writeLog(SplashActivity.this, 'i', "Decompress the test client");
                        Launcher.ArchiveExtractTask testClientExtractor = new Launcher.ArchiveExtractTask(this, 3, serverTestClientVersion);
                        testClientExtractor.execute(getExternalFilesDir(null) + "/testclient" + Launcher.lastFourChars(testClientUrl), getExternalFilesDir(null) + "/");
                        if (testClientExtractor.get()) {
                            //Save the id of the current step
                            editor2.putInt("resume_type", -1);
                            editor2.apply();
                            return true;
                        }
                    }
                } catch (Exception e) {
                    writeLog(SplashActivity.this, 'e', e.toString());
                }
                break;
            // On success, localModpackVersion takes the server value at once, because the later
            // checks on the same thread compare it without reading vrs.json again. The
            // modpack_is_installed preference is not changed here.
            case 4:
                //Save the id of the current step
                SharedPreferences.Editor editor3 = getSharedPreferences("zennetec-settings", MODE_PRIVATE).edit();
                editor3.putInt("resume_type", 4);
                editor3.apply();

                //Download the modpack
                writeLog(SplashActivity.this, 'i', "Download the modpack");
                Launcher.DownloadTask modpackDownloader = new Launcher.DownloadTask(this, 4, serverModpackVersion);
                modpackDownloader.execute(Launcher.modpackUrl, getExternalFilesDir(null) + "/modpack" + Launcher.lastFourChars(Launcher.modpackUrl));
                try {
                    if (modpackDownloader.get() == Boolean.TRUE) {
                        writeLog(SplashActivity.this, 'i', "Decompress the modpack");
                        Launcher.ArchiveExtractTask modpackExtractor = new Launcher.ArchiveExtractTask(this, 4, serverModpackVersion);
                        modpackExtractor.execute(getExternalFilesDir(null) + "/modpack" + Launcher.lastFourChars(Launcher.modpackUrl), Environment.getExternalStorageDirectory() + "/SUPREME/");
                        if (modpackExtractor.get()) {
                            //Save the id of the current step
                            editor3.putInt("resume_type", -1);
                            editor3.apply();
                            localModpackVersion = serverModpackVersion;
                            return true;
                        }
                    }
                } catch (Exception e) {
                    writeLog(SplashActivity.this, 'e', e.toString());
                }
                break;
            // Stage 5 carries no version. The backup archive is unpacked over SUPREME, and on
            // success localModpackVersion is reset to -1 to match a removed modpack.
            case 5:
                //Save the id of the current step
                SharedPreferences.Editor editor4 = getSharedPreferences("zennetec-settings", MODE_PRIVATE).edit();
                editor4.putInt("resume_type", 5);
                editor4.apply();

                //Download the backup
                Launcher.DownloadTask backupDownloader = new Launcher.DownloadTask(this, 5, -1);
                backupDownloader.execute(backupUrl, getExternalFilesDir(null) + "/backup" + Launcher.lastFourChars(backupUrl));
                try {
                    if (backupDownloader.get() == Boolean.TRUE) {
                        //Decompressing backup
                        Launcher.ArchiveExtractTask backupExtractor = new Launcher.ArchiveExtractTask(this, 5, -1);
                        backupExtractor.execute(getExternalFilesDir(null) + "/backup" + Launcher.lastFourChars(backupUrl), Environment.getExternalStorageDirectory() + "/SUPREME/");
                        if (backupExtractor.get()) {
                            //Save the id of the current step
                            editor4.putInt("resume_type", -1);
                            editor4.apply();
                            localModpackVersion = -1;
                            return true;
                        }
                    }
                } catch (Exception e) {
                    writeLog(SplashActivity.this, 'e', e.toString());
                }
                break;
        }
        // Every failure path breaks out of the switch to here, and an unknown stage number also
        // returns false.
        return false;
    }

    //Creates JSON object of file versions on the server and writes it to serverFilesVersion and serverClientVersion
    public final void fetchServerVersions() throws IOException, JSONException {
        // Reads the whole manifest at Launcher.versionsUrl, joining lines with no separator. A
        // missing key, bad JSON or an I/O error propagates, so each caller decides whether to skip
        // the updates or show a retry. The method also fills both link arrays and
        // Launcher.serverLauncherVersion.
        writeLog(this, 'i', "Getting a file from a server with assembly versions");
        URL updateURL = new URL(Launcher.versionsUrl);
        StringBuilder data = new StringBuilder();
        // try-with-resources closes the stream even when reading fails partway.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(updateURL.openStream()))) {
            String line;
            while((line = reader.readLine()) != null) {
                data.append(line);
            }
        }

        //Creating a JSON object
        JSONObject updateJSONData = new JSONObject(data.toString().trim());

        //Writing information about the number of file updates in the storage location
        serverFiles = updateJSONData.getJSONArray("files");
        // The version is the number of published archives. For example, an array of five links
        // gives version 5, and update step n uses entry n-1.
        serverFilesVersion = serverFiles.length();

        // The modpack array follows the same rule; its links are used directly by the incremental
        // modpack update.
        serverModpacks = updateJSONData.getJSONArray("modpack");
        serverModpackVersion = serverModpacks.length();

        //Writing information about client updates in the storage location
        serverClientVersion = updateJSONData.getInt("client");

        serverTestClientVersion = updateJSONData.getInt("testclient");

        Launcher.serverLauncherVersion = updateJSONData.getInt("launcher");
    }

    //Creates JSON object of local file versions and writes it to localFilesVersion and localClientVersion
    public void readLocalVersions() throws IOException, JSONException {
        writeLog(this, 'i', "Getting a local file with the versions of the assemblies");
        // vrs.json is the local record of installed versions. runStage and onActivityResult
        // rewrite it, and it lives in the app's external files directory.
        File jsonFile = new File(getExternalFilesDir(null) + "/vrs.json");
        StringBuilder data = new StringBuilder();
        // openStream on a file URL throws when the file does not exist; both callers catch and
        // ignore that.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(jsonFile.toURI().toURL().openStream()))) {
            String line;
            while((line = reader.readLine()) != null) {
                data.append(line);
            }
        }

        //Creating a JSON object
        JSONObject localJSONData = new JSONObject(data.toString().trim());

        //Writing the version of files and client from stored data
        try {
            // Each key is read on its own, so one missing key does not reset the others. A missing
            // key means that part is not recorded as installed.
            localFilesVersion = localJSONData.getInt("files");
        } catch(Exception e) {
            localFilesVersion = -1;
        }
        try {
            localClientVersion = localJSONData.getInt("client");
        } catch(Exception e) {
            localClientVersion = -1;
        }
        try {
            localModpackVersion = localJSONData.getInt("modpack");
            // ServerConfig.modpackVersion is kept in step with the local value, including the -1
            // set when the key is absent.
            ServerConfig.modpackVersion = localModpackVersion;
        } catch (Exception e) {
            localModpackVersion = -1;
            ServerConfig.modpackVersion = -1;
        }

        try {
            localTestClientVersion = localJSONData.getInt("testclient");
        } catch(Exception e) {
            localTestClientVersion = -1;
        }
    }
}

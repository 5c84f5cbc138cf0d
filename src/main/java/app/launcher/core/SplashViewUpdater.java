package app.launcher.core;

import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.zennetec.launcher.SplashActivity;

/**
 * A Runnable that holds a SplashActivity and six of its views. When it runs, it calls the
 * activity's resumeStartup with those views. Because it bundles the call with its arguments, it
 * can be handed to anything that runs a Runnable later, and the call happens on whichever thread
 * runs it.
 */
public final class SplashViewUpdater implements Runnable {

        private final SplashActivity activity;
        private final AppCompatTextView progressText;
        private final AppCompatButton resumeButton;
        private final ProgressBar progressBar;
        private final AppCompatTextView warningText;
        private final AppCompatTextView loadingText;
        private final RelativeLayout buttons;

        public SplashViewUpdater(SplashActivity activity, AppCompatTextView progressText, AppCompatButton resumeButton, ProgressBar progressBar, AppCompatTextView warningText, AppCompatTextView loadingText, RelativeLayout buttons) {
            this.activity = activity;
            this.progressText = progressText;
            this.resumeButton = resumeButton;
            this.progressBar = progressBar;
            this.warningText = warningText;
            this.loadingText = loadingText;
            this.buttons = buttons;
        }

        @Override
        public final void run() {
            // The views are passed in exactly the order they were given to the constructor.
            activity.resumeStartup(progressText, resumeButton, progressBar, warningText, loadingText, buttons);
        }
    }

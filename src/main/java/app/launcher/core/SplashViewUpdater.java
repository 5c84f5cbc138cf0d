package app.launcher.core;

import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.zennetec.launcher.SplashActivity;

public final class SplashViewUpdater implements Runnable {

        private final SplashActivity activity;
        private final AppCompatTextView titleView;
        private final AppCompatButton button;
        private final ProgressBar progressBar;
        private final AppCompatTextView statusView;
        private final AppCompatTextView subtitleView;
        private final RelativeLayout layout;

        public SplashViewUpdater(SplashActivity splashActivity, AppCompatTextView appCompatTextView, AppCompatButton appCompatButton, ProgressBar progressBar, AppCompatTextView appCompatTextView2, AppCompatTextView appCompatTextView3, RelativeLayout relativeLayout) {
            this.activity = splashActivity;
            this.titleView = appCompatTextView;
            this.button = appCompatButton;
            this.progressBar = progressBar;
            this.statusView = appCompatTextView2;
            this.subtitleView = appCompatTextView3;
            this.layout = relativeLayout;
        }

        @Override
        public final void run() {
            activity.resumeStartup(titleView, button, progressBar, statusView, subtitleView, layout);
        }
    }

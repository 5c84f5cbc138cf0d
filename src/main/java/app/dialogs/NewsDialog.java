/*
 * Shows one news entry in a full-width, non-cancelable dialog. Type 0 takes everything from a
 * NewsItem and a cached background image; type 1 takes a ready drawable plus a title and content
 * string and hides the date. For any other type, or type 0 with a null item, the layout keeps its
 * default background and texts.
 */
package app.dialogs;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.FragmentActivity;

import com.zennetec.launcher.R;

import app.launcher.core.tabs.news.NewsItem;

import java.io.File;

public class NewsDialog {
    public void show(final FragmentActivity activity, final int type, final NewsItem news, final Drawable image, final String title, final String content) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_news);
        Window window = dialog.getWindow();
        if (window != null) dialog.getWindow().setDimAmount(0.85f);
        // Copying the current attributes first keeps the other window settings, so only the width
        // changes to fill the screen.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);
        if (type == 0 && news != null) {
            // The image is expected in the app's external cache as "<imageId>.jpg", e.g. id 12
            // gives 12.jpg; when the file is missing the background is left unchanged.
            File file = new File(activity.getExternalCacheDir(), news.getImageId() + ".jpg");
            if (file.exists()) {
                LinearLayoutCompat background = dialog.findViewById(R.id.dialog_news_background);
                background.setBackground(new BitmapDrawable(activity.getResources(), BitmapFactory.decodeFile(file.toString())));
            }
        } else if (type == 1) {
            // runOnUiThread runs the block at once when already on the UI thread and posts it
            // otherwise, so the view is only touched on that thread.
            activity.runOnUiThread(() -> {
                LinearLayoutCompat background = dialog.findViewById(R.id.dialog_news_background);
                background.setBackground(image);
            });
        }
        AppCompatTextView dateNews = dialog.findViewById(R.id.dialog_news_date);
        if (type == 0 && news != null) dateNews.setText(news.getDate());
        else if (type == 1) dateNews.setVisibility(View.GONE);
        AppCompatTextView nameNews = dialog.findViewById(R.id.dialog_news_name);
        if (type == 0 && news != null) nameNews.setText(news.getName());
        else if (type == 1) nameNews.setText(title);
        AppCompatTextView textNews = dialog.findViewById(R.id.dialog_news_text);
        if (type == 0 && news != null) textNews.setText(news.getText());
        else if (type == 1) textNews.setText(content);
        // Lets long news text scroll inside the text view itself.
        textNews.setMovementMethod(new ScrollingMovementMethod());
        AppCompatButton cancelButton = dialog.findViewById(R.id.dialog_news_button_close);
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}

/*
 * Immutable holder of one news entry: date, title, body text, the decoded image and the id of its
 * image. The row adapter uses only the image, name and date.
 */
package app.launcher.core.tabs.news;

import android.graphics.drawable.Drawable;

/**
 * One news entry with the image its row shows; imageId names the cached image file.
 */
public final class NewsItem {
    public final String date;
    public final String name;
    public final String text;
    public final Drawable image;
    public final String imageId;

    public NewsItem(String date, String name, String text, Drawable image, String imageId) {
        this.date = date;
        this.name = name;
        this.text = text;
        this.image = image;
        this.imageId = imageId;
    }

    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public Drawable getImage() {
        return image;
    }

    public String getImageId() {
        return imageId;
    }
}

/*
 * Binds a list of NewsItem to rows of the item_news layout. For each position, getView reuses or
 * inflates a row, then fills its image, name and date from the entry at that position.
 */
package app.launcher.core.tabs.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.zennetec.launcher.R;

import java.util.ArrayList;

/**
 * Shows each news entry as a row with its image, name and date.
 */
public final class NewsAdapter extends ArrayAdapter<NewsItem> {
    public NewsAdapter(Context context, ArrayList<NewsItem> news) {
        super(context, R.layout.item_news, news);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, because all three views are overwritten below. Inflating
        // with attachToRoot false leaves adding the row to the list itself.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_news, parent, false);
        NewsItem news = getItem(position);
        ((AppCompatImageView) row.findViewById(R.id.item_news_image)).setImageDrawable(news.getImage());
        ((AppCompatTextView) row.findViewById(R.id.item_news_name)).setText(news.getName());
        ((AppCompatTextView) row.findViewById(R.id.item_news_date)).setText(news.getDate());
        return row;
    }
}

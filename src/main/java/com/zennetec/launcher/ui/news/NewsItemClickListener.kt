/*
 * Opens a NewsDialog in the given activity for the tapped row's NewsItem, taken from the adapter
 * by position.
 */
package com.zennetec.launcher.ui.news

import android.view.View
import android.widget.AdapterView
import androidx.fragment.app.FragmentActivity
import app.dialogs.NewsDialog
import app.launcher.core.tabs.news.NewsAdapter

class NewsItemClickListener(private val newsAdapter: NewsAdapter, private val validActivity: FragmentActivity): AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val news = newsAdapter.getItem(position)
        
        // A null item at that position opens nothing.
        if (news != null) {
            val dialogNews = NewsDialog()
            dialogNews.show(validActivity, 0, news, null, null, null)
        }
    }
}

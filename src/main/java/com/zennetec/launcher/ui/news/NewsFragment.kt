/*
 * Shows the news tab: a list of NewsItem rows and a button that opens Launcher.communityUrl. Once
 * the view exists and a context and activity are available, a background thread loads the news
 * JSON. It fetches it from the network and caches it, or reads the cached copy when offline, then
 * adds one row per complete entry with a cached or placeholder image. A second pass over the same
 * entries swaps in images from the cache or downloads them, finding each entry's row through
 * rowOfEntry. Every list change runs on the UI thread through runOnUiThread.
 */
package com.zennetec.launcher.ui.news

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.Fragment
import app.launcher.core.Result
import app.launcher.core.Launcher
import app.launcher.core.FragmentResultsKt.exhaustive
import app.launcher.core.FragmentResultsKt.loadServerUrls
import app.launcher.core.FragmentResultsKt.requireActivityResult
import app.launcher.core.FragmentResultsKt.requireContextResult
import app.launcher.core.tabs.news.NewsAdapter
import app.launcher.core.tabs.news.NewsItem
import com.zennetec.launcher.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class NewsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_news, container, false)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        val contextResult = requireContextResult(this)
        // If either the context or the activity result is not a Success, nothing is set up and the
        // list stays empty.
        if (contextResult is Result.Success) {
            val context = contextResult.value
            val validContext = exhaustive(context)
            val activityResult = requireActivityResult(this)
            if (activityResult is Result.Success) {
                val activity = activityResult.value
                val validActivity = exhaustive(activity)

                val vk = view.findViewById<AppCompatImageButton>(R.id.vk_news)
                val newsList = view.findViewById<ListView>(R.id.listview_news)

                vk.setOnClickListener {
                    val openURL = Intent(Intent.ACTION_VIEW)
                        openURL.data = Uri.parse(Launcher.communityUrl)
                    startActivity(openURL)
                }

                val arrayOfNews = ArrayList<NewsItem>()
                // The row in arrayOfNews of each news entry shown: an entry that lacks a field gets
                // none. Read and written on the UI thread only.
                val rowOfEntry = HashMap<Int, Int>()

                val newsAdapter = NewsAdapter(validContext, arrayOfNews)
                    newsList.adapter = newsAdapter
                    // Clicks go to NewsItemClickListener, which reads the tapped item from this
                    // same adapter.
                    newsList.onItemClickListener = NewsItemClickListener(newsAdapter, validActivity)

                thread {
                    try {
                        val jsonArray: JSONArray
                        if (Launcher.isNetworkAvailable(validContext)) {
                            // The news URL is loaded from the server URL list only when it is not
                            // yet known.
                            if (Launcher.newsUrl == null) {
                                loadServerUrls(validContext)
                            }

                            val url = URL(Launcher.newsUrl)
                            val storedData = url.readText()
                            val jsonObject = JSONObject(storedData)

                            // Every online load overwrites the cached JSON, which is what the
                            // offline branch reads back.
                            Launcher.CacheFiles.saveNewsJson(validContext.externalCacheDir, jsonObject.toString())
                            jsonArray = jsonObject.getJSONArray("news")
                        }
                        else { jsonArray = JSONObject(Launcher.CacheFiles.loadNewsJson(validContext.externalCacheDir)).getJSONArray("news") }

                        // First pass: rows are queued in entry order, each with an image_id only
                        // when its file is already cached, otherwise with a placeholder and a null
                        // id.
                        for (i in 0 until jsonArray.length()) {
                            try {
                                val currentListObject = jsonArray.getJSONObject(i)

                                // Throws JSONException for a rejected id, so that entry is skipped
                                // like one with a missing field.
                                val imageFile = cachedImageFile(validContext.externalCacheDir, currentListObject.getString("image_id"))

                                if (imageFile.exists()) {
                                    val bmp = BitmapFactory.decodeFile(imageFile.toString())
                                    val roundedImage = RoundedBitmapDrawableFactory.create(resources, bmp)
                                    roundedImage.cornerRadius = 65F
                                    validActivity.runOnUiThread {
                                        try {
                                            newsAdapter.add(NewsItem(currentListObject.getString("date"), currentListObject.getString("title"), currentListObject.getString("content"), roundedImage, currentListObject.getString("image_id")))
                                            // The row is taken as the last index right after add,
                                            // so this relies on the adapter adding to arrayOfNews
                                            // itself. For example, if entry 1 lacks a title,
                                            // entries 0 and 2 get rows 0 and 1, and entry 1 gets
                                            // no row.
                                            rowOfEntry[i] = arrayOfNews.size - 1
                                        } catch (e: Exception) { }
                                    }
                                }
                                else {
                                    val bmp = BitmapFactory.decodeResource(resources, R.drawable.ic_static_image)
                                    val roundedImage = RoundedBitmapDrawableFactory.create(resources, bmp)
                                    roundedImage.cornerRadius = 65F
                                    validActivity.runOnUiThread {
                                        try {
                                            newsAdapter.add(NewsItem(currentListObject.getString("date"), currentListObject.getString("title"), currentListObject.getString("content"), roundedImage, null))
                                            rowOfEntry[i] = arrayOfNews.size - 1
                                        } catch (e: java.lang.Exception) { }
                                    }
                                }

                            } catch (e: JSONException) { }
                        }

                        // Replace the placeholder images with cached or downloaded ones
                        for (listIndex in 0 until jsonArray.length()) {
                            try {
                                val jsonListItem = jsonArray.getJSONObject(listIndex)
                                val imageFile = cachedImageFile(validContext.externalCacheDir, jsonListItem.getString("image_id"))

                                if (imageFile.exists()) {
                                    val roundedImage = RoundedBitmapDrawableFactory.create(resources, imageFile.path)
                                    roundedImage.cornerRadius = 65F
                                    validActivity.runOnUiThread {
                                        try {
                                            // Entries that got no row in the first pass are
                                            // skipped. These runnables are posted after all
                                            // first-pass ones from the same thread, so the lookup
                                            // runs after the adds.
                                            val row = rowOfEntry[listIndex] ?: return@runOnUiThread
                                            arrayOfNews[row] = NewsItem(jsonListItem.getString("date"), jsonListItem.getString("title"), jsonListItem.getString("content"), roundedImage, jsonListItem.getString("image_id"))
                                            newsAdapter.notifyDataSetChanged()
                                        } catch (e: JSONException) {

                                        }
                                    }
                                }
                                else {
                                    // org.json returns the text null for a JSON null, so an entry
                                    // with no image URL keeps its placeholder.
                                    if (jsonListItem.getString("image") != "null") {
                                        val httpURLConnection = URL(jsonListItem.getString("image")).openConnection() as HttpURLConnection
                                        httpURLConnection.doInput = true
                                        httpURLConnection.connect()
                                        val input = httpURLConnection.inputStream
                                        // A stream that cannot be decoded gives no bitmap, and the
                                        // next call then throws, which the per-entry catch logs.
                                        val bitmap = input.use { BitmapFactory.decodeStream(it) }
                                        httpURLConnection.disconnect()

                                        val byteArrayOutputStream = ByteArrayOutputStream()
                                        // Re-encoded as JPEG at quality 100 to match the .jpg name
                                        // that cachedImageFile builds.
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)

                                        // createNewFile returns false if the file already exists,
                                        // in which case nothing is written and the downloaded
                                        // bitmap is only shown.
                                        if (imageFile.createNewFile()) {
                                            val fileOutputStream = FileOutputStream(imageFile)
                                            fileOutputStream.write(byteArrayOutputStream.toByteArray())
                                            fileOutputStream.close()
                                        }

                                        val roundedImage = RoundedBitmapDrawableFactory.create(resources, bitmap)
                                        roundedImage.cornerRadius = 65F
                                        validActivity.runOnUiThread {
                                            try {
                                                val row = rowOfEntry[listIndex] ?: return@runOnUiThread
                                                arrayOfNews[row] = NewsItem(jsonListItem.getString("date"), jsonListItem.getString("title"), jsonListItem.getString("content"), roundedImage, jsonListItem.getString("image_id"))
                                                newsAdapter.notifyDataSetChanged()
                                            } catch (e: JSONException) { }
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                // one image that fails leaves the others to load
                                Launcher.writeLog(validContext, 'e', e.toString())
                            }
                        }

                    } catch (e: Exception) { Launcher.writeLog(validContext, 'e', e.toString()) }
                }
            }
        }
    }

    /**
     * Maps an image id to id.jpg in the cache directory and rejects any id whose canonical path
     * falls outside it, for example one starting with ../. A null cacheDir is compared against the
     * current directory's path. Throwing JSONException lets the callers' existing catches skip the
     * entry.
     */
    private fun cachedImageFile(cacheDir: File?, imageId: String): File {
        val imageFile = File(cacheDir, "$imageId.jpg")
        val basePath = (cacheDir ?: File("")).canonicalPath
        // Adding the separator keeps a sibling such as cache2 from passing the prefix test meant
        // for cache.
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        if (!imageFile.canonicalPath.startsWith(prefix)) {
            throw JSONException("Invalid image id: $imageId")
        }
        return imageFile
    }

    fun releaseViews() { 
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.releaseViews()
    }
}

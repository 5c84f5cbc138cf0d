/*
 * Shows the play tab: a news card loaded from a remote JSON object, or from a cached copy when
 * offline, and a list of game servers whose status is queried over the network. onViewCreated does
 * all the wiring: it resolves the context and activity, binds the views, then starts one
 * background thread for the news and one for the server list, sets up pull-to-refresh and starts a
 * repeating timer. The address list servers is shared by these threads under its lock, while the
 * rows in values are changed only on the UI thread. The resumed flag, set by onResume and onPause,
 * gates the timer's queries, and onDestroyView cancels the timer.
 */
package com.zennetec.launcher.ui.play

import android.content.Intent
import android.content.res.ColorStateList
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.gesture.GestureLibrary
import android.gesture.GestureOverlayView
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.launcher.core.Launcher
import app.launcher.core.Result
import app.launcher.core.FragmentResultsKt.loadServerUrls
import app.launcher.core.FragmentResultsKt.requireActivityResult
import app.launcher.core.FragmentResultsKt.requireContextResult
import app.splash.samp.QueryType
import app.splash.samp.SampQueryClient
import app.dialogs.NewsDialog
import app.dialogs.PlayToDialog
import app.dialogs.ServerInfoDialog
import app.launcher.core.tabs.servers.ServerEntry
import app.launcher.core.tabs.servers.ServerListAdapter
import com.zennetec.launcher.R

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.Timer

import kotlin.concurrent.fixedRateTimer
import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

class PlayFragment : Fragment(), GestureOverlayView.OnGesturePerformedListener {
    /**
     * Written by onResume and onPause and read by the timer task, so the timer keeps ticking while
     * the fragment is paused but skips its queries until the fragment resumes.
     */
    private var resumed = false
    /**
     * The refresh timer of the current view, cancelled when the view is destroyed.
     */
    private var refreshTimer: Timer? = null
    /**
     * Assigned in onViewCreated. The gesture listener is registered only after load() succeeds, so
     * it is initialized whenever onGesturePerformed runs.
     */
    private lateinit var gestureLibrary: GestureLibrary
    /**
     * Set only once both the context and the activity results succeed. Every background thread
     * below posts its view changes through this activity's runOnUiThread.
     */
    private lateinit var validActivity: FragmentActivity

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_play, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A Failure from either lookup returns at once, so the view stays empty, no thread or
        // timer starts, and refreshTimer stays null. The null-safe cancel in onDestroyView handles
        // that case.
        when (val contextResult = requireContextResult(this)) {
            is Result.Failure -> return
            is Result.Success -> {
                val validContext = contextResult.value
                when (val activityResult = requireActivityResult(this)) {
                    is Result.Failure -> return
                    is Result.Success -> {
                        validActivity = activityResult.value
                        val communityButton: AppCompatImageButton = view.findViewById(R.id.vk_play)
                        val serverList: ListView = view.findViewById(R.id.listview_servers)
                        val refreshLayout: SwipeRefreshLayout = view.findViewById(R.id.refresh_servers)
                        val newsImage: AppCompatImageView = view.findViewById(R.id.image_news)
                        val newsName: AppCompatTextView = view.findViewById(R.id.play_news_name)
                        val newsDescription: AppCompatTextView = view.findViewById(R.id.play_news_desc)
                        val newsLayout: RelativeLayout = view.findViewById(R.id.layout_news)

                        // Opens Launcher.communityUrl with an ACTION_VIEW intent, which the system
                        // routes to whatever app handles that URI.
                        communityButton.setOnClickListener {
                            val urlIntent= Intent(Intent.ACTION_VIEW)
                            urlIntent.data = Uri.parse(Launcher.communityUrl)
                            startActivity(urlIntent)
                        }

                        val gestureOverlay: GestureOverlayView = view.findViewById(R.id.gestures)

                        // If load() returns false, the overlay gets no listener, so drawn gestures
                        // are ignored.
                        gestureLibrary = GestureLibraries.fromRawResource(validContext, R.raw.gestures)
                        if (gestureLibrary.load()) {
                            gestureOverlay.addOnGesturePerformedListener(this)
                        }
                        // The news thread does its network and file work off the UI thread. Any
                        // failure here, such as no connection, a missing key, bad JSON or a
                        // missing cache file, ends in the outer catch, which hides the image and
                        // logs the error.
                        thread {
                            val hideNewsImage = Runnable {
                                newsImage.visibility = View.GONE
                            }
                            try {
                                val result = if (Launcher.isNetworkAvailable(validContext)) {
                                    // loadServerUrls is expected to fill Launcher.newsUrl. If the
                                    // URL is still null after that, the URL constructor below
                                    // throws, and the outer catch handles it.
                                    if (Launcher.newsUrl == null) {
                                        loadServerUrls(validContext)
                                    }
                                    val url = URL(Launcher.newsUrl)
                                    val jsonString = url.readText()
                                    JSONObject(jsonString).getJSONObject("actual_news")
                                } else {
                                    // When there is no network, the cached news JSON in
                                    // externalCacheDir is used, and it must hold the same
                                    // "actual_news" object.
                                    val jsonString = Launcher.CacheFiles.loadNewsJson(validContext.externalCacheDir)
                                    JSONObject(jsonString).getJSONObject("actual_news")
                                }
                                // When "visibility" is false, the layout is never made visible and
                                // no click listener is set.
                                if (result.getBoolean("visibility")) {
                                    // The fields are collected into builders, so a missing key
                                    // keeps whatever was read before it. For example, without
                                    // "content", title and description stay filled in, the error
                                    // is logged, and the card is still shown with an empty dialog
                                    // body.
                                    val title = StringBuilder()
                                    val description = StringBuilder()
                                    val content = StringBuilder()
                                    try {
                                        title.append(result.getString("title"))
                                        description.append(result.getString("description"))
                                        content.append(result.getString("content"))
                                    } catch (e: Exception) {
                                        // Execution continues after this catch, so the image may
                                        // still be loaded below and set as the background, even
                                        // though it was hidden here.
                                        validActivity.runOnUiThread(hideNewsImage)
                                        Launcher.writeLog(validContext, 'e', e.toString())
                                    }
                                    // The builders are passed as CharSequence text, and they are
                                    // complete before this is posted.
                                    validActivity.runOnUiThread {
                                        newsName.text = title
                                        newsDescription.text = description
                                    }
                                    // The cached image is named after "image_id". A missing
                                    // "image_id" makes getString throw, which goes to the outer
                                    // catch.
                                    val imageCache = File (validContext.externalCacheDir, "${result.getString("image_id")}.jpg")
                                    if (imageCache.exists()) {
                                        // The cached image is decoded straight from its file path,
                                        // so this branch makes no network request.
                                        val roundedImage = RoundedBitmapDrawableFactory.create(
                                            resources,
                                            imageCache.path
                                        )
                                        // The radius is in pixels of the drawable, the same as in
                                        // the download branch.
                                        roundedImage.cornerRadius = 65f
                                        // On API 21 and up, a white ripple with no mask is drawn
                                        // over the rounded image to give touch feedback. Older
                                        // versions get the plain rounded image.
                                        val rippleDrawable =
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                RippleDrawable(ColorStateList.valueOf(Color.WHITE), roundedImage, null)
                                            } else {
                                                roundedImage
                                            }
                                        validActivity.runOnUiThread {
                                            newsImage.background = rippleDrawable
                                        }
                                    } else {
                                        // org.json's getString returns a JSON null as the text
                                        // "null", so this comparison is what hides the image when
                                        // the server sends no image.
                                        if (result.getString("image") != "null") {
                                            val url = URL(result.getString("image"))
                                            val conn = url.openConnection() as HttpURLConnection
                                            conn.doInput = true
                                            conn.connect()
                                            // decodeStream returns null for data it cannot decode.
                                            // The compress call below would then throw, and the
                                            // outer catch would hide the image.
                                            val newsBitmap = conn.inputStream.use { BitmapFactory.decodeStream(it) }
                                            conn.disconnect()
                                            val baos = ByteArrayOutputStream()
                                            // The downloaded bitmap is re-encoded as JPEG at
                                            // quality 100. createNewFile writes it only if no file
                                            // existed yet, so the next run takes the cached branch
                                            // above.
                                            newsBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                                            if (imageCache.createNewFile()) {
                                                val fos = FileOutputStream(imageCache)
                                                fos.write(baos.toByteArray())
                                                fos.close()
                                            }
                                            // The bitmap already in memory is used here, so the
                                            // file that was just written is not read back.
                                            val roundedImage = RoundedBitmapDrawableFactory.create(resources, newsBitmap)
                                            roundedImage.cornerRadius = 65f
                                            val rippleDrawable =
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                    RippleDrawable(ColorStateList.valueOf(Color.WHITE), roundedImage, null)
                                                } else {
                                                    roundedImage
                                                }
                                            validActivity.runOnUiThread {
                                                newsImage.background = rippleDrawable
                                            }
                                        } else {
                                            validActivity.runOnUiThread(hideNewsImage)
                                        }
                                    }
                                    validActivity.runOnUiThread {
                                        // The click reads the image from the cache path at click
                                        // time. If no cache file was written, createFromPath
                                        // yields null and the dialog gets no image.
                                        newsLayout.setOnClickListener {
                                            NewsDialog().show(
                                                validActivity, 1, null,
                                                BitmapDrawable.createFromPath(imageCache.toString()),
                                                title.toString(), content.toString()
                                            )
                                        }
                                        newsLayout.visibility = View.VISIBLE
                                    }
                                }
                            } catch (e: Exception) {
                                // The same hiding runnable is reused for every failure in the news
                                // thread.
                                validActivity.runOnUiThread(hideNewsImage)
                                Launcher.writeLog(validContext, 'e', e.toString())
                            }
                        }

                        // Holds the "host:port" strings shared by the startup, pull-to-refresh and
                        // timer threads, changed only under its lock; the refresh and the timer
                        // query a copy. Row i of values always belongs to servers[i].
                        val servers = ArrayList<String>()

                        // values backs the adapter. adapter.add is used to grow it, and rows are
                        // replaced by index only on the UI thread.
                        val values = ArrayList<ServerEntry>()
                        val adapter = ServerListAdapter(validContext, values)
                        serverList.adapter = adapter
                        // getItem may return null, and then the click is ignored. Otherwise the
                        // tapped entry is passed to ServerInfoDialog.
                        serverList.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                            val item = adapter.getItem(position)
                            if (item != null) {
                                ServerInfoDialog().show(validActivity, item)
                            }
                        }

                        // The startup thread first fills the list from the cached server JSON so
                        // rows appear at once, then hands the remote fetch and the queries to an
                        // inner thread.
                        thread {
                            try {
                                var existsCache = false
                                var jsonArray: JSONArray
                                try {
                                    jsonArray = JSONArray(Launcher.CacheFiles.loadServersJson(validContext.externalCacheDir))
                                    // An empty cached array leaves existsCache false, so rows are
                                    // then appended only as queries finish.
                                    if (jsonArray.length() > 0) {
                                        for (i in 0 until jsonArray.length()) {
                                            val id = jsonArray.getString(i)
                                            synchronized(servers) { servers.add(id) }

                                            // Each placeholder row is posted separately. Its blank
                                            // fields are shown until a query replaces the row.
                                            validActivity.runOnUiThread {
                                                adapter.add(ServerEntry(id, false, "", "0 / 0", "", 0, 0))
                                            }
                                        }
                                        existsCache = true
                                    }
                                } catch (e: Exception) {
                                    // no usable cached server list yet
                                }

                                // This inner thread runs on its own, so it catches and logs
                                // its own exceptions, such as a failed fetch or an entry
                                // without a port.
                                thread {
                                    try {
                                        // When offline, servers keeps the cached addresses, and
                                        // the loop below still queries them.
                                        if (Launcher.isNetworkAvailable(validContext)) {
                                            if (Launcher.serversUrl == null) {
                                                loadServerUrls(validContext)
                                            }
                                            val url = URL(Launcher.serversUrl)
                                            val jsonString = url.readText()
                                            jsonArray = JSONArray(jsonString)

                                            // The fresh list is saved before servers is replaced,
                                            // so the next offline start shows this list.
                                            Launcher.CacheFiles.saveServersJson(validContext.externalCacheDir, jsonArray.toString())
                                            // The cached list is replaced by the remote one here,
                                            // while values still holds the rows built from the cache.
                                            // Rows are matched to servers only by index, so they pair
                                            // up only while both lists keep the same order.
                                            synchronized(servers) {
                                                servers.clear()
                                                for (i in 0 until jsonArray.length()) {
                                                    servers.add(jsonArray.getString(i))
                                                }
                                            }
                                        }

                                        // Servers are queried one after another, so a slow or
                                        // unreachable host delays every host after it. Each
                                        // address is split on ":", with part 0 as the host and
                                        // part 1 as the port. An address without a port fails
                                        // toInt or the index and stops the loop.
                                        for (index in 0 until servers.size) {
                                            val split = servers[index].split(":").toTypedArray()
                                            val protocol = SampQueryClient(validContext, split[0], split[1].toInt())
                                            protocol.request(QueryType.Information)
                                            protocol.request(QueryType.Ping)
                                            protocol.close()

                                            // result is true only when a server reports nonzero
                                            // max players and no password. For example, 50 max
                                            // players and not passworded gives true, while 0 max
                                            // players gives false.
                                            val result = protocol.maxPlayers != 0 && !protocol.passworded

                                            // With a cache, rows already exist and are updated in
                                            // place by index; a server past the cached ones gets its
                                            // row first. Without one, rows are appended in query
                                            // order, so values ends up in the same order as servers
                                            // either way.
                                            if (existsCache) {
                                                validActivity.runOnUiThread {
                                                    if (index >= values.size) {
                                                        adapter.add(ServerEntry(servers[index], false, "", "0 / 0", "", 0L, 0))
                                                    }
                                                    // An empty hostname counts as a failed query. Once a
                                                    // row's count passes 5, which is its sixth counted
                                                    // failure, the row is replaced by a blank entry with
                                                    // 0 as its last argument.
                                                    if (protocol.hostname == "") {
                                                        val server = values[index]
                                                        server.failedCount = server.failedCount + 1
                                                    }

                                                    if (values[index].failedCount > 5) {
                                                        values[index] = ServerEntry(servers[index], false, "", "0 / 0", "", 0L, 0)
                                                    } else {
                                                        if (protocol.hostname != "") {
                                                            values[index] = ServerEntry(servers[index], result, protocol.hostname, "${protocol.players} / ${protocol.maxPlayers}", protocol.gamemode, protocol.ping, 0)
                                                            // This branch notifies only after a successful
                                                            // update. The blank replacement above is redrawn
                                                            // only on the next notify.
                                                            adapter.notifyDataSetChanged()
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Without a cache, rows are appended in the order
                                                // queries finish. Because the queries run one after
                                                // another, that is the order of servers.
                                                validActivity.runOnUiThread {
                                                    adapter.add(ServerEntry(servers[index], result, protocol.hostname, "${protocol.players} / ${protocol.maxPlayers}", protocol.gamemode, protocol.ping, 0))
                                                }
                                            }
                                        }
                                    } catch (e: Exception) {
                                        Launcher.writeLog(validContext, 'e', e.toString())
                                    }
                                }
                            } catch (e: Exception) {
                                Launcher.writeLog(validContext, 'e', e.toString())
                            }
                        }
                        // Pull-to-refresh queries a snapshot of the addresses on a new thread, so
                        // a concurrent replacement of servers does not change the list mid-loop.
                        refreshLayout.setOnRefreshListener {
                            thread {
                                // A failed query, such as one of an entry without a port, is logged
                                // and the spinner still stops.
                                try {
                                    // When offline, nothing is queried, but the spinner is still
                                    // stopped below.
                                    if (Launcher.isNetworkAvailable(validContext)) {
                                        val addresses = synchronized(servers) { ArrayList(servers) }
                                        for (index in 0 until addresses.size) {
                                            val split = addresses[index].split(":").toTypedArray()
                                            val protocol = SampQueryClient(validContext, split[0], split[1].toInt())
                                            protocol.request(QueryType.Information)
                                            protocol.request(QueryType.Ping)
                                            protocol.close()

                                            val result = protocol.maxPlayers != 0 && !protocol.passworded

                                            // The failure count grows and rows are replaced on the
                                            // UI thread, which alone reads and changes the rows.
                                            validActivity.runOnUiThread {
                                                try {
                                                    if (protocol.hostname == "") {
                                                        val server = values[index]
                                                        server.failedCount = server.failedCount + 1
                                                    }
                                                    if (values[index].failedCount > 5) {
                                                        values[index] = ServerEntry(addresses[index], false, "", "0 / 0", "", 0L, 0)
                                                    } else {
                                                        if (protocol.hostname != "") {
                                                            values[index] = ServerEntry(addresses[index], result, protocol.hostname, "${protocol.players} / ${protocol.maxPlayers}", protocol.gamemode, protocol.ping, 0)
                                                        }
                                                    }
                                                } catch (e: Exception) {
                                                    // the entry may be gone by now
                                                }
                                            }
                                        }
                                        // One notify follows all the row updates. Runnables posted
                                        // from one thread run in order, so it runs after all of
                                        // them.
                                        validActivity.runOnUiThread {
                                            adapter.notifyDataSetChanged()
                                        }
                                    }
                                } catch (e: Exception) {
                                    Launcher.writeLog(validContext, 'e', e.toString())
                                }
                                // This sits outside the try, so it runs after a success, a failure
                                // or the offline case alike.
                                validActivity.runOnUiThread {
                                    refreshLayout.isRefreshing = false
                                }
                            }
                        }
                        // The first run comes 7000 ms after creation and then every 7000 ms. The
                        // timer thread is not a daemon, so the timer is cancelled with the view.
                        refreshTimer = fixedRateTimer("update_servers_data_timer", false, 7000L, 7000L) {
                            try {
                                if (Launcher.isNetworkAvailable(validContext)) {
                                    // Queries are skipped while the fragment is paused. Otherwise
                                    // each tick does the same snapshot query and row update as
                                    // pull-to-refresh.
                                    if (resumed) {
                                        val addresses = synchronized(servers) { ArrayList(servers) }
                                        for (index in 0 until addresses.size) {
                                            val split = addresses[index].split(":").toTypedArray()
                                            val protocol = SampQueryClient(validContext, split[0], split[1].toInt())
                                            protocol.request(QueryType.Information)
                                            protocol.request(QueryType.Ping)
                                            protocol.close()

                                            val result = protocol.maxPlayers != 0 && !protocol.passworded

                                            validActivity.runOnUiThread {
                                                try {
                                                    if (protocol.hostname == "") {
                                                        val server = values[index]
                                                        server.failedCount = server.failedCount + 1
                                                    }
                                                    if (values[index].failedCount > 5) {
                                                        values[index] = ServerEntry(addresses[index], false, "", "0 / 0", "", 0L, 0)
                                                    } else {
                                                        if (protocol.hostname != "") {
                                                            values[index] = ServerEntry(addresses[index], result, protocol.hostname, "${protocol.players} / ${protocol.maxPlayers}", protocol.gamemode, protocol.ping, 0)
                                                        }
                                                    }
                                                } catch (e: Exception) {
                                                    // the entry may be gone by now
                                                }
                                            }
                                        }
                                        // As with refresh, a single notify is queued after every
                                        // row update from this tick.
                                        validActivity.runOnUiThread {
                                            adapter.notifyDataSetChanged()
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                // an uncaught exception would end the timer for good
                                Launcher.writeLog(validContext, 'e', e.toString())
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * recognize returns the predictions with the best score first, so only the top match is
     * checked. It must score above 1.0 and be named "circle" to open PlayToDialog.
     */
    override fun onGesturePerformed(overlay: GestureOverlayView, gesture: Gesture) {
        val predictions = gestureLibrary.recognize(gesture)

        if (predictions.size > 0) {
            val prediction = predictions[0]
            if (prediction.score > 1.0) {
                if (prediction.name == "circle") PlayToDialog().show(validActivity)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This re-enables the timer's queries from the next tick.
        resumed = true
    }

    override fun onPause() {
        super.onPause()
        // Ticks that start while paused skip the network work, but a tick already running finishes
        // its loop.
        resumed = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // cancel stops future ticks only. A tick that is running finishes, and its UI posts still
        // go through validActivity.
        refreshTimer?.cancel()
    }
}

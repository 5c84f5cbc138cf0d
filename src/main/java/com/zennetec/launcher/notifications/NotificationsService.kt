/*
 * Runs two repeating timers that turn server notices into system notifications. The first fetches
 * a list of URLs, then the notifications file it names, parses each entry into a TextEntry and
 * stops itself after the first full fetch. The second goes through the shared list every three
 * minutes. It shows each entry whose date range contains the current time and whose uuid is not
 * yet flagged in the zennetec-notifications preferences. showNotification sets that flag, so each
 * uuid appears at most once.
 */
package com.zennetec.launcher.notifications

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.launcher.core.Launcher
import app.splash.model.TextEntry
import com.zennetec.launcher.R
import com.zennetec.launcher.SplashActivity
import org.json.JSONException
import org.json.JSONObject
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList

class NotificationsService : IntentService("NotificationService") {
    // filled by the fetch timer while the check timer, on its own thread, reads it
    private val notifications = CopyOnWriteArrayList<TextEntry>()

    override fun onBind(intent: Intent): IBinder? { return null }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Launcher.writeLog(this, 'i', "A timer is started to retrieve notifications data")
        val getNotificationsDataTimer = Timer()
        // Starts at once and repeats every 180000 ms. Without network, or when a request or parse
        // fails, the run ends and the next one tries again.
        getNotificationsDataTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (Launcher.isNetworkAvailable(applicationContext)) {
                    try {
                        Launcher.writeLog(applicationContext, 'i', "Getting a file from the server with links to files (Service)")
                        val serverUrls = URL("http://launcher-api.example/v1_urls.json")
                        val serverData = serverUrls.readText()
                        val serverJSONData = JSONObject(serverData)

                        // The URL is also stored in Launcher.notificationsUrl before it is
                        // fetched.
                        Launcher.notificationsUrl = serverJSONData.getString("URL_NOTIFICATIONS")
                        val serverNotificationUrls = URL(Launcher.notificationsUrl)
                        val serverNotificationData = serverNotificationUrls.readText()
                        val serverNotificationJSONData = JSONObject(serverNotificationData)
                        val jsonArray = serverNotificationJSONData.getJSONArray("notifications")
                        // An entry missing any of its five fields throws inside the inner try and
                        // is skipped, while the others are still added.
                        for (index in 0 until jsonArray.length()) {
                            try {
                                val jsonObject = jsonArray.getJSONObject(index)

                                notifications.add(TextEntry(jsonObject.getString("title"),
                                                                        jsonObject.getString("content"),
                                                                        jsonObject.getString("range-start"),
                                                                            jsonObject.getString("range-end"),
                                                                            jsonObject.getString("uuid")));
                            } catch (e: JSONException) { }
                        }
                        Launcher.writeLog(applicationContext, 'i', "Notifications received (${notifications.size})")
                        // Cancels only this task, and only after a run got through the whole list,
                        // so the list is filled once rather than growing every three minutes.
                        this.cancel()
                    } catch (e: Exception) { Launcher.writeLog(applicationContext, 'e', e.toString()) }
                }
            }
        }, 0, 180000)  // 3 min in millis

        Launcher.writeLog(this, 'i', "Start the timer to check notifications")
        val checkNotificationsTimer = Timer()
        // Also starts at once, so early runs may find the list still empty, and entries first show
        // on the run after the fetch completes.
        checkNotificationsTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                try {
                    for (notification in notifications) {
                        val currentCalendar = Calendar.getInstance()
                        val currentDate: Date  = currentCalendar.time

                        // The pattern is day.month.year-hour:minute:second. An unparsable value
                        // throws, and the outer catch ends the whole pass, skipping the remaining
                        // entries until the next run.
                        val rangeStart = SimpleDateFormat("dd.MM.yyyy-HH:mm:ss", Locale.ENGLISH).parse(notification.getRangeStart())
                        val rangeEnd = SimpleDateFormat("dd.MM.yyyy-HH:mm:ss", Locale.ENGLISH).parse(notification.getRangeEnd())

                        val isShowed = getSharedPreferences("zennetec-notifications", Context.MODE_PRIVATE)
                        // Both bounds are exclusive: at exactly the start or end time the entry is
                        // not shown.
                        if (currentDate.after(rangeStart) && currentDate.before(rangeEnd) && !isShowed.getBoolean(notification.getUUID(), false)) { showNotification(notification) }
                    }
                } catch (e: Exception) { Launcher.writeLog(applicationContext, 'e', e.toString()) }
            }
        }, 0, 180000)

        return START_STICKY_COMPATIBILITY
    }

    override fun onHandleIntent(intent: Intent?) {

    }

    private fun showNotification(notification: TextEntry) {
        val intent = Intent(this, SplashActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent that opens SplashActivity.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val builder = NotificationCompat.Builder(this, "zennetecNotifications")
            builder.setSmallIcon(R.drawable.ic_logo)
            builder.setContentTitle(notification.getTitle())
            builder.setContentText(notification.getContent())
            builder.setContentIntent(pendingIntent)
            builder.setAutoCancel(true)
            builder.setSound(soundUri)


        // The flag is set before posting. apply updates the in-memory preferences at once, so the
        // next check run already sees it.
        val isShowed = getSharedPreferences("zennetec-notifications", Context.MODE_PRIVATE).edit()
            isShowed.putBoolean(notification.getUUID(), true)
            isShowed.apply()

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. The id must match the one given to the builder, and
        // creating the same channel again on later calls has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel("zennetecNotifications", "zennetec Launcher", NotificationManager.IMPORTANCE_HIGH))
        }

        // one id per notification, so that each one stays
        notificationManager.notify(notification.getUUID().hashCode(), builder.build())
    }
}

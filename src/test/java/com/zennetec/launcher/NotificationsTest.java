/*
 * Checks under Robolectric that a boot broadcast starts NotificationsService and that the service
 * posts only fitting notifications. The TestServer rule serves a notifications.json list built
 * here. The service records shown uuids in the "zennetec-notifications" preferences, and the test
 * marks one uuid there before the service runs. The app's logs.txt is polled as the sign that the
 * list was read, and the shadow NotificationManager is inspected for what was posted.
 */
package com.zennetec.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zennetec.launcher.notifications.NotificationReceiver;
import com.zennetec.launcher.notifications.NotificationsService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notifications after boot. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    @Rule
    public final TestServer server = new TestServer();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsTheServiceAndOtherBroadcastsDoNot() {
        // Sent through the application, so registered receivers get it. The await call has an
        // always-true condition and no wait time, and comes before the started-service queue is
        // read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.await(() -> true, 0);
        assertEquals(NotificationsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The boot entry was already taken off the queue above, so null here shows this intent
        // started nothing.
        new NotificationReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * from and to are millisecond offsets from now, formatted in the default time zone. For
     * example, -day and day give a range from yesterday to tomorrow. Title and uuid are pasted in
     * unescaped, so they must not contain quotes.
     */
    private static String notification(String title, long from, long to, String uuid) {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy-HH:mm:ss", Locale.ENGLISH);
        long now = System.currentTimeMillis();
        return "{\"title\":\"" + title + "\",\"content\":\"text of " + title + "\",\"range-start\":\""
                + format.format(new Date(now + from)) + "\",\"range-end\":\"" + format.format(new Date(now + to))
                + "\",\"uuid\":\"" + uuid + "\"}";
    }

    @Test
    public void notificationsInTheirRangeAreShownOncePerUuid() throws Exception {
        // 24 × 3600 × 1000 = 86,400,000 ms.
        long day = 24 * 3600 * 1000L;
        // Three entries: "now" is in range; "past" ended a day ago; "shown" is in range but is
        // marked as shown on the next line.
        server.put("notifications.json", "{\"notifications\":[" + notification("Сейчас", -day, day, "now")
                + "," + notification("Прошло", -2 * day, -day, "past") + "," + notification("Показано", -day, day, "shown") + "]}");
        // commit writes synchronously, so the mark exists before the service starts.
        app.getSharedPreferences("zennetec-notifications", Context.MODE_PRIVATE).edit().putBoolean("shown", true).commit();
        Intent start = new Intent(app, NotificationsService.class);
        NotificationsService service = Robolectric.buildService(NotificationsService.class, start).create().get();
        File log = new File(app.getExternalFilesDir(null), "logs.txt");

        // the service reads the list once, then checks it every 3 minutes from its start
        service.onStartCommand(start, 0, 1);
        // An IOException means the log file is not there yet and counts as not ready.
        assertTrue(Device.await(() -> {
            try {
                return SplashTestBase.read(log).contains("Notifications received (3)");
            } catch (java.io.IOException notYet) {
                return false;
            }
        }, 10000));
        server.after();
        service.onStartCommand(start, 0, 2);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Device.await(() -> shadowOf(manager).size() > 0, 10000));

        // Only "now" qualifies: "past" is out of range and "shown" was already marked.
        assertEquals(1, shadowOf(manager).size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Сейчас", shadowOf(shown).getContentTitle().toString());
        assertEquals("text of Сейчас", shadowOf(shown).getContentText().toString());
        // Tapping the notification opens SplashActivity.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // After cancelAll, a further start must not post "now" again, because its uuid is
        // remembered. The sleep gives any wrong post time to appear.
        manager.cancelAll();
        service.onStartCommand(start, 0, 3);
        Thread.sleep(300);
        assertEquals(0, shadowOf(manager).size());
    }
}

/*
 * Smoke tests that build SplashActivity and MainActivity under Robolectric and check that their
 * layouts hold the expected views. Splash is checked in its initial loading state. MainActivity is
 * checked with the network off, after queued main-thread work has run.
 */
package com.zennetec.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.zennetec.radiorealbutton.RadioRealButtonGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void splashShowsItsStatusViews() {
        // setup drives the activity through create, start and resume.
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_progress_status).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressbar_load).getVisibility());
        // While loading, the status text and progress bar show and the button row stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.buttons).getVisibility());
        assertNotNull(activity.findViewById(R.id.button_lite_game));
    }

    @Test
    public void mainShowsFourTabsAndTheirViews() {
        // Switched offline before the activity is built, so its startup runs as without a
        // connection.
        TestNetwork.offline();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs tasks posted to the main looper during setup before the views are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        BottomNavigationView navigation = activity.findViewById(R.id.nav_view);
        ViewPager pager = activity.findViewById(R.id.nav_pager);
        // Four bottom-menu items must match four pager pages.
        assertEquals(4, navigation.getMenu().size());
        assertEquals(4, pager.getAdapter().getCount());

        // Views from the news, servers, donate and settings pages are all looked up on the
        // activity itself.
        assertTrue(activity.findViewById(R.id.listview_news) instanceof ListView);
        assertNotNull(activity.findViewById(R.id.listview_servers));
        assertNotNull(activity.findViewById(R.id.gestures));
        assertNotNull(activity.findViewById(R.id.donate_servers));
        TabLayout tabs = activity.findViewById(R.id.tabs_settings);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Клиент", tabs.getTabAt(0).getText().toString());
        assertEquals("Графика", tabs.getTabAt(1).getText().toString());
        assertNotNull(activity.findViewById(R.id.text_nickname));
        // The FPS group holds three buttons.
        RadioRealButtonGroup fps = activity.findViewById(R.id.radio_group_fps_settings);
        assertEquals(3, fps.getChildCount());
    }
}

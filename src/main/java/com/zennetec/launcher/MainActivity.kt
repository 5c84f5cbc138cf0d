/*
 * Sets up the main screen: a bottom navigation bar and a ViewPager holding four tabs (news, play,
 * donate and settings), kept in step with each other. It then runs two start-up checks. If the
 * nickname read from the settings ini file is blank, it opens the nickname dialog. If the local
 * launcher version differs from the server's, it opens the update dialog. Switching tabs either
 * way hides the soft keyboard.
 */
package com.zennetec.launcher

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.launcher.core.Launcher
import app.launcher.core.tabs.adapters.FragmentListAdapter
import app.dialogs.ChangeNicknameDialog
import app.dialogs.UpdateDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zennetec.launcher.ui.donate.DonateFragment
import com.zennetec.launcher.ui.news.NewsFragment
import com.zennetec.launcher.ui.play.PlayFragment
import com.zennetec.launcher.ui.settings.SettingsFragment

class MainActivity : AppCompatActivity() {
    /**
     * Set in setupNavigation, which onCreate calls before anything else reads it.
     */
    lateinit var viewPagerAdapter: FragmentListAdapter
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        val navPager: ViewPager = findViewById(R.id.nav_pager)

        setupNavigation(navView, navPager)

        // The nickname comes from the name key of the client section, and a blank value opens the
        // nickname dialog.
        val iniFile = Launcher.IniFile(Environment.getExternalStorageDirectory().toString() + "/SUPREME/SAMP/settings.ini")

        val nickname = iniFile.getString("client", "name")
        val isReturnedStringBlank = Launcher.StringUtils.isBlank(nickname)

        if (isReturnedStringBlank) {
            val changeNicknameDialog = ChangeNicknameDialog()
            changeNicknameDialog.show(this, true, null)
        }

        val serverLauncherVersion = Launcher.serverLauncherVersion
        val launcherVersion = Launcher.ServerConfig.launcherVersion

        // The dialog shows when no local version is known or it differs from the server's, unless
        // the server value is -1: local 12 with server 13 shows it, while server -1 never does.
        if (((launcherVersion == null || serverLauncherVersion != launcherVersion) && Launcher.serverLauncherVersion != -1)
        ) {
            val updateDialog = UpdateDialog()
            updateDialog.showUpdateDialog(this, launcherVersion, Launcher.serverLauncherVersion)
        }
    }

    private fun hideSoftKeyboard() {
        // Uses the decor view's window token, so the keyboard is hidden whichever view in the
        // window holds focus.
        val inputMethodManager: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(this.window.decorView.windowToken, 0)
    }

    private fun setupNavigation(navView: BottomNavigationView, navPager: ViewPager) {
        // Only the visible page is resumed, and the other pages stay created but not resumed.
        viewPagerAdapter = FragmentListAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        navPager.adapter = viewPagerAdapter
        val items = ArrayList<Fragment>()
        items.add(NewsFragment())
        items.add(PlayFragment())
        items.add(DonateFragment())
        items.add(SettingsFragment())
        viewPagerAdapter.setFragments(items)
        // With four pages, a limit of 3 keeps every page alive: from page 0, pages 1 to 3 all fall
        // within the limit, so no tab is rebuilt on switching.
        navPager.offscreenPageLimit = 3
        // Menu ids map to page indexes here, and onPageSelected maps back by menu item position,
        // so the menu order must match the order of the fragment list.
        navView.setOnNavigationItemSelectedListener { item ->
            hideSoftKeyboard()
            when (item.itemId) {
                R.id.navigation_news -> navPager.setCurrentItem(0, false)
                R.id.navigation_play -> navPager.setCurrentItem(1, false)
                R.id.navigation_donate -> navPager.setCurrentItem(2, false)
                R.id.navigation_settings -> navPager.setCurrentItem(3, false)
            }
            return@setOnNavigationItemSelectedListener true
        }
        navPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) { }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

            override fun onPageSelected(position: Int) {
                hideSoftKeyboard()
                navView.menu.getItem(position).isChecked = true
            }
        })
    }
}

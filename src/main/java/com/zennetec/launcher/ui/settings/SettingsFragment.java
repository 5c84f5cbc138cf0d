/*
 * Builds the settings screen. An image button opens Launcher.communityUrl in whatever app handles
 * VIEW intents, and a ViewPager holds the client and graphics settings pages with a TabLayout
 * bound to it.
 */
package com.zennetec.launcher.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zennetec.launcher.R;
import com.zennetec.launcher.ui.settings.client_settings.ClientSettingsFragment;
import com.zennetec.launcher.ui.settings.graphic_settings.GraphicSettingsFragment;

import app.launcher.core.Launcher;

import app.launcher.core.tabs.adapters.SettingsPagerAdapter;

import kotlin.jvm.internal.Intrinsics;

/**
 * Settings screen with client and graphics tabs and a link to the community page.
 */
public final class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewState();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);
        AppCompatImageButton vk = view.findViewById(R.id.vk_settings);
        ViewPager tabsView = view.findViewById(R.id.tabs_view_settings);
        TabLayout tabs = view.findViewById(R.id.tabs_settings);
        vk.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // The implicit VIEW action lets the system choose the app for the parsed URI.
                Intent openURL = new Intent("android.intent.action.VIEW");
                openURL.setData(Uri.parse(Launcher.communityUrl));
                startActivity(openURL);
            }
        });
        // The child fragment manager ties the settings pages to this fragment's lifecycle rather
        // than to the activity's.
        FragmentManager fragmentManager = getChildFragmentManager();
        Intrinsics.checkExpressionValueIsNotNull(fragmentManager, "childFragmentManager");
        // With this behavior only the page in view is moved to the resumed state; the other pages
        // stop at started.
        SettingsPagerAdapter viewPagerAdapter = new SettingsPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // Adds the client page, then the graphics page, each with a title string.
        viewPagerAdapter.addFragment(new ClientSettingsFragment(), "Клиент");
        viewPagerAdapter.addFragment(new GraphicSettingsFragment(), "Графика");
        Intrinsics.checkExpressionValueIsNotNull(tabsView, "tabsView");
        tabsView.setAdapter(viewPagerAdapter);
        // Creates one tab per adapter page, labelled with the adapter's page titles, and keeps tab
        // selection and page swipes in sync.
        tabs.setupWithViewPager(tabsView);
    }

    public void clearViewState() {
    }

}

/*
 * Hosts the app's main screen: a ViewPager of five fragments with a TabLayout tied to it.
 * MainPagerAdapter maps each position to one fragment and one title, and each fragment is created
 * with its own position as its argument. The tabs take their labels from getPageTitle through
 * setupWithViewPager.
 */
package com.solvarex.plain.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.solvarex.plain.R;
import com.solvarex.plain.fragments.Chats;
import com.solvarex.plain.fragments.Favourites;
import com.solvarex.plain.fragments.Plains;
import com.solvarex.plain.fragments.Replies;
import com.solvarex.plain.fragments.Tribes;

/**
 * The launcher. Shows the five lists as tabbed pages and opens on Plains.
 */
public class MainActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private TabLayout tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        // All five pages are kept, so each list loads once
        viewPager.setOffscreenPageLimit(4);

        tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        // Position 1 is Plains in getItem below. The adapter must be set before this call, or
        // there is no page to select.
        viewPager.setCurrentItem(1);
    }

    /**
     * FragmentPagerAdapter asks getItem only for a position whose fragment is not already held by
     * the fragment manager.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The positions run from 0 to 4. The default branch serves position 4, so a Favourites
            // page also comes back for any number past the count.
            switch (position) {
                case 0:
                    return Tribes.newInstance(0);
                case 1:
                    return Plains.newInstance(1);
                case 2:
                    return Chats.newInstance(2);
                case 3:
                    return Replies.newInstance(3);
                default:
                    return Favourites.newInstance(4);
            }
        }

        @Override
        public int getCount() {
            // Must match the five cases in getItem and getPageTitle. Raising it without adding
            // cases gives extra Favourites pages.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Same order as getItem, so each tab's label matches its page.
            switch (position) {
                case 0:
                    return getString(R.string.tab_tribes);
                case 1:
                    return getString(R.string.tab_plains);
                case 2:
                    return getString(R.string.tab_chats);
                case 3:
                    return getString(R.string.tab_replies);
                default:
                    return getString(R.string.tab_favourites);
            }
        }
    }
}

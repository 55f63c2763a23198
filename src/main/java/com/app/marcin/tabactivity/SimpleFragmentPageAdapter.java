/*
 * Feeds the tab pager five fragments and their titles. getCount takes its length from the title
 * array, getItem builds a fresh fragment for a position, and getPageTitle looks the title up
 * through the stored context, so the array and the switch must list the pages in the same order.
 */
package com.app.marcin.tabactivity;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Gives the view pager its five pages, in tab order, and each tab its title.
 */
public class SimpleFragmentPageAdapter extends FragmentPagerAdapter {

    private static final int[] TAB_TITLES = {
            R.string.tab_measure,
            R.string.tab_measurements_options,
            R.string.tab_probe_calibration,
            R.string.tab_saved_data,
            R.string.tab_about_app
    };

    private Context mContext;

    public SimpleFragmentPageAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 to 3 have their own cases; 4 and any other value reach the default, the
        // about page.
        switch (position) {
            case 0:
                return new FragmentMeasure();
            case 1:
                return new FragmentMeasurementsOptions();
            case 2:
                return new FragmentProbeCalibration();
            case 3:
                return new FragmentSavedData();
            default:
                return new FragmentAboutApp();
        }
    }

    @Override
    public int getCount() {
        return TAB_TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(TAB_TITLES[position]);
    }
}

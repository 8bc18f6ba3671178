/*
 * Pager adapter that serves a fixed array of fragments by position, with tab titles taken from the
 * contact_detail_tabs string array.
 */
package ru.garvetor.mysender.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ru.garvetor.mysender.R;

public class ContactDetailsPagerAdapter extends FragmentPagerAdapter {
    private Context mContext;

    private Fragment[] mFragments;

    public ContactDetailsPagerAdapter(Context context, FragmentManager fm, Fragment[] fragments) {
        super(fm);
        this.mFragments = fragments;
        this.mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        return  mFragments[position];
    }

    @Override
    public int getCount() {
        return mFragments == null ? 0 : mFragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are looked up by the same position as the fragments, so the string array needs at
        // least as many entries, in the same order.
        return  mContext.getResources().getStringArray(R.array.contact_detail_tabs)[position];
    }
}

/*
 * Supplies the contacts ViewPager with a fixed array of fragments and their tab icons. Page 0 is
 * the main page, with a title and no icon. Every later page must be an IMContactsListFragment,
 * whose getType() indexes IMBean.Type.values() to pick the tab logo.
 */
package ru.garvetor.mysender.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.viewpagerindicator.IconPagerAdapter;

import ru.garvetor.mysender.IMContactsListFragment;
import ru.garvetor.mysender.beans.IMBean;

public class ContactPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter{
	
	private Fragment [] mFragments;
	private Context mContext;
	
	public ContactPagerAdapter(FragmentManager fm, Fragment [] fragments,Context context) {
		super(fm);
		this.mFragments = fragments;
		this.mContext = context;
	}
	
	public int getItemType(int position){
		// Returns -1 for the main page; other positions are cast to IMContactsListFragment, so any
		// other fragment there throws ClassCastException.
		return position==0?-1:((IMContactsListFragment) mFragments[position]).getType();
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments[position];
	}

	@Override
	public int getCount() {
		// A null array gives an empty pager instead of failing.
		return mFragments==null?0:mFragments.length;
	}
	
	
	@Override
	public CharSequence getPageTitle(int position) {				
		switch(position){
			case 0:return  "Основные";
				default: return null;
		}
	}

	@Override
	public int getIconResId(int position) {
		
		// Returning 0 means the main tab has no icon.
		if(position==0){
			return 0;
		}
		else{
			IMContactsListFragment contactsListFragment = (IMContactsListFragment) mFragments[position];
			Log.d("icon?", IMBean.Type.values()[contactsListFragment.getType()].getTitle(mContext));
			return IMBean.Type.values()[contactsListFragment.getType()].getTabLogo(mContext);
		}

	}	
	
	
}

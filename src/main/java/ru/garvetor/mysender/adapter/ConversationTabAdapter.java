/*
 * Feeds the conversation ViewPager with ConversationListFragment pages and gives a tab indicator
 * their titles, icons and unread counts. Page 0 is the titled main tab with no icon. Other pages
 * take their icon from IMBean.Type.values() at the fragment's getType().
 */
package ru.garvetor.mysender.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

import ru.garvetor.mysender.ConversationListFragment;
import ru.garvetor.mysender.R;
import ru.garvetor.mysender.beans.IMBean;
import ru.garvetor.mysender.interfaces.CountIndexTabPageIndicator;

public class ConversationTabAdapter extends FragmentPagerAdapter implements CountIndexTabPageIndicator{
	
	private Context mContext;
	private ArrayList<ConversationListFragment> fragments;
	
	public ConversationTabAdapter(FragmentManager fragmentManager,Context context) {
		super(fragmentManager);
		mContext = context;
		
	}
	
	/**
	 * Stores the list without refreshing; until this is called, getCount is 0.
	 */
	public void setFragments(ArrayList<ConversationListFragment> fragments){
		this.fragments = fragments;
	}

	@Override
	public ConversationListFragment getItem(int position) {		
		return fragments.get(position);
	}	
	
	@Override
	public int getCount() {		
		return fragments==null?0:fragments.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return  (position==0 ? mContext.getResources().getString(R.string.mains) : null);
	}
	
	@Override
	public int getIconResId(int index) {	
		// Index 0 returns 0 for no icon, matching the main tab, which is the only one with a
		// title.
		return index==0 ? 0 : IMBean.Type.values()[fragments.get(index).getType()].getTabLogo(mContext);
	}
	
	@Override
	public int getUnReadMessageCount(int index) {
		// Delegates to the fragment, so the count is whatever that page reports right now.
		return fragments.get(index).getUnReadMessageCount();
	}
	
}

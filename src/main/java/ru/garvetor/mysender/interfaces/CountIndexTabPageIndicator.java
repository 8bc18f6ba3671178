package ru.garvetor.mysender.interfaces;

import com.viewpagerindicator.IconPagerAdapter;

/**
 * Pager adapter that also supplies unread message counts per page
 */
public interface CountIndexTabPageIndicator extends IconPagerAdapter {
	/**
	 * Returns the unread message count for the page at the given index.
	 */
	int getUnReadMessageCount(int index);
}

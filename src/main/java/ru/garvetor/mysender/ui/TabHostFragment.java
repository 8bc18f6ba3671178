/*
 * Shows a set of fragments as swipeable pages under a tab strip. The constructors store the
 * fragment and title arrays. onCreateView builds a ViewPager whose adapter returns those same
 * instances by position, then links a TabLayout that takes its tab labels from the adapter's page
 * titles. After the no-argument constructor the arrays stay null, and the pager shows no pages.
 */
package ru.garvetor.mysender.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.garvetor.mysender.R;

@SuppressLint("ValidFragment")
public class TabHostFragment extends Fragment {
    private View mRootView;
    private ViewPager mPager;
    private RobotoTabPageIndicator mIndicator;

    private String[] mTitles;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private Fragment mFragments[];
    private Boolean isChildFragment = false;

    public TabHostFragment(){
        super();
    }

    public TabHostFragment( Fragment[] fragments, String[] titles,  boolean isChildFrag ) {
        init( fragments, titles, isChildFrag  );
    }


    public TabHostFragment( Fragment[] fragments, String[] titles,  boolean isChildFrag,
                            ViewPager.OnPageChangeListener onPageChangeListener ) {
        init( fragments, titles, isChildFrag  );
        this.mOnPageChangeListener = onPageChangeListener;
    }

    private void init( Fragment[] fragments, String[] titles, boolean isChildFrag ) {
        mFragments = fragments;
        mTitles = titles;
        isChildFragment = isChildFrag;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.tab_host_fragment, container, false);

        mPager = (ViewPager) mRootView.findViewById(R.id.viewpager);
        // ViewPager raises limits below 1 to 1, so one page on each side of the current one is
        // still kept alive.
        mPager.setOffscreenPageLimit( 0 );


        FragmentManager fm;
        // When this fragment sits inside another fragment, the child manager makes the page
        // fragments belong to it.
        if( isChildFragment ) {
            fm = getChildFragmentManager();
        } else {
            fm = getFragmentManager();
        }

        TabsHostAdapter adapter = new TabsHostAdapter(fm);

        mPager.setAdapter(adapter);
        mPager.addOnPageChangeListener(mOnPageChangeListener);

        TabLayout tabLayout = (TabLayout)  mRootView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mPager);

        return mRootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(getClass().getSimpleName(), "onActivityResult| " + "resultCode = " + resultCode + "| requestCode = " + requestCode + "| data = " + data);
    }

    /**
     * This adapter provides with fragments by position
     */
    private class TabsHostAdapter extends FragmentPagerAdapter {
        public TabsHostAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance passed to the constructor; FragmentPagerAdapter calls this only
            // when the manager holds no fragment for that position yet. The titles array must be
            // at least as long as this one, or getPageTitle fails for the later tabs.
            return mFragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }


        @Override
        public int getCount() {

            int count = 0;
            try{
                // A null array, as after the no-argument constructor, yields 0 pages instead of an
                // exception.
                count = mFragments.length;
            } catch ( NullPointerException e ) {}
            return count;
        }
    }
}

/*
 * Hosts a swipeable set of conversation-list tabs and keeps them current while the screen is in
 * front. load() builds the tabs once: one with type -1 first, then one per registered IM. Later
 * calls refresh those same tabs, and the tab strip is shown only when there is more than one tab.
 * Each onResume marks all messages seen, hides the notification, subscribes to incoming-message
 * callbacks and reloads. onPause drops the subscription. The options menu, a toast and a tappable
 * banner react to whether the app is the default SMS app.
 */
package ru.garvetor.mysender;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import ru.garvetor.mysender.DataManagement.ContentDataProvider;
import ru.garvetor.mysender.adapter.ConversationTabAdapter;
import ru.garvetor.mysender.beans.IMBean;
import ru.garvetor.mysender.interfaces.OnLoadListListener;
import ru.garvetor.mysender.observers.MessageObserver;
import ru.garvetor.mysender.ui.CounterTabPageIndicatior;
import ru.garvetor.mysender.utils.ConstsManager;
import ru.garvetor.mysender.utils.NotificationHelper;
import ru.garvetor.mysender.utils.Utils;

public class ConversationsTabsFragment extends Fragment implements
MessageObserver.OnMessageReceivedListener,  View.OnClickListener {
	
	private View mRootView;
	private ViewPager mViewPager;
	private CounterTabPageIndicatior mIndicator;
	private ConversationTabAdapter mAdapter;
	private boolean isInit = false;
	private Menu mMenu;
	
    Handler handler = new Handler();
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
	    mRootView = inflater.inflate(R.layout.conversation_activity, container, false);
	    
	    mIndicator = (CounterTabPageIndicatior) mRootView.findViewById(R.id.titles);
	    mViewPager = (ViewPager) mRootView.findViewById(R.id.viewpager);
	    // Pages up to five positions away from the current one keep their fragments, so with up to
	    // six tabs no tab is torn down while swiping.
	    mViewPager.setOffscreenPageLimit(5);
	    
	    // The adapter lives as long as the fragment, like the tab fragments that load() puts in it
	    // once, so a view made again (e.g. after a detach) shows the same tabs.
	    if (mAdapter == null) {
			mAdapter = new ConversationTabAdapter(getChildFragmentManager(), getActivity());
	    }
	    
		mViewPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mViewPager);

		mIndicator.setOnPageChangeListener(
				new ViewPager.OnPageChangeListener(){
					
					@Override
					public void onPageSelected(int position) {}
					
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
					
					@Override
					public void onPageScrollStateChanged(int state) {}
				});
	    
	    return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Checked once per activity creation, so the warning toast appears again only when the
		// activity is re-created.
		if (!ConstsManager.isDefaultSmsApp(getActivity())) {
			Toast.makeText(getActivity(), R.string.not_default_sms_app_title, Toast.LENGTH_LONG).show();
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Seen flags and the notification are cleared before the reload, so the tabs are drawn
		// from data that already counts as read.
		ContentDataProvider.getInstance(getActivity()).setAllMessageSeen();
		MessageObserver.getInstance().addOnMessageReceivedListener(this);
		new NotificationHelper(getActivity(), handler).hideNotification();
		load();
		// The menu exists only after onCreateOptionsMenu. Default-SMS status can change while
		// paused, for example after the banner's request, so the item is checked again here.
		if (mMenu != null) {
			MenuItem item = mMenu.findItem(R.id.new_message);
			if (item != null) {
				item.setEnabled(ConstsManager.isDefaultSmsApp(getActivity()));
			}
		}
		// A ViewStub is taken out of the hierarchy once inflated, so this lookup gives null after
		// the first inflate and the banner is not inflated twice.
		ViewStub banner = (ViewStub) mRootView.findViewById(R.id.banner);
		if (ConstsManager.isDefaultSmsApp(getActivity())) {
			// banner_layout is absent if the stub was never inflated, hence the null check. The
			// stub itself draws nothing.
			View bannerView = getView().findViewById(R.id.banner_layout);
			if (bannerView != null) bannerView.setVisibility(View.GONE);
		}
		else {
			if (banner  != null && !banner.isActivated()) {
				banner.inflate();
			}
			// Taps on the banner reach onClick, which asks the system to make this app the default
			// SMS app.
			getView().findViewById(R.id.banner_layout).setOnClickListener(this);
		}
	}
	

	@Override
	public void onPause() {
		// Removed here to match the add in onResume, so no message callback reaches a paused
		// fragment.
		MessageObserver.getInstance().removeOnMessageReceivedListener(this);
		super.onPause();
	}

	private void load() {
		// Tabs are built once per fragment. After that the same fragment instances are updated in
		// place rather than replaced.
		if (isInit) {
			
			for (int i = 0; i < mAdapter.getCount(); i++) {
				mAdapter.getItem(i).update();
			}
			mAdapter.notifyDataSetChanged();
		}
		else {	
			
			ArrayList<ConversationListFragment> conversationListFragments = new ArrayList<ConversationListFragment>();
			
			// The type -1 tab always comes first. Each further tab uses an IM type's ordinal, in
			// the order getRegistrationIMsList returns them.
			ConversationListFragment fragment = new ConversationListFragment(-1, mOnLoadListListener);
			conversationListFragments.add(fragment);
			
			ArrayList<IMBean> imBeans = IMBean.getRegistrationIMsList(getActivity()); 
			
			if (imBeans != null) {
				for (IMBean imBean : imBeans) {
					ConversationListFragment fragmentim = new ConversationListFragment(imBean.getType().ordinal(), mOnLoadListListener);
					conversationListFragments.add(fragmentim);
				}
			}
			
			mAdapter.setFragments(conversationListFragments);
			mAdapter.notifyDataSetChanged();
		
			isInit = true;
		}

		// For example, with two registered IMs there are three tabs, so the strip is shown. With
		// none, the single tab hides it.
		if (mAdapter.getCount() > 1) {
			mIndicator.setVisibility(View.VISIBLE);
			mIndicator.notifyDataSetChanged();
		} else {
			mIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Given to every tab so that when a tab finishes loading, the strip's visibility and counters
	 * are rechecked.
	 */
	private OnLoadListListener mOnLoadListListener = new OnLoadListListener() {
		
		@Override
		public void onLoad() {
			if (mAdapter.getCount() > 1) {
				mIndicator.setVisibility(View.VISIBLE);
				mIndicator.notifyDataSetChanged();
			} else {
				mIndicator.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public boolean onMessageReceived(String to) {
		load();
		// Reloads the tabs either way. Returns true when the fragment is not visible and false
		// when it is.
		return !isVisible();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity parentActivity = getActivity();
        // The host activity must be an ActionBarActivity; any other host fails this cast.
        ActionBar bar = ((ActionBarActivity) parentActivity).getSupportActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(Utils.getThemeResourse(getActivity(), R.attr.theme_color))));        
        // Without this call, onCreateOptionsMenu would never run and mMenu would stay null.
        setHasOptionsMenu(true);
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
	    inflater.inflate(R.menu.menu_conversations, menu);
	    // Kept so onResume can enable or disable the new-message item later.
	    mMenu = menu;
    	MenuItem item = menu.findItem(R.id.new_message);
    	if (item != null) {
    		item.setEnabled(ConstsManager.isDefaultSmsApp(getActivity()));
    	}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.new_message:
				FlurryAgent.logEvent("visit_new_message");
				Intent i = new Intent(getActivity(), MessageListActivity.class);
				i.putExtra("init_type", "new_msg");
				startActivity(i);
				return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.banner_layout:
			String packageName = getActivity().getPackageName();
			// Sends this app's package name in the "package" extra, so the system asks the user to
			// choose it as the default SMS app.
			Intent intent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
			intent.putExtra("package", packageName);
			startActivity(intent);
			break;
		}
		
	}
	
}

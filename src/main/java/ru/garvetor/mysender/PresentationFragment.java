/*
 * Shows an introductory slideshow in a ViewPager with a page indicator and removes itself when the
 * user taps the registration button or flings right to left on the last slide. Both exits send
 * analytics events, remove the fragment with a custom animation and, shortly after, show the host
 * activity's action bar. A gesture detector attached through the pager's touch listener watches
 * for that fling alongside the pager's own paging.
 */
package ru.garvetor.mysender;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.viewpagerindicator.PageIndicator;

import ru.garvetor.mysender.utils.PreferencesStorage;

public class PresentationFragment extends Fragment implements View.OnClickListener {

    private ViewPager mViewPager;
    private PageIndicator mIndicator;
    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.presentation, container, false);
        mRootView.findViewById(R.id.go_to_registration).setOnClickListener(this);
        mIndicator = (PageIndicator)mRootView.findViewById(R.id.titles);
        mViewPager = (ViewPager)mRootView.findViewById(R.id.viewpager);
		PresentationAdapter adapter = new PresentationAdapter(getActivity());
		mViewPager.setAdapter(adapter);
		mIndicator.setViewPager(mViewPager);

        // The detector sees every touch on the pager and its return value becomes the onTouch
        // result, so an event it leaves unhandled still reaches the pager's own scrolling.
        mGestureDetector = new GestureDetectorCompat(getActivity(), new MyGestureDetector());
        mGestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        };
        mViewPager.setOnTouchListener(mGestureListener);

        final PreferencesStorage ps = PreferencesStorage.getInstance(getActivity());
        // The first-visit event is sent only while PreferencesStorage reports a first start; this
        // fragment does not change that flag.
        if (ps.isFirstStart()) {
			EasyTracker.getInstance(getActivity())
					.send(MapBuilder
							.createEvent("ui_action", "first_visit",
									"presentation", null)
							.build());
        }

        return mRootView;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_to_registration:

            FlurryAgent.logEvent("go_to_registration");
			EasyTracker.getInstance(getActivity())
					.send(MapBuilder
							.createEvent("ui_action", "go_to", "registration",
									null).build());
			AppsFlyerLib.sendTrackingWithEvent(getActivity(), "go_to_registration", "");

			// The fragment is removed with a fade; commit runs asynchronously, so the action bar
			// is shown later rather than here.
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction()
			.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
			.remove(PresentationFragment.this)
			.commit();

			// The activity is read before the delay because the removed fragment may be detached
			// when the Runnable runs.
			final ActionBarActivity activity = (ActionBarActivity) getActivity();
			new Handler().postDelayed(new Runnable() {

				public void run() {
					// Runs after the fragment has been removed, when getActivity() may already be
					// null, so the activity is taken before.
					ActionBar actionBar = activity.getSupportActionBar();
					actionBar.show();
				}
			}, getResources().getInteger(android.R.integer.config_mediumAnimTime) +  100 );

			break;

		default:
			break;
		}
	}

	/**
	 * Five pages: page 0 is a fixed first slide and pages 1 to 4 take title and image from index
	 * position minus one, e.g. page 3 uses titles[2] and images[2].
	 */
	private class PresentationAdapter extends PagerAdapter {

		private LayoutInflater mInflater;
		private int[] images = new int[] {
			R.drawable.pic_pres2,
			R.drawable.pic_pres3,
			R.drawable.pic_pres4,
			R.drawable.pic_pres5,
		};
		private int[] titles = new int[] {
			R.string.presentation_title2,
			R.string.presentation_title3,
			R.string.presentation_title4,
			R.string.presentation_title5,
		};

		public PresentationAdapter(Context context) {
			super();
			mInflater = LayoutInflater.from(context);
		}

		@Override public int getCount() {
			// Fixed count: one first slide plus the four array entries.
			return 5;
		}

		/**
		 * The object returned by instantiateItem is the page view itself, so comparing the two is
		 * enough.
		 */
		@Override public boolean isViewFromObject(View v, Object o) {
			return v.equals(o);
		}

		@Override
		public Object instantiateItem(View container, int position) {

			View v;
			if (position == 0) {

				// Inflated without a parent; the pager's addView below attaches it.
				v = mInflater.inflate(R.layout.presentation_first_slide, null);

			} else {

				v = mInflater.inflate(R.layout.presentation_other_slide, null);
				TextView title = (TextView) v.findViewById(R.id.title);
        		title.setText(titles[position-1]);
        		ImageView image = (ImageView) v.findViewById(R.id.image);
        		image.setImageResource(images[position-1]);

			}

            ((ViewPager)container).addView(v, 0);
            return v;

		}

		/**
		 * Removes the view that instantiateItem returned for this page.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View) object);
		}

	}

	private GestureDetectorCompat mGestureDetector;
	private View.OnTouchListener mGestureListener;


    /**
     * Fling thresholds in pixels and pixels per second, used by MyGestureDetector.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            try {
                // Flings drifting more than 250 px vertically are ignored as not horizontal.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

                // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                    // A right-to-left fling needs over 120 px of travel and over 200 px/s, e.g.
                    // from x 500 to 340 at 800 px/s qualifies; it leaves the presentation only on
                    // the last page, index 4 of 5.
                    final int pos = mViewPager.getCurrentItem();
                    final int count = mViewPager.getAdapter().getCount();

                    if (pos == (count - 1)) {

                        FlurryAgent.logEvent("exit_presentation");
                        EasyTracker.getInstance(getActivity())
                                .send(MapBuilder
                                        .createEvent("ui_action", "exit",
                                                "presentation", null).build());
                        AppsFlyerLib.sendTrackingWithEvent(getActivity(), "exit_presentation", "");

                        FragmentManager fm = getFragmentManager();
                        fm.beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.slide_out_left)
                        .remove(PresentationFragment.this)
                        .commit();

                        // Taken before the delay for the same reason as in onClick: the fragment
                        // may be detached when the Runnable runs.
                        final ActionBarActivity activity = (ActionBarActivity) getActivity();
                        new Handler().postDelayed(new Runnable() {
                            @Override public void run() {
                                ActionBar actionBar = activity.getSupportActionBar();
                                actionBar.show();
                            }
                        }, getResources().getInteger(android.R.integer.config_mediumAnimTime) +  100);
                    }

					// The swipe event is sent for every qualifying fling, including the one that
					// exits.
					EasyTracker.getInstance(getActivity())
							.send(MapBuilder
									.createEvent("ui_action", "swipe",
											"presentation", null).build());

                } else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	// left to right swipe
                }
            } catch (Exception e) {
                // nothing
            }
            // Always false, so the fling is never consumed and the pager still settles the page;
            // exceptions thrown by the checks are swallowed and also end here.
            return false;
        }
    }

}

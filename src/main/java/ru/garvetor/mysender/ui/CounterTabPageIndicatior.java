package ru.garvetor.mysender.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.PageIndicator;

import ru.garvetor.mysender.R;
import ru.garvetor.mysender.enums.Font;
import ru.garvetor.mysender.interfaces.CountIndexTabPageIndicator;
import ru.garvetor.mysender.utils.ConstsManager;
import ru.garvetor.mysender.utils.Utils;

public class CounterTabPageIndicatior extends HorizontalScrollView implements PageIndicator {

	/**
	 * Interface for a callback when a tab is reselected.
	 * 
	 */
	public interface OnTabReselectedListener {

		/**
		 * Callback when a tab is reselected.
		 * 
		 * @param position
		 *            Index of the reselected tab.
		 */
		void onTabReselected(int position);
	}

	private ViewPager.OnPageChangeListener mListener;
	private Runnable mTabSelector;
	private static final CharSequence EMPTY_TITLE = "";
	private final View.OnClickListener mTabClickListener = new View.OnClickListener() {
		public void onClick(View view) {

			Index tabView = (Index) view;

			final int oldSelected = mViewPager.getCurrentItem();

			final int newSelected = tabView.getIndex();

			mViewPager.setCurrentItem(newSelected);

			if (oldSelected == newSelected && mTabReselectedListener != null) {
				mTabReselectedListener.onTabReselected(newSelected);
			}
		}
	};
	private int mTextColor;
	private int mMaxTabWidth;
	private Font mFont = Font.bold;
	private int mSelectedTabIndex;

	private final IcsLinearLayout mTabLayout;
	private ViewPager mViewPager;

	private OnTabReselectedListener mTabReselectedListener;

	public CounterTabPageIndicatior(Context context) {
		this(context, null);
	}

	public CounterTabPageIndicatior(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);

		mTabLayout = new IcsLinearLayout(context, R.attr.vpiTabPageIndicatorStyle);
		addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

		TypedArray attributes;
		int[] attributeIds = { android.R.attr.backgroundStacked };

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			attributes = context.getTheme().obtainStyledAttributes(null, attributeIds, android.R.attr.actionBarStyle, 0);
		} else {
			attributes = context.getTheme().obtainStyledAttributes(null, attributeIds, android.R.attr.actionBarStyle, 0);
		}
		try {
			Drawable background = attributes.getDrawable(0);
			setBackgroundDrawable(background);
		} finally {
			attributes.recycle();
		}

		attributes = context.getTheme().obtainStyledAttributes(null, new int[] { android.R.attr.textColor }, R.attr.vpiTabPageIndicatorStyle, 0);
		try {
			mTextColor = attributes.getColor(0, Color.BLACK);
		} finally {
			attributes.recycle();
		}

	}

	public void setOnTabReselectedListener(OnTabReselectedListener listener) {
		mTabReselectedListener = listener;
	}

	public void setFont(Font font) {
		mFont = font;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final boolean lockedExpanded = widthMode == MeasureSpec.EXACTLY;
		setFillViewport(lockedExpanded);

		final int childCount = mTabLayout.getChildCount();
		if (childCount > 1 && (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)) {
			if (childCount > 2) {
				mMaxTabWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.4f);
			} else {
				mMaxTabWidth = MeasureSpec.getSize(widthMeasureSpec) / 2;
			}
		} else {
			mMaxTabWidth = -1;
		}

		final int oldWidth = getMeasuredWidth();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int newWidth = getMeasuredWidth();

		if (lockedExpanded && oldWidth != newWidth) {
			setCurrentItem(mSelectedTabIndex);
		}
	}

	private void animateToTab(final int position) {
		final View tabView = mTabLayout.getChildAt(position);
		if (mTabSelector != null) {
			removeCallbacks(mTabSelector);
		}
		mTabSelector = new Runnable() {
			public void run() {
				final int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
				smoothScrollTo(scrollPos, 0);
				mTabSelector = null;
			}
		};
		post(mTabSelector);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mTabSelector != null) {
			post(mTabSelector);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mTabSelector != null) {
			removeCallbacks(mTabSelector);
		}
	}

	private void addTab(int index, CharSequence text, int iconResId, int count) {
		if (text != null && text.length() > 0) {
			TabViewText title = new TabViewText(getContext());
			title.setText(text);
			title.setFont(mFont);
			title.mIndex = index;
			title.setFocusable(true);

			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			title.setOnClickListener(mTabClickListener);
			title.setCount(count);
			mTabLayout.addView(title, getLayoutParams(true));
		} else {
			TabViewImage image = new TabViewImage(getContext());
			image.setImageResource(iconResId);
			image.mIndex = index;
			image.setFocusable(true);
			image.setOnClickListener(mTabClickListener);
			image.setCount(count);
			mTabLayout.addView(image, getLayoutParams(false));
		}

	}

	private LinearLayout.LayoutParams getLayoutParams(boolean isTitleTab) {
		PagerAdapter adapter = mViewPager.getAdapter();
		LinearLayout.LayoutParams params;
		if (adapter.getCount() > 2) {
			if (isTitleTab) {
				params = new LinearLayout.LayoutParams(ConstsManager.convertDP2PX(getContext(), 120), LayoutParams.MATCH_PARENT, 1);
			} else {
				params = new LinearLayout.LayoutParams(ConstsManager.convertDP2PX(getContext(), 100), LayoutParams.MATCH_PARENT, 1);
			}
		} else {
			params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		}
		return params;
	}

	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	public void onPageSelected(int position) {
		setCurrentItem(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	public void setViewPager(ViewPager view) {
		if (mViewPager != view) {
			if (mViewPager != null) {
				mViewPager.setOnPageChangeListener(null);
			}
			final PagerAdapter adapter = view.getAdapter();
			if (adapter == null) {
				throw new IllegalStateException("ViewPager does not have adapter instance.");
			}

			mViewPager = view;
			view.setOnPageChangeListener(this);
			notifyDataSetChanged();
		}
	}

	public void notifyDataSetChanged() {
		mTabLayout.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		CountIndexTabPageIndicator countAdapter = null;
		IconPagerAdapter iconAdapter = null;

		if (adapter instanceof CountIndexTabPageIndicator) {
			countAdapter = (CountIndexTabPageIndicator) adapter;
		}

		if (adapter instanceof IconPagerAdapter) {
			iconAdapter = (IconPagerAdapter) adapter;
		}
		final int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			CharSequence title = adapter.getPageTitle(i);
			if (title == null) {
				title = EMPTY_TITLE;
			}
			int iconResId = 0;
			int unReadMessageCount = 0;
			if (iconAdapter != null) {
				iconResId = iconAdapter.getIconResId(i);
			}
			if (countAdapter != null) {
				iconResId = countAdapter.getIconResId(i);
				unReadMessageCount = countAdapter.getUnReadMessageCount(i);
			}
			addTab(i, title, iconResId, unReadMessageCount);
		}
		if (mSelectedTabIndex > count) {
			mSelectedTabIndex = count - 1;
		}
		setCurrentItem(mSelectedTabIndex);
		requestLayout();
	}

	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		mSelectedTabIndex = item;
		mViewPager.setCurrentItem(item);

		final int tabCount = mTabLayout.getChildCount();
		for (int i = 0; i < tabCount; i++) {
			final View child = mTabLayout.getChildAt(i);
			final boolean isSelected = (i == item);
			child.setSelected(isSelected);
			if (isSelected) {
				animateToTab(item);
			}
		}
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	private interface Index {
		int getIndex();
	}

	private class TabViewText extends RelativeLayout implements Index {
		private int mIndex;
		private RobotoTextView mTextView;
		private RobotoTextView mCountView;

		public TabViewText(Context context) {
			super(context, null, R.attr.vpiTabPageIndicatorStyle);
			mTextView = new RobotoTextView(context);
			mTextView.setId(R.id.title);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			mTextView.setLayoutParams(params);
			mTextView.setPadding(0, 0, ConstsManager.convertDP2PX(context, 15), 0);
			mTextView.setTextColor(mTextColor);
			this.addView(mTextView);

			mCountView = new RobotoTextView(context);

			RelativeLayout.LayoutParams paramsCount = new RelativeLayout.LayoutParams(ConstsManager.convertDP2PX(context, 14), ConstsManager.convertDP2PX(context, 14));

			paramsCount.addRule(RelativeLayout.ALIGN_RIGHT, mTextView.getId());
			paramsCount.addRule(RelativeLayout.ALIGN_TOP, mTextView.getId());
			mCountView.setLayoutParams(paramsCount);
			mCountView.setGravity(Gravity.CENTER);
			mCountView.setPadding(ConstsManager.convertDP2PX(context, 2), 0, ConstsManager.convertDP2PX(context, 2), 0);
			mCountView.setBackgroundColor(Utils.getThemeColor(context));
			mCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			mCountView.setTextColor(Color.WHITE);
			mCountView.setFont(Font.condensed);
			this.addView(mCountView);

		}

		public void setCount(int value) {
			if (value == 0) {
				mCountView.setVisibility(View.GONE);
			} else {
				mCountView.setText(String.valueOf(value));
				mCountView.setVisibility(View.VISIBLE);
			}
		}

		public void setText(CharSequence value) {
			mTextView.setText(value);
		}

		public void setFont(Font font) {
			mTextView.setFont(font);
		}

		public void setTextSize(int unit, float size) {
			mTextView.setTextSize(unit, size);
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			if (mMaxTabWidth > 0 && getMeasuredWidth() > mMaxTabWidth) {
				super.onMeasure(MeasureSpec.makeMeasureSpec(mMaxTabWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		}

		public int getIndex() {
			return mIndex;
		}
	}

	private class TabViewImage extends RelativeLayout implements Index {

		private ImageView mImage;
		private int mIndex;
		private RobotoTextView mCountView;

		public TabViewImage(Context context) {
			super(context, null, R.attr.vpiTabPageIndicatorStyle);
			mImage = new ImageView(context);
			mImage.setId(R.id.title);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);

			mCountView = new RobotoTextView(context);

			RelativeLayout.LayoutParams paramsCount = new RelativeLayout.LayoutParams(ConstsManager.convertDP2PX(context, 14), ConstsManager.convertDP2PX(context, 14));

			paramsCount.addRule(RelativeLayout.ALIGN_RIGHT, mImage.getId());
			paramsCount.addRule(RelativeLayout.ALIGN_TOP, mImage.getId());
			mCountView.setLayoutParams(paramsCount);
			mCountView.setGravity(Gravity.CENTER);
			mCountView.setPadding(ConstsManager.convertDP2PX(context, 2), 0, ConstsManager.convertDP2PX(context, 2), 0);
			mCountView.setBackgroundColor(Utils.getThemeColor(context));
			mCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			mCountView.setTextColor(Color.WHITE);
			mCountView.setFont(Font.condensed);
			this.addView(mCountView);

			// Image height is derived from the counter's text size
			params.height = (int) mCountView.getTextSize();
			mImage.setLayoutParams(params);

			mImage.setPadding(0, 0, ConstsManager.convertDP2PX(context, 5), 0);
			this.addView(mImage);
		}

		public void setImageResource(int iconResId) {
			mImage.setImageResource(iconResId);
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			if (mMaxTabWidth > 0 && getMeasuredWidth() > mMaxTabWidth) {
				super.onMeasure(MeasureSpec.makeMeasureSpec(mMaxTabWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		}

		public int getIndex() {
			return mIndex;
		}

		public void setCount(int value) {
			if (value == 0) {
				mCountView.setVisibility(View.GONE);
			} else {
				mCountView.setText(String.valueOf(value));
				mCountView.setVisibility(View.VISIBLE);
			}
		}

	}

}

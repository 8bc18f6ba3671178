package ru.garvetor.mysender.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.widget.LinearLayout;

/**
 * LinearLayout that takes its divider, showDividers and dividerPadding from a style attribute
 * of the theme, as the tab indicator's style sets them.
 */
public class IcsLinearLayout extends LinearLayout {

	private static final int[] LL = new int[] {
			android.R.attr.divider,
			android.R.attr.showDividers,
			android.R.attr.dividerPadding,
	};

	public IcsLinearLayout(Context context, int themeAttr) {
		super(context);
		// The indices used below follow the order of LL: 0 divider, 1 showDividers, 2
		// dividerPadding.
		TypedArray a = context.obtainStyledAttributes(null, LL, themeAttr, 0);
		setDividerDrawable(a.getDrawable(0));
		// If the style does not set showDividers, no dividers are drawn.
		setShowDividers(a.getInt(1, SHOW_DIVIDER_NONE));
		setDividerPadding(a.getDimensionPixelSize(2, 0));
		// Recycled only after all three values have been read.
		a.recycle();
	}
}

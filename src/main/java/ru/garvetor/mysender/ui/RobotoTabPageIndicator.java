package ru.garvetor.mysender.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Tab indicator of the contact pager; CounterTabPageIndicatior already draws its tabs in Roboto.
 */
public class RobotoTabPageIndicator extends CounterTabPageIndicatior {

	public RobotoTabPageIndicator(Context context) {
		super(context);
	}

	/**
	 * Layout inflation calls this (Context, AttributeSet) constructor.
	 */
	public RobotoTabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

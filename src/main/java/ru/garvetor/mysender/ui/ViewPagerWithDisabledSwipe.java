/*
 * A ViewPager whose finger swiping can be switched off with setSwipeEnabled. When it is off, both
 * touch handlers return false, so drags neither take events from children nor move pages. Page
 * changes made in code still work.
 */
package ru.garvetor.mysender.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerWithDisabledSwipe extends ViewPager {

    public ViewPagerWithDisabledSwipe(Context context) {
        super(context);
    }

    public ViewPagerWithDisabledSwipe(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isSwipe = true;

    public void setSwipeEnabled( boolean isEnable ){
        isSwipe = isEnable;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isSwipe ? super.onInterceptTouchEvent(event) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isSwipe ? super.onTouchEvent(event) : false;
    }
}

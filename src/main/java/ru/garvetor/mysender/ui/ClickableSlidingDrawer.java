package ru.garvetor.mysender.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SlidingDrawer;

import java.util.ArrayList;

public class ClickableSlidingDrawer extends SlidingDrawer {

	private ArrayList<Button> handleButtons;
	private ViewGroup mHandleLayout;
	private Rect mHitRect;

	public ClickableSlidingDrawer(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ClickableSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mHitRect = new Rect();
		handleButtons = new ArrayList<Button>(2);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		View handle = getHandle();
		if (handle instanceof ViewGroup) {
			mHandleLayout = (ViewGroup) handle;
		}

	}

	public void addHandleButton(Button button) {
		handleButtons.add(button);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (null != mHandleLayout) {
			mHandleLayout.getHitRect(mHitRect);
			int handleClickX = (int) (event.getX() - mHitRect.left);
			int handleClickY = (int) (event.getY() - mHitRect.top);

			// Touches on registered handle buttons are not intercepted by the drawer
			for (Button button : handleButtons) {
				for (int i = 0; i < mHandleLayout.getChildCount(); i++) {
					View child = mHandleLayout.getChildAt(i);
					if (child instanceof ViewGroup) {
						if (child.hashCode() == button.getParent().hashCode()) {
							child.getHitRect(mHitRect);
							int childClickX = handleClickX - mHitRect.left;
							int childClickY = handleClickY - mHitRect.top;
							button.getHitRect(mHitRect);
							if (mHitRect.contains(childClickX, childClickY)) {
								return false;
							}
						}
					}
				}
			}
		}
		return super.onInterceptTouchEvent(event);
	}

}

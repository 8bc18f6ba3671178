package ru.garvetor.mysender.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Zoom-out page animation: pages leaving the centre shrink and fade, and are pulled in so that
 * neighbouring pages stay next to each other.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ZoomFragmentTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;

	@Override
	public void transformPage(View view, float position) {
		// A page that comes back in range gets its alpha set again in the other branch.
		if (position < -1 || position > 1) {
			// Off screen
			view.setAlpha(0);
		} else {
			// position runs from -1 (one page left) through 0 (centre) to 1 (one page right)
			float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
			float vertMargin = view.getHeight() * (1 - scale) / 2;
			float horzMargin = view.getWidth() * (1 - scale) / 2;
			if (position < 0) {
				// Moves the shrunk page back toward the centre. E.g. width 1000, height 1600,
				// scale 0.85: 75 - 60 = 15 px.
				view.setTranslationX(horzMargin - vertMargin / 2);
			} else {
				view.setTranslationX(-horzMargin + vertMargin / 2);
			}
			view.setScaleX(scale);
			view.setScaleY(scale);
			// Maps scale 0.85..1 to alpha 0.5..1; e.g. scale 0.9 gives about 0.67.
			view.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
		}
	}
}

package ru.garvetor.mysender.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

public class CrossfadeFragment extends Fragment {

	protected View mLoadingView;
	protected TextView mEmptyText;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	protected void crossfadeIn() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mLoadingView.setAlpha(0.0f);
			mLoadingView.setVisibility(View.VISIBLE);
			mLoadingView.animate().alpha(1.0f).setDuration(400).setListener(null);
		} else {
			mLoadingView.setVisibility(View.VISIBLE);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	protected void crossfadeOut() {
		if (mLoadingView != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mLoadingView.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mLoadingView.setVisibility(View.GONE);
					}
				});
			} else {
				mLoadingView.setVisibility(View.GONE);
			}
		}
	}
}

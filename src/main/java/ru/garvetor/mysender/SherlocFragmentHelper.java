package ru.garvetor.mysender;

import android.os.Bundle;
import android.view.MenuItem;

/**
 * Base of activities opened over the main screen (formerly ActionBarSherlock's fragment
 * activity): the home button in the action bar closes the activity.
 */
public class SherlocFragmentHelper extends StatisticActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Home closes this screen instead of navigating to a declared parent, returning to
			// whatever opened it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

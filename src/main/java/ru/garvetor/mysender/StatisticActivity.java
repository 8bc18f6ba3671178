/*
 * Hosts the statistics screen with the user's saved theme and keeps crash-report and analytics
 * sessions open while it is shown.
 */
package ru.garvetor.mysender;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;

import com.bugsense.trace.BugSenseHandler;
import com.flurry.android.FlurryAgent;

import ru.garvetor.mysender.utils.PreferencesStorage;

public class StatisticActivity extends ActionBarActivity {


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Requested before super.onCreate, since window features must be set before any content is
		// added.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		// set style dependent on theme
		setTheme(PreferencesStorage.getInstance(this).getDefaultTheme().getTheme());
		// the application context resolves the theme attributes too (action bar colours)
		getApplicationContext().setTheme(PreferencesStorage.getInstance(this).getDefaultTheme().getTheme());
		super.onCreate(savedInstanceState);
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Sessions open in onStart and close in onStop, so each visible stretch of the activity is
		// one session.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		BugSenseHandler.startSession(this);
	}




	@Override
	protected void onStop() {
	    super.onStop();
	    // Flurry
		FlurryAgent.onEndSession(this);
	    BugSenseHandler.closeSession(this);
	}

}

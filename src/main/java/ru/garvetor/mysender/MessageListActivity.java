package ru.garvetor.mysender;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.MenuItem;

import ru.garvetor.mysender.services.ConnectionService;
import ru.garvetor.mysender.utils.PreferencesStorage;
import ru.garvetor.mysender.utils.Utils;

/**
 * The chat screen. It hosts MessageListFragment with the "init_type" and "data" extras ("data" is
 * a long for conversation and contact, a String otherwise), and answers SEND/SENDTO sms: intents
 * with a new message to the URI's number.
 */
public class MessageListActivity extends StatisticActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Transparent theme, so the screen behind shows through while the chat is swiped away.
		setTheme(PreferencesStorage.getInstance(getBaseContext()).getDefaultTheme().getTransparentThemeID());

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(Utils.getThemeResourse(getApplicationContext(), R.attr.theme_color))));

		// The transparent theme set above takes effect only because it is applied before the
		// layout is inflated here.
		setContentView(R.layout.message_list_activity);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			Bundle args = new Bundle();
			String initType = intent.getStringExtra("init_type");
			if (Intent.ACTION_SENDTO.equals(intent.getAction()) || Intent.ACTION_SEND.equals(intent.getAction())) {
				// sms:<number> or smsto:<number>: a new message to that number
				initType = "new_msg";
				// A SEND intent may come without a data URI.
				Uri uri = intent.getData();
				// Without a URI, "data" stays unset and the fragment falls back to the saved
				// draft, whose text then replaces any sms_body.
				if (uri != null) {
					args.putString("data", uri.getSchemeSpecificPart());
				}
				args.putString("sms_body", intent.getStringExtra("sms_body"));
			} else if ("conversation".equals(initType) || "contact".equals(initType)) {
				// A missing extra gives 0.
				args.putLong("data", intent.getLongExtra("data", 0));
			} else {
				// This also covers a missing init_type, which the fragment treats as a new
				// message.
				args.putString("data", intent.getStringExtra("data"));
			}
			args.putString("init_type", initType);

			MessageListFragment fragment = new MessageListFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, "message_list").commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While the chat is shown, delivery reports give no notification.
		ConnectionService.setUserInMessageListActivity(true);
	}

	@Override
	protected void onPause() {
		// Paired with onResume, so the flag is true only while this screen is in the foreground.
		ConnectionService.setUserInMessageListActivity(false);
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			// A chat opened from a notification or from another app has no parent below it in the
			// task, so the parent's stack is built anew.
			if (getIntent().getBooleanExtra("from_notification", false) || NavUtils.shouldUpRecreateTask(this, upIntent)) {
				TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
				finish();
			} else {
				// Otherwise the parent is already below in the task and is brought back instead of
				// recreated.
				NavUtils.navigateUpTo(this, upIntent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

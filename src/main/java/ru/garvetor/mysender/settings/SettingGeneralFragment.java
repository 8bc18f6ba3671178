/*
 * Builds the general settings screen: it shows the stored phone number, keeps seven switches in
 * step with shared preferences, marks the current colour theme and links to support, the user
 * agreement and the system's default SMS choice. onCreateView reads PreferencesStorage to fill the
 * views, and each later change returns through onCheckedChanged or onClick. Theme changes go
 * through the static showChooseThemeDialog, which saves the chosen theme and restarts the host
 * activity. Contact matching runs as the FindFriends AsyncTask, whose handle is kept in
 * mFindFriends so onDestroy can cancel it.
 */
package ru.garvetor.mysender.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.garvetor.mysender.EasyTracker;
import ru.garvetor.mysender.MapBuilder;
import ru.garvetor.mysender.R;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.ContactResultBean;
import ru.garvetor.mysender.parsers.ContactManager;
import ru.garvetor.mysender.services.InitialSync;
import ru.garvetor.mysender.utils.PreferencesStorage;
import ru.garvetor.mysender.utils.Utils;

/**
 * Serves as both the checkbox listener and the click listener for every control it wires, and
 * picks the action by the view's id.
 */
public class SettingGeneralFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Latest contact-matching task started from the confirmation dialog; it is null until the user
	 * confirms, and onDestroy cancels it.
	 */
	private FindFriends mFindFriends;

	/**
	 * Colours the action bar from the theme_color attribute, then inflates the layout and fills it
	 * from PreferencesStorage; the cast requires the host to be an ActionBarActivity.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		((ActionBarActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(
		new ColorDrawable(getActivity().getResources().getColor(Utils.getThemeResourse(getActivity(), R.attr.theme_color))));
		EasyTracker.getInstance(getActivity()).send(
				MapBuilder.createEvent("ui_action", "visit", "general_settings", null).build());
		View mRootView = inflater.inflate(R.layout.setting_general_fragment, container, false);
		// Puts a plus sign before the stored number, so a stored 79001234567 is shown as
		// +79001234567.
		final Spannable title = new SpannableString("+"+ PreferencesStorage.getInstance(getActivity()).getPhoneNumber());
		TextView phoneNumber = (TextView) mRootView.findViewById(R.id.your_phonenumber);
		phoneNumber.setTypeface(phoneNumber.getTypeface(), Typeface.BOLD);
		phoneNumber.setText(title);
		CheckBox sound = (CheckBox) mRootView.findViewById(R.id.sound);
		CheckBox vibration = (CheckBox) mRootView.findViewById(R.id.vibration);
		CheckBox notification = (CheckBox) mRootView.findViewById(R.id.notifitacion);
		CheckBox deliveredNotificationSound = (CheckBox) mRootView.findViewById(R.id.delivered_notifitacion_sound);
		CheckBox deliveredNotificationVibration = (CheckBox) mRootView.findViewById(R.id.delivered_notifitacion_vibration);
		CheckBox deliveredNotification = (CheckBox) mRootView.findViewById(R.id.delivered_notifitacion);
		CheckBox save_contact_on_server = (CheckBox) mRootView.findViewById(R.id.save_contact_on_server);
		
		// Listeners are attached before the stored states are applied below, so each box that
		// becomes checked there fires onCheckedChanged, which writes the same value back.
		sound.setOnCheckedChangeListener(this);
		vibration.setOnCheckedChangeListener(this);
		notification.setOnCheckedChangeListener(this);
		deliveredNotificationSound.setOnCheckedChangeListener(this);
		deliveredNotificationVibration.setOnCheckedChangeListener(this);
		deliveredNotification.setOnCheckedChangeListener(this);
		save_contact_on_server.setOnCheckedChangeListener(this);
		
		PreferencesStorage sp = PreferencesStorage.getInstance(getActivity());
		sound.setChecked(sp.isSoundEnabled());
		vibration.setChecked(sp.isVibrationEnabled());
		notification.setChecked(sp.isNotificatonEnabled());
		save_contact_on_server.setChecked(sp.isSaveContactEnabled());
		deliveredNotificationSound.setChecked(sp.isDeliveredNotificationSound());
		deliveredNotificationVibration.setChecked(sp.isDeliveredNotificationVibration());
		deliveredNotification.setChecked(sp.isDeliveredNotification());
		
		mRootView.findViewById(R.id.support).setOnClickListener(this);
		mRootView.findViewById(R.id.user_agreement).setOnClickListener(this);
		mRootView.findViewById(R.id.choose_main_theme).setOnClickListener(this);
		mRootView.findViewById(R.id.choose_red_theme).setOnClickListener(this);
		mRootView.findViewById(R.id.choose_green_theme).setOnClickListener(this);
		mRootView.findViewById(R.id.choose_gray_theme).setOnClickListener(this);
		mRootView.findViewById(R.id.choose_blue_theme).setOnClickListener(this);

		
		//markChoseeTheme
		android.view.ViewGroup.LayoutParams layoutParams = null;
		// The switch below has no night case, so while the night theme is active the swatch of the
		// last used theme is marked instead.
		PreferencesStorage.Theme defaultTheme = PreferencesStorage.getInstance(getActivity()).getDefaultTheme();
		if (defaultTheme.equals(PreferencesStorage.Theme.night)) {
			defaultTheme = PreferencesStorage.getInstance(getActivity()).getLastUseTheme();
		}
		switch (defaultTheme) {
		case main:
			layoutParams = mRootView.findViewById(R.id.choose_main_theme).getLayoutParams();
			break;
		case red:
			layoutParams = mRootView.findViewById(R.id.choose_red_theme).getLayoutParams();
			break;
		case green:
			layoutParams = mRootView.findViewById(R.id.choose_green_theme).getLayoutParams();
			break;
		case gray:
			layoutParams = mRootView.findViewById(R.id.choose_gray_theme).getLayoutParams();
			break;
		case blue:
			layoutParams = mRootView.findViewById(R.id.choose_blue_theme).getLayoutParams();
			break;

		default:
			break;
		}
		// The chosen swatch is marked by enlarging it to the pressed dimensions; if the theme
		// matches no case, layoutParams stays null and no swatch is marked.
		if (layoutParams!=null) {
			layoutParams.height = getResources().getDimensionPixelSize(R.dimen.choise_color_ib_height_press);
			layoutParams.width = getResources().getDimensionPixelSize(R.dimen.choise_color_ib_width_press);
		}
		
		// The find-friends block is inflated only while the user has not allowed backup; the
		// findFriends view exists only after the stub is inflated, so its listener is set inside
		// this branch.
		if (!PreferencesStorage.getInstance(getActivity()).isUserAllowsBackup()){
		ViewStub stub = (ViewStub) mRootView.findViewById(R.id.findFriendsFrame);
		stub.inflate();

		mRootView.findViewById(R.id.findFriends).setOnClickListener(this);

		}	
		return mRootView;
	}

	/**
	 * Picks the action by the clicked view's id; set_default reaches this method only on KitKat
	 * and later, because onResume attaches its listener only there.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.findFriends:
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.findFriends);
			builder.setMessage(R.string.reg_import_contact_title1);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A new task is created on each confirmation because an AsyncTask can run only
					// once; the field keeps the latest one so it can be cancelled.
					mFindFriends = new FindFriends();
					mFindFriends.execute();
					EasyTracker.getInstance(getActivity()).send(
							MapBuilder.createEvent("ui_action", "find_friend", "in_setting", null).build());
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.create().show();
			break;
		case R.id.set_default:
			String packageName = getActivity().getPackageName();
			String defaultPackage = Telephony.Sms.getDefaultSmsPackage(getActivity());
			// If this app is already the default SMS app, the wireless settings screen opens;
			// otherwise the system dialog that asks to make this package the default is shown.
			if (packageName.equals(defaultPackage)){	//open wireless settings
				Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(intent);				
			} else {									//change default app
				Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
				intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
				startActivity(intent);	
			}
			break;
		case R.id.choose_main_theme:
			EasyTracker.getInstance(getActivity()).send(
					MapBuilder.createEvent("Actions", "Color changed", "main", null).build());
			showChooseThemeDialog(getActivity(),PreferencesStorage.Theme.main);
			break;
		case R.id.choose_red_theme:
			EasyTracker.getInstance(getActivity()).send(
					MapBuilder.createEvent("Actions", "Color changed", "red", null).build());
			showChooseThemeDialog(getActivity(),PreferencesStorage.Theme.red);
			break;
		case R.id.choose_green_theme:
			EasyTracker.getInstance(getActivity()).send(
					MapBuilder.createEvent("Actions", "Color changed", "green", null).build());
			showChooseThemeDialog(getActivity(),PreferencesStorage.Theme.green);
			break;
		case R.id.choose_blue_theme:
			EasyTracker.getInstance(getActivity()).send(
					MapBuilder.createEvent("Actions", "Color changed", "blue", null).build());
			showChooseThemeDialog(getActivity(),PreferencesStorage.Theme.blue);
			break;
		case R.id.choose_gray_theme:
			EasyTracker.getInstance(getActivity()).send(
					MapBuilder.createEvent("Actions", "Color changed", "gray", null).build());
			showChooseThemeDialog(getActivity(),PreferencesStorage.Theme.gray);
			break;
		case R.id.support:
			EasyTracker.getInstance(getActivity()).send(
					MapBuilder.createEvent("Actions", "Support clicked", null, null).build());
			// ACTION_SENDTO with a mailto URI limits the chooser to mail apps; if none is
			// installed, the catch shows a toast instead of crashing.
			Intent i = new Intent(Intent.ACTION_SENDTO);
			String uriText = "mailto:" + Uri.encode("support@company.example");
			Uri uri = Uri.parse(uriText);
			i.setData(uri);
			try {
				startActivity(Intent.createChooser(i, "Send mail..."));
			} catch (android.content.ActivityNotFoundException ex) {
				Toast.makeText(getActivity(), "Приложение для E-Mail не найдено",
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.user_agreement:
			EasyTracker.getInstance(getActivity()).send(
					MapBuilder.createEvent("ui_action", "click", "general_settings_user_agreement", null).build());
			String url = "http://company.example/agreement_m.html";
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	/**
	 * Static so any activity can use it, and it has three outcomes. Picking the current theme when
	 * it is night offers to switch back to the last used theme. Picking the current theme when it
	 * is not night only shows a toast. Picking any other theme asks for confirmation, saves that
	 * theme and restarts the activity; for example, with red current, tapping blue and confirming
	 * stores blue, then finishes the activity and launches it again.
	 */
	public static void showChooseThemeDialog(final Activity activity, final PreferencesStorage.Theme theme) {
		if (theme.equals(PreferencesStorage.getInstance(activity).getDefaultTheme())) {
			if (theme.equals(PreferencesStorage.Theme.night)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.disable_night_theme);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EasyTracker.getInstance(activity).send(
								MapBuilder.createEvent("Actions", "Night mode", "disabled", null).build());
						PreferencesStorage.getInstance(activity).setDefaultTheme(
								PreferencesStorage.getInstance(activity).getLastUseTheme());
						// Finishing the activity and starting it again with its own intent
						// rebuilds it after the restored theme has been saved.
						activity.finish();
						activity.startActivity(activity.getIntent());
					}
			});
				builder.setNegativeButton(R.string.no,null);
				builder.create().show();
			} else {
				EasyTracker.getInstance(activity).send(
						MapBuilder.createEvent("Actions", "Color changed", "default", null).build());
				Toast.makeText(activity, R.string.color_is_used_in_app, Toast.LENGTH_LONG).show();
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder (activity);
			if (theme.equals(PreferencesStorage.Theme.night)) {
				builder.setMessage(R.string.enable_nigth_theme);	
			} else {
				builder.setMessage(R.string.change_app_color);	
			}
			builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (theme.equals(PreferencesStorage.Theme.night)) {
						EasyTracker.getInstance(activity).send(
								MapBuilder.createEvent("Actions", "Night mode", "enabled", null).build());
					}
					// The theme is saved before the restart so the relaunched activity reads the
					// new value.
					PreferencesStorage.getInstance(activity).setDefaultTheme(theme);
					activity.finish();					
					activity.startActivity(activity.getIntent());
				}
			});
			builder.setNegativeButton(R.string.no, null);
			builder.create().show();
		}
	}

	/**
	 * cancel(false) does not interrupt doInBackground, so the contact work may still finish, but
	 * AsyncTask then skips onPostExecute for the cancelled task.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mFindFriends != null) {
			mFindFriends.cancel(false);
		}
	}

	/**
	 * Runs on every resume because the default SMS app can be changed elsewhere while this screen
	 * is hidden; below KitKat the row is hidden, since Telephony.Sms.getDefaultSmsPackage exists
	 * only from that level.
	 */
	@Override
	public void onResume() {
		super.onResume();
		View setDefault = getView().findViewById(R.id.set_default);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setDefault.setVisibility(View.VISIBLE);
			setDefault.setOnClickListener(this);
			TextView title = (TextView) getView().findViewById(R.id.title);
			TextView subtitle = (TextView) getView().findViewById(R.id.subtitle);
			String packageName = getActivity().getPackageName();
			String defaultPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
			// The null check covers a device that reports no default SMS app, which then gets the
			// disabled title and subtitle.
			if (defaultPackageName!=null && defaultPackageName.equals(packageName)){	
				title.setText(R.string.sms_default_enable_title);
				subtitle.setText(R.string.sms_default_enable_subtitle);
			} else {
				title.setText(R.string.sms_default_disable_title);
				subtitle.setText(R.string.sms_default_disable_subtitle);
			}
		} else {
			setDefault.setVisibility(View.GONE);
		}

	}

	/**
	 * Passes the phone's contacts to InitialSync.findFriends in the background behind a spinner
	 * the user can cancel; on success it records that the user allowed backup, so onCreateView no
	 * longer inflates the find-friends block.
	 */
	private class FindFriends extends AsyncTask <Void, Void, Boolean> {
		private ProgressDialog mDialog;
		// Taken before the work starts: the fragment may be detached while it runs, and then
		// getActivity() is null.
		private Context mContext;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mContext = getActivity().getApplicationContext();
			mDialog = new ProgressDialog(getActivity());
			// Backing out of the spinner cancels the task without interrupting it, and the
			// isCancelled check in onPostExecute then drops the result.
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mFindFriends.cancel(false);
					mDialog.dismiss();
				}
			});
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.setMessage(getText(R.string.findFriends));
			mDialog.show();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result = false;
			// Only a successful result bean leads to matching and to the backup flag; otherwise
			// the task returns false and the failure toast is shown.
			ContactResultBean bean = ContactManager.getInstance(mContext).getContactList(0L);
			if (bean.isSuccess()) {
				ArrayList<ContactBean> array = bean.getContacts();
				InitialSync.findFriends(mContext, array);
				// Saved so that later visits to this screen skip the find-friends stub.
				PreferencesStorage.getInstance(mContext).setUserAllowsBackup(true);
				result = true;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A cancelled task skips the view updates, the dismiss and the toast.
			if (isCancelled()) {
				return;
			} else {
				if (result) {
					// Both the button and its title are hidden, so the block disappears without
					// rebuilding the view.
					getView().findViewById(R.id.findFriends).setVisibility(View.GONE);
					getView().findViewById(R.id.findFriendsTitle).setVisibility(View.GONE);
				}
				mDialog.dismiss();
				Toast.makeText(getActivity(), (result)? R.string.findFriendsFinish : R.string.findFriendsWrong,
						Toast.LENGTH_LONG).show();
			}
		}		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Maps the box's id to its preference key and stores the new state; commit writes
	 * synchronously, so the value is saved before the listener returns.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences.Editor editor = PreferencesStorage.getPreferences(getActivity()).edit();
		String key="";
		switch (buttonView.getId()) {
		case R.id.sound:
			key = PreferencesStorage.SOUND;
			break;
		case R.id.vibration:
			key = PreferencesStorage.VIBRATION;
			break;
		case R.id.notifitacion:
			key = PreferencesStorage.NOTIFICATION;
			break;
		case R.id.delivered_notifitacion_sound:
			key = PreferencesStorage.DELIVERED_NOTIFICATION_SOUND;
			break;
		case R.id.delivered_notifitacion_vibration:
			key = PreferencesStorage.DELIVERED_NOTIFICATION_VIBRATION;
			break;
		case R.id.delivered_notifitacion:
			key = PreferencesStorage.DELIVERED_NOTIFICATION;
			break;
		case R.id.save_contact_on_server:
			key = PreferencesStorage.SAVE_CONTACT_ON_SERVER;
			break;
		default:
			break;
		}
		editor.putBoolean(key, isChecked);
		editor.commit();
	}
}

/*
 * Shows the privacy settings: a button that sets or changes the app password through
 * SetPasswordDialog, and a checkbox that stores whether input is requested. The checkbox stays
 * disabled until a password exists, and the dialog's callback then enables it and changes the
 * button's label.
 */
package ru.garvetor.mysender.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ru.garvetor.mysender.EasyTracker;
import ru.garvetor.mysender.MapBuilder;
import ru.garvetor.mysender.R;
import ru.garvetor.mysender.ui.SetPasswordDialog;
import ru.garvetor.mysender.utils.PreferencesStorage;

public class SettingPrivateFragment extends Fragment implements View.OnClickListener, 
												 CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Both views are kept in fields so the password callback can update them after the dialog
	 * closes.
	 */
	private Button mSetPassword;
	private CheckBox mRequestForInput;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		EasyTracker.getInstance(getActivity()).send(
				MapBuilder.createEvent("ui_action", "visit", "private_settings", null).build());
		return inflater.inflate(R.layout.setting_info_fragment, container, false);
	}
	

		
	/**
	 * Looks up the views here, after onCreateView has returned the inflated layout. The stored
	 * checkbox state is applied last, after its listener is attached, so a stored true runs
	 * onCheckedChanged and sends its event as well.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mRequestForInput = (CheckBox) getView().findViewById(R.id.request_for_input);
		mRequestForInput.setOnCheckedChangeListener(this);
		mSetPassword = (Button) getView().findViewById(R.id.set_password);
		mSetPassword.setOnClickListener(this);
		if (PreferencesStorage.getInstance(getActivity()).isPassw()) {
			mSetPassword.setText(R.string.change_password);
		} else {
			mSetPassword.setText(R.string.set_password);
			mRequestForInput.setEnabled(false);
		}
		mRequestForInput.setChecked(PreferencesStorage.getInstance(getActivity()).isRequestForInput());
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_password:
			EasyTracker.getInstance(getActivity()).send(
					MapBuilder.createEvent("ui_action", "click", "private_settings_set_password", null).build());
			SetPasswordDialog dialog = null;
			// Runs only once a password is set; it enables the checkbox and changes the label to
			// the change-password text.
			final SetPasswordDialog.OnPasswordSetListener listener = new SetPasswordDialog.OnPasswordSetListener() {
				@Override
				public void passwordSet() {
					EasyTracker.getInstance(getActivity()).send(
							MapBuilder.createEvent("Actions", "Password enabled", "default", null).build());
					mRequestForInput.setEnabled(true);
					mSetPassword.setText(R.string.change_password);
				}
			};
			dialog = new SetPasswordDialog(listener);
			dialog.show(getFragmentManager(), "passw");
			break;

		default:
			break;
		}
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			EasyTracker.getInstance(getActivity()).send(
					MapBuilder.createEvent("Actions", "Password enabled", "on launch", null).build());
		}
		// apply writes in the background, unlike the commit used by the general settings.
		SharedPreferences.Editor editor = PreferencesStorage.getPreferences(getActivity()).edit();
		editor.putBoolean(PreferencesStorage.IS_REQUEST_FOR_INPUT, isChecked);
		editor.apply();
	}
}

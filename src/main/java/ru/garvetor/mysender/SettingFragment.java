/*
 * Edits the password-protection settings and shows the registered phone number. onCreateView fills
 * the form from PreferencesStorage. The password checkbox enables or disables both password fields
 * through onCheckedChanged, and the save button's onClick validates the choice and writes it back
 * to storage.
 */
package ru.garvetor.mysender;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.garvetor.mysender.utils.PreferencesStorage;

public class SettingFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{
	
	private View mRootView;
	private CheckBox mIsPasswCheckBox;
	private EditText mPassw;
	private EditText mConfirmPassw;
	private CheckBox mIsNotifyCheckBox;
	
	
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mRootView = inflater.inflate(R.layout.setting_activity, container, false);
		mIsPasswCheckBox = (CheckBox) mRootView.findViewById(R.id.setting_activity_isPassw);
		// Registered before the setChecked call below, so that call, when it changes the box, also
		// enables or disables the two password fields.
		mIsPasswCheckBox.setOnCheckedChangeListener(this);
		mPassw = (EditText) mRootView.findViewById(R.id.setting_activity_passw);
		mConfirmPassw = (EditText) mRootView.findViewById(R.id.setting_activity_confirm_passw);
		TextView regPhoneNumberTV = (TextView) mRootView.findViewById(R.id.setting_activity_phone_number);
		PreferencesStorage storage = PreferencesStorage.getInstance(getActivity());
		String phoneNumber = storage.getPhoneNumber();
		regPhoneNumberTV.setText(phoneNumber);
		mIsNotifyCheckBox = (CheckBox) mRootView.findViewById(R.id.setting_activity_isNotify);
		mIsNotifyCheckBox.setOnCheckedChangeListener(this);
		Button saveButton = (Button) mRootView.findViewById(R.id.setting_activity_save_button);
		saveButton.setOnClickListener(this);
		PreferencesStorage ps = PreferencesStorage.getInstance(getActivity());
		mIsPasswCheckBox.setChecked(ps.isPassw());
		mPassw.setText(ps.getPassw());
		// Both fields start with the stored password, so saving without edits passes the match
		// check.
		mConfirmPassw.setText(ps.getPassw());
		return mRootView;
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both checkboxes share this listener; only the password box changes anything.
		switch (buttonView.getId()) {
		case R.id.setting_activity_isPassw:
			mPassw.setEnabled(isChecked);
			mConfirmPassw.setEnabled(isChecked);
			break;
		default:
			break;
		}
	}


	@Override
	public void onClick(View v) {
		PreferencesStorage ps = PreferencesStorage.getInstance(getActivity());
		// Protection on gives three outcomes: an empty field stores nothing, equal fields store
		// the password, and different fields store nothing; for example "abc" and "abd" give the
		// mismatch toast.
		if (mIsPasswCheckBox.isChecked()){
			String passw = mPassw.getEditableText().toString();
			String confirmPassw = mConfirmPassw.getEditableText().toString();
			if (passw.equals("")|| confirmPassw.equals("")){
				Toast.makeText(getActivity(), R.string.field_is_not_filled, Toast.LENGTH_SHORT).show();
			} else if (passw.equals(confirmPassw)){
				// The password is stored and protection turned on.
				ps.setPassw(passw);
				ps.setIsPassw(true);
				Toast.makeText(getActivity(), R.string.password_save, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(getActivity(), R.string.passwords_do_not_match, Toast.LENGTH_SHORT).show();
			}
		}else{
			// Turning protection off also clears the stored password.
			Toast.makeText(getActivity(), R.string.password_disable, Toast.LENGTH_SHORT).show();
			ps.setIsPassw(false);
			ps.setPassw("");
		}
		// Each password path above shows its own toast, so every click ends with two toasts, this
		// one reporting the notification box.
		if (mIsNotifyCheckBox.isChecked()){
			Toast.makeText(getActivity(), R.string.notification_on, Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(getActivity(), R.string.notification_off, Toast.LENGTH_SHORT).show();
		}
	}

}

/*
 * Asks the user for the password kept in PreferencesStorage and reports the outcome to the host
 * activity. onAttach stores the activity as the PasswordCallback, so the host must implement it.
 * The button handler later calls onPassword with true on an exact match and false otherwise, and
 * shows a toast only on a mismatch.
 */
package ru.garvetor.mysender;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ru.garvetor.mysender.utils.PreferencesStorage;

public class RequestPasswordFragment extends Fragment {
	
	private PasswordCallback myPasswordCallback;

	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.request_password_fragment, container, false);
		final EditText passwEditText =(EditText) view.findViewById(R.id.password_edit);
		Button button = (Button) view.findViewById(R.id.btn_pwd);
		PreferencesStorage ps = PreferencesStorage.getInstance(getActivity());
		// Read once when the view is built, so a password changed later is not seen until the view
		// is created again.
		final String passwFromStorage = ps.getPassw();
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String passw = passwEditText.getEditableText().toString();
				if (passw.equals(passwFromStorage)){
					myPasswordCallback.onPassword(true);
				}else{
					Toast.makeText(getActivity(), R.string.wrong_password, Toast.LENGTH_SHORT).show();
					myPasswordCallback.onPassword(false);
				}
			}
		});
		return view;
	}
	
	/**
	 * Implemented by the host activity; onPassword receives true for a match and false for any
	 * other input.
	 */
	public interface PasswordCallback{
		public void onPassword(boolean isCorrect);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			myPasswordCallback = (PasswordCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()	+ " must implement PasswordCallback");
		}
	}

}

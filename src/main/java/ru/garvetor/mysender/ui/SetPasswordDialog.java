package ru.garvetor.mysender.ui;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.garvetor.mysender.R;
import ru.garvetor.mysender.utils.PreferencesStorage;
import ru.garvetor.mysender.utils.Utils;

@SuppressLint("ValidFragment")
public class SetPasswordDialog extends DialogFragment implements View.OnClickListener {

	private EditText mPassword, mConfirmPassword;
	private OnPasswordSetListener mPasswordSetListener;

	/**
	 * Used by the system to re-create the dialog, which then has no listener.
	 */
	public SetPasswordDialog() {
	}

	public SetPasswordDialog(OnPasswordSetListener listener) {
		this.mPasswordSetListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.set_password_dialog, container, false);
		((TextView) rootView.findViewById(R.id.title)).setText(R.string.set_password);
		mPassword = (EditText) rootView.findViewById(R.id.passw);
		mConfirmPassword = (EditText) rootView.findViewById(R.id.confirm_passw);
		mPassword.getBackground().setColorFilter(getResources().getColor(Utils.getThemeResourse(getActivity(), R.attr.theme_color)), PorterDuff.Mode.SRC_ATOP);
		mConfirmPassword.getBackground().setColorFilter(getResources().getColor(Utils.getThemeResourse(getActivity(), R.attr.theme_color)), PorterDuff.Mode.SRC_ATOP);
		rootView.findViewById(R.id.success).setOnClickListener(this);
		rootView.findViewById(R.id.cancel).setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.success:
			String passw = mPassword.getEditableText().toString();
			String confirmPassw = mConfirmPassword.getEditableText().toString();
			if (passw.trim().length() > 0) {
				if (confirmPassw.trim().length() > 0) {
					if (passw.equals(confirmPassw)) {
						PreferencesStorage.getInstance(getActivity()).setPassw(passw);
						PreferencesStorage.getInstance(getActivity()).setIsPassw(true);
						if (mPasswordSetListener != null) {
							mPasswordSetListener.passwordSet();
						}
						this.dismiss();
					} else {
						Toast.makeText(getActivity(), R.string.password_not_confirmed, Toast.LENGTH_SHORT).show();
					}

				} else {
					Toast.makeText(getActivity(), R.string.empty_field, Toast.LENGTH_SHORT).show();
					mConfirmPassword.requestFocus();
				}
			} else {
				Toast.makeText(getActivity(), R.string.empty_field, Toast.LENGTH_SHORT).show();
				mPassword.requestFocus();
			}

			break;
		case R.id.cancel:
			this.dismiss();
			break;
		}

	}

	public interface OnPasswordSetListener {
		public void passwordSet();
	}

}

/*
 * Drives adding or re-entering an instant-messaging account through a dialog, in one of two modes
 * fixed by the constructor. In own-account mode the helper registers a broadcast receiver and
 * passes login and password to ConnectionService; the dialog shows a loading view until a
 * registration broadcast either closes it or shows an error. In contact mode it writes an IM row
 * into the system contacts provider for the given contact and reports finish at once. The helper
 * and its dialog share the current dialog reference, which both sides clear when the dialog
 * closes, and the owner must call onDestroy to unregister the receiver.
 */
package ru.garvetor.mysender.utils;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.garvetor.mysender.DataManagement.DataBaseHandler;
import ru.garvetor.mysender.EasyTracker;
import ru.garvetor.mysender.MapBuilder;
import ru.garvetor.mysender.R;
import ru.garvetor.mysender.beans.ContactAccessoriesBean;
import ru.garvetor.mysender.beans.ConversationBean;
import ru.garvetor.mysender.beans.IMBean;
import ru.garvetor.mysender.beans.IMBean.Type;
import ru.garvetor.mysender.listener.OnAddUINListener;
import ru.garvetor.mysender.services.ConnectionService;

public class IMHelper implements OnAddUINListener  {
	/**
	 * Set only by the own-account constructor and null in contact mode, which onDestroy relies on.
	 */
	private RegisteredIMReceiver mReceiver;
	private OnIMOperationListener mOperationListener;
	private AddUINDialogFragment mAddUINDialogFragment;
	private long mContactId;
	private Context mContext;

	/**
	 * Chooses between starting ConnectionService and writing to the contacts provider in onAddUIN,
	 * and is copied into every dialog this helper creates.
	 */
	private boolean isMe;

	public interface OnIMOperationListener {
		void onFinish();
	}
	
	public IMHelper(Context context, OnIMOperationListener operationListener) {
		mContext = context;
		isMe = true;
		// The receiver only reacts to this action and is bound to the context given here, so
		// onDestroy must be called on the same helper to unregister it.
		IntentFilter regFilter = new IntentFilter("ACTION_REGISTERED_IM");
		mReceiver = new RegisteredIMReceiver();
		mContext.registerReceiver(mReceiver, regFilter);
		mOperationListener = operationListener;
	}

	public IMHelper(Context context, long contactId, OnIMOperationListener operationListener) {
		mContext = context; 
		mContactId = contactId;
		
		isMe = false;
		mOperationListener = operationListener;
	}

	/**
	 * In contact mode no receiver was registered, so this does nothing.
	 */
	public void onDestroy() {
		if (mReceiver != null)
			mContext.unregisterReceiver(mReceiver);
	}
	
	public void showDialog(FragmentManager fragmentManager, Type type) {
		mAddUINDialogFragment = new AddUINDialogFragment(type, isMe, IMHelper.this);
		mAddUINDialogFragment.show(fragmentManager, "addIM");
	}
	
	/**
	 * Opens the dialog in edit mode with the login prefilled and an authentication error,
	 * formatted with the protocol's title, shown as soon as the dialog's views exist.
	 */
	public void showDialog(FragmentManager fragmentManager, Type type, String UIN) {
		mAddUINDialogFragment = new AddUINDialogFragment(type, isMe, IMHelper.this, UIN, String.format(mContext.getString(R.string.im_auth_error), type.getTitle(mContext)));
		mAddUINDialogFragment.show(fragmentManager, "addIM");
	}

	@Override
	public void onAddUIN(String UIN, String password, Type type) {
		// In own-account mode the result arrives later through RegisteredIMReceiver, so onFinish
		// is not called on this path.
		if (isMe) {
			IMBean imBean = new IMBean();
			imBean.setLogin(UIN);
			imBean.setPassword(password);
			imBean.setType(type);
	
			Intent intent = new Intent(mContext, ConnectionService.class);
			intent.putExtra("command_name", "command_registration_im");
			intent.putExtra("LOGIN", UIN);
			intent.putExtra("PASSWORD", password);
			intent.putExtra("IM_TYPE", type.name());
			mContext.startService(intent);
		} else {
			ContactAccessoriesBean contactAccessoriesBean = new ContactAccessoriesBean();
			// The stored number is the login converted by type.getUIN, while the contacts row
			// below keeps the login as typed.
			contactAccessoriesBean.setNum(type.getUIN(UIN));
			contactAccessoriesBean.setType(type.name());
			
			// Find the raw contact that the new IM entry is attached to
			long raw_id = 0;
			ContentResolver cr = mContext.getContentResolver();
			Cursor rawContactCursor = cr.query(ContactsContract.RawContacts.CONTENT_URI,
					new String[] { ContactsContract.RawContacts._ID },
					ContactsContract.RawContacts.CONTACT_ID + "=?",
					new String[] { String.valueOf(mContactId) }, null);
	
			if (rawContactCursor != null) {
				if (rawContactCursor.moveToFirst()) 
					raw_id = rawContactCursor.getLong(rawContactCursor.getColumnIndex(ContactsContract.RawContacts._ID));
				rawContactCursor.close();
			}
			
			
			ContentValues values = new ContentValues();
			values.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
			values.put(Im.DATA, UIN);
			// ICQ maps to the built-in protocol constant; every other type is stored as a custom
			// protocol labelled with its enum name, so a telegram login is saved with custom
			// protocol "telegram".
			switch (type) {
			case icq:
				values.put(Im.PROTOCOL, Im.PROTOCOL_ICQ);
				break;
			default:
				values.put(Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
				values.put(Im.CUSTOM_PROTOCOL, type.name());
				break;
			}
			values.put(Phone.RAW_CONTACT_ID, raw_id);
			mContext.getContentResolver().insert(Data.CONTENT_URI, values);
			
			// Started with the converted login and the contact id; this method does not wait for
			// it before reporting finish.
			ConversationBean.DeleteConversation deleteConversation = new ConversationBean.DeleteConversation(mContext, type.getUIN(UIN), mContactId);
			deleteConversation.start();
			
			if (mOperationListener != null)
				mOperationListener.onFinish();
		}
		
		
	}
	
	/**
	 * On success the dialog is closed if visible and the owner is told to finish; on failure the
	 * dialog stays open and shows the title sent in the broadcast extras.
	 */
	private class RegisteredIMReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ACTION_REGISTERED_IM")) {
				if (intent.getBooleanExtra("ACTION_RESULT", false)) {
					// The reference is cleared only when the dialog was visible; a hidden dialog
					// keeps it, which makes showErrorDialog do nothing.
					if (mAddUINDialogFragment != null && mAddUINDialogFragment.isVisible()) {
						mAddUINDialogFragment.dismiss();
						mAddUINDialogFragment = null;
					}
					if (mOperationListener != null)
						mOperationListener.onFinish();
				} else {
					String errorTitle = intent.getStringExtra("ACTION_RESULT_TITLE");
					if (mAddUINDialogFragment != null && mAddUINDialogFragment.isVisible()) 
						mAddUINDialogFragment.error(errorTitle);
				}
			}
		}
	}

	/**
	 * The lint suppression permits constructors with arguments; all state arrives through them and
	 * is kept only in fields.
	 */
	@SuppressLint("ValidFragment")
	public static class AddUINDialogFragment extends DialogFragment implements android.view.View.OnClickListener  {
		private OnAddUINListener mOnAddUINListener;
		private EditText mLoginField, mPasswordField;
		private View mContentView, mLoadingView;
		private boolean isMe;
		/**
		 * True only for the constructor that also takes a login and an error, which prefills the
		 * login and changes the title and button text.
		 */
		private boolean isEdit = false;
		private Type mType;
		private String mUIN;
		private String mErrorTitle;
		public AddUINDialogFragment(Type type, boolean isMe, OnAddUINListener listener) {
			this.isMe = isMe;
			mType = type;
			mOnAddUINListener = listener;
			isEdit = false;
		}

		public AddUINDialogFragment(Type type, boolean isMe, OnAddUINListener listener, String UIN, String errorTitle) {
			this.isMe = isMe;
			mType = type;
			mOnAddUINListener = listener;
			isEdit = true;
			mUIN = UIN;
			mErrorTitle = errorTitle;
		}

		/**
		 * Shows the form and hides the progress view; both view fields are set in
		 * onActivityCreated, so this and crossfadeIn must not run before it.
		 */
		public void crossfadeOut() {
			mContentView.setVisibility(View.VISIBLE);
			mLoadingView.setVisibility(View.GONE);
		}
		
		public void crossfadeIn() {
			mContentView.setVisibility(View.GONE);
			mLoadingView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The title lives in the inflated layout, so the dialog's own title bar is removed.
			setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.input_login_passw_dialog, container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			TextView titleView = (TextView)getView().findViewById(R.id.title);
			titleView.setText(isEdit ? R.string.edit_im : R.string.add_im);
			
			mLoginField = (EditText) getView().findViewById(R.id.field1);
			mPasswordField = (EditText) getView().findViewById(R.id.field2);
			mLoginField.getBackground().setColorFilter(getResources().getColor(Utils.getThemeResourse(getActivity(), R.attr.theme_color)), PorterDuff.Mode.SRC_ATOP);
			mPasswordField.getBackground().setColorFilter(getResources().getColor(Utils.getThemeResourse(getActivity(), R.attr.theme_color)), PorterDuff.Mode.SRC_ATOP);

			Button yesButton = (Button) getView().findViewById(R.id.done);
			yesButton.setOnClickListener(this);
			yesButton.setText(isEdit ? R.string.ok : R.string.add);
			
			if (isEdit)
				mLoginField.setText(mUIN);
			
			// Adding to a contact needs no password, so the field is removed from the layout.
			if (!isMe)
				mPasswordField.setVisibility(View.GONE);
			
			mLoadingView = getView().findViewById(R.id.progressContainer);
			mContentView = getView().findViewById(R.id.content);


			getView().findViewById(R.id.cancel).setOnClickListener(this);
			
			// These three protocols get an email-style keyboard; telegram and twitter also hide
			// the password with INVISIBLE rather than GONE, and onClick checks exactly INVISIBLE
			// to accept an empty password, while mrim keeps its password field.
			switch (mType) {
			case mrim:
			case telegram:
			case twitter:
				mLoginField.setRawInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
				// These protocols need no password field
				if (mType != Type.mrim)
					mPasswordField.setVisibility(View.INVISIBLE); 
				break;
			default:
				break;
			}
			
			// An error passed through the constructor can only be shown here, once the views
			// exist.
			if (mErrorTitle != null)
				error(mErrorTitle);
		}

		/**
		 * Only in own-account mode: clears the password, shows the message, focuses the password
		 * and switches back from loading to the form; in contact mode errors are ignored.
		 */
		public void error(String errorTitle) {
			if (isMe) {
				TextView errorView = (TextView)getView().findViewById(R.id.error_title);
				mPasswordField.setText("");
				errorView.setVisibility(View.VISIBLE);
				errorView.setText(errorTitle);
				mPasswordField.requestFocus(); 
				crossfadeOut();
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.done:
				// Both fields are trimmed; the login must be non-empty, and the password too
				// unless its field is INVISIBLE, after which an analytics event carrying the login
				// is sent, the listener is called and the loading view stays until the broadcast
				// arrives.
				if (isMe) {
					String UIN = mLoginField.getEditableText().toString().trim();
					if (UIN.length() > 0) {
						String password = mPasswordField.getEditableText().toString().trim();
						if (password.length() > 0 || mPasswordField.getVisibility() == View.INVISIBLE) {
							EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
							easyTracker.send(MapBuilder.createEvent("Actions", "IM added", UIN, null).build());
							mOnAddUINListener.onAddUIN(UIN, password, mType);
							crossfadeIn();
						} else {
							mPasswordField.requestFocus(); 
							Toast.makeText(getActivity(), R.string.empty_field, Toast.LENGTH_SHORT).show();
						}
					} else {
						mLoginField.requestFocus(); 
						Toast.makeText(getActivity(), R.string.empty_field, Toast.LENGTH_SHORT).show();
					}
				} else {
					String UIN = mLoginField.getEditableText().toString().trim();
					if (UIN.length() > 0) {
						// The password is passed as null, and the dialog closes at once, clearing
						// the helper's reference through a cast that requires the listener to be
						// an IMHelper.
						mOnAddUINListener.onAddUIN(UIN, null, mType);
						dismiss();
						((IMHelper) mOnAddUINListener).mAddUINDialogFragment = null;
					} else {
						mLoginField.requestFocus(); 
						Toast.makeText(getActivity(), R.string.empty_field, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			// Cancel also reports finish to the owner, so callers see onFinish whether or not
			// anything was added.
			case R.id.cancel:
				dismiss();
				if (((IMHelper) mOnAddUINListener).mOperationListener != null)
					((IMHelper) mOnAddUINListener).mOperationListener.onFinish();
				((IMHelper) mOnAddUINListener).mAddUINDialogFragment = null;
				break;
			}
		}


	}

	/**
	 * Uses the first stored account of this type flagged need_re_auth=1 and opens the edit dialog
	 * with its login, or reports finish if none exists; the type name is escaped before it enters
	 * the selection string.
	 */
	public void showReAuthDialog(FragmentManager fragmentManager, Type type) {
		String selection = "need_re_auth=1 AND type=" + DatabaseUtils.sqlEscapeString(type.name());
		SQLiteDatabase db = DataBaseHandler.getInstance(mContext).getDatabase();
		
		Cursor cursor = db.query("IMs", 
				null, 
				selection, 
				null, 
				null, 
				null, 
				null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						IMBean imBean = new IMBean(cursor);
						showDialog(fragmentManager, imBean.getType(), imBean.getLogin());
					} else 
						if (mOperationListener != null) 
							mOperationListener.onFinish();
				} finally {
					cursor.close();
				}
		}
	}

	public void showErrorDialog(FragmentManager fragmentManager, Type type, String errorMessage) {
		// Skips everything while a dialog reference is held, so a second error dialog is not
		// stacked on the first.
		if (mAddUINDialogFragment == null) {
			String selection = "type=" + DatabaseUtils.sqlEscapeString(type.name());
			SQLiteDatabase db = DataBaseHandler.getInstance(mContext).getDatabase();
			
			Cursor cursor = db.query("IMs", 
					null, 
					selection, 
					null, 
					null, 
					null, 
					null);
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							IMBean imBean = new IMBean(cursor);
							// Unlike showReAuthDialog, this ignores the re-auth flag and shows
							// errorMessage unformatted.
							mAddUINDialogFragment = new AddUINDialogFragment(type, isMe, IMHelper.this, imBean.getLogin(), errorMessage);
							mAddUINDialogFragment.show(fragmentManager, "addIM");
						} else 
							if (mOperationListener != null) 
								mOperationListener.onFinish();
					} finally {
						cursor.close();
					}
			}
		}
	}
}

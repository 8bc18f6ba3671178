package ru.garvetor.mysender;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.contact.ContactListChooseActivity;
import ru.garvetor.mysender.parsers.AddImageLinkParser;
import ru.garvetor.mysender.services.MessageSendService;
import ru.garvetor.mysender.threads.AbsInitRunnable;
import ru.garvetor.mysender.threads.RequestThread;
import ru.garvetor.mysender.utils.PreferencesStorage;

/**
 * Shares the photos of the "images" extra: the user picks a contact and number, the server makes
 * a link to the photos, and the link is sent to that number as a message.
 */
public class ShareContactListActivity extends ContactListChooseActivity {

	private Handler handler = new Handler();
	private ProgressDialog mProgressDialog;

	@Override
	protected void onPhoneChosen(ContactBean contactBean, String number) {
		long[] images = getIntent().getLongArrayExtra("images");
		PreferencesStorage storage = PreferencesStorage.getInstance(this);
		try {
			JSONObject json = new JSONObject();
			json.put("action", "photo.addlink");
			// The server call is authorised with the stored phone number and auth.
			json.put("phonenumber", storage.getPhoneNumber());
			json.put("auth", storage.getAuth());
			JSONArray photos = new JSONArray();
			for (long id : images) {
				JSONObject photo = new JSONObject();
				photo.put("id", id);
				photos.put(photo);
			}
			json.put("photos", photos);
			// The dialog cannot be cancelled. Only SendLink dismisses it.
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.ct_share_progress), true, false);
			new RequestThread(json.toString(), handler, getApplicationContext(), new AddImageLinkParser(),
					new SendLink(contactBean.getId(), number)).start();
		} catch (JSONException e) {
			// Fails before the dialog is shown, so there is nothing to dismiss.
			Toast.makeText(this, R.string.create_request_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends the returned link to the chosen number through MessageSendService, as a message typed
	 * by the user would be.
	 */
	private class SendLink extends AbsInitRunnable {

		private long contactID;
		private String number;

		public SendLink(long contactID, String number) {
			this.contactID = contactID;
			this.number = number;
		}

		@Override
		public void run() {
			// Dismissed on every outcome.
			mProgressDialog.dismiss();
			if (mResponseBean.getShareLink() != null) {
				Intent intent = new Intent(getApplicationContext(), MessageSendService.class);
				intent.setAction(MessageSendService.ACTION_SEND);
				intent.putExtra(MessageSendService.RECIPIENTS, new String[] { number });
				intent.putExtra(MessageSendService.BODY, mResponseBean.getShareLink());
				intent.putExtra(MessageSendService.CONTACT_ID, contactID);
				startService(intent);
				Toast.makeText(getApplicationContext(), R.string.ct_share_sent, Toast.LENGTH_SHORT).show();
				// The screen closes only on success. On an error the user stays on the chooser and
				// can pick again.
				finish();
			} else if (mResponseBean.getErrors() != null) {
				mResponseBean.printError(getApplicationContext());
			} else {
				Toast.makeText(getApplicationContext(), R.string.ct_share_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
}

/*
 * Checks a store purchase against the app's server and tells the user the outcome with toasts.
 * validate starts a PaymentTask that posts the purchase's signed data and signature, along with
 * the stored phone number and auth, as JSON to the API address. It then parses the reply on the
 * background thread. Because toasts are needed from that thread, every message goes through
 * showToast, which posts to the main looper.
 */
package ru.garvetor.mysender.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.billing.Purchase;

public class GPPurchaseValidator {
	/**
	 * One client is shared by every validation started from this validator instance.
	 */
	private OkHttpClient mOkHttpClient = new OkHttpClient();
	private Context mContext;

	public GPPurchaseValidator(Context context) {
		mContext = context;
	}

	public void validate(Purchase purchase) {
		PaymentTask pt = new PaymentTask(purchase);
		// Each call starts a new task, so validating several purchases sends several independent
		// requests.
		pt.execute();
	}

	// Toasts must be shown on the main thread
	private void showToast(final String text, final int duration) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, text, duration).show();
			}
		});
	}

	private class PaymentTask extends AsyncTask<Void, Void, Void> {
		Purchase purchase;

		private PaymentTask(Purchase purchase) {
			this.purchase = purchase;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Create JSON strings
				JSONObject jsonParams = new JSONObject();
				PreferencesStorage ps = PreferencesStorage.getInstance(mContext);

				// JSONify the data.
				jsonParams.put("action", "androidpurchase");
				jsonParams.put("phonenumber", ps.getPhoneNumber());
				jsonParams.put("auth", ps.getAuth());
				jsonParams.put("inapp_signed_data", purchase.getOriginalJson());
				jsonParams.put("inapp_signature", purchase.getSignature());

				RequestBody validateRequestBody = RequestBody.create(MediaType.parse("application/json"),
						jsonParams.toString());
				Request validateRequest = new Request.Builder()
						.post(validateRequestBody)
						.url(ps.getUrlAPI())
						.build();

				// Send off the JSON object to your backend.
				Response paymentResponse = mOkHttpClient.newCall(validateRequest).execute();
				// This reads the whole reply body as one JSON object. A body that is not JSON, or
				// has no status, throws JSONException, which is handled below.
				JSONObject paymentJson = new JSONObject(paymentResponse.body().string());

				// If the server has verified the purchase, report each purchased item.
				if (paymentJson.getString("status").equals("verified")) {
					JSONArray resultsJson = paymentJson.getJSONArray("results");
					for (int i = 0; i < resultsJson.length(); i++) {
						// One success toast is shown for each result marked purchased. A verified
						// reply with none shows nothing.
						if (resultsJson.getJSONObject(i).getString("status").equals("purchased")) {
							Log.d("PURCHASE", "OK");
							showToast("Удачно", Toast.LENGTH_SHORT);
						}
					}
				} else { // Otherwise report the failure.
					Log.d("PURCHASE", "BAD");
					showToast("Ошибка", Toast.LENGTH_SHORT);
				}
			} catch (IOException e) {
				e.printStackTrace();
				showToast("Error while validate your payment", Toast.LENGTH_LONG);
			} catch (JSONException e) {
				e.printStackTrace();
				showToast("Error while validate your payment", Toast.LENGTH_LONG);
			}
			return null;
		}
	}
}

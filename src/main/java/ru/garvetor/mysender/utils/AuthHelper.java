/*
 * Sends an authorisation request built from stored credentials and device details on a background
 * task, then handles the reply on the main thread. Each auth call makes a new Auth task:
 * doInBackground builds the JSON and sends it through RequestThread, and onPostExecute shows a
 * toast, starts contact sync or passes the server's errors to the listener.
 */
package ru.garvetor.mysender.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import ru.garvetor.mysender.beans.ResponseBean;
import ru.garvetor.mysender.enums.Errors;
import ru.garvetor.mysender.enums.ResponseStatus;
import ru.garvetor.mysender.services.InitialSync;
import ru.garvetor.mysender.threads.RequestThread;

public class AuthHelper {

	public interface OnAuthListener {
		/**
		 * Receives true with null errors after a successful auth, or false with the server's error
		 * list.
		 */
		void onAuthSuccessfully(boolean ok, ArrayList<Errors> errors);
	}

	private AuthHelper() {
	}

	public static void auth(Context context, OnAuthListener authListener) {
		Auth auth = new Auth(context, authListener);
		// When this returns true the task runs on the shared thread pool instead of the default
		// executor.
		if (Utils.hasHoneycomb())
			auth.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			auth.execute();
	}

	private static class Auth extends AsyncTask<Void, Void, ResponseBean> {
		private Context mContext;
		private OnAuthListener mAuthListener;

		public Auth(Context context, OnAuthListener authListener) {
			mContext = context;
			mAuthListener = authListener;
		}

		@Override
		protected ResponseBean doInBackground(Void... params) {
			ResponseBean bean = null;
			PreferencesStorage storage = PreferencesStorage.getInstance(mContext);
			JSONObject json = new JSONObject();
			try {
				json.put("action", "auth");
				json.put("phonenumber", storage.getPhoneNumber());
				json.put("auth", storage.getAuth());
				json.put("is_supportxmppdelivery", 1);
				//заполняем интересующие нас параметры
				json.put("os_version", "Android " + Build.VERSION.RELEASE);
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				json.put("client_version", pInfo.versionName);
				json.put("api_version", "2.0.6");
				json.put("useragent", Build.MODEL + " " + Build.BRAND + " " + Build.MANUFACTURER);
				Locale current = mContext.getResources().getConfiguration().locale;
				String locale = current.getLanguage();
				// Ukrainian maps to Russian, and any language other than ru or en falls back to
				// en, so "uk" sends "ru" and "de" sends "en".
				if (locale.equals("uk"))
					locale = "ru";
				if (!locale.equals("ru") && !locale.equals("en"))
					locale = "en";
				json.put("lang", locale);
				//отсылаем запрос
				bean = RequestThread.getResponse(mContext, json.toString(), null);
			} catch (Exception e) {
			}
			// Any exception, including a failed package lookup, leaves bean null, which
			// onPostExecute reports with a toast.
			return bean;
		}

		@Override
		protected void onPostExecute(ResponseBean result) {
			super.onPostExecute(result);
			if (result == null) {
				Toast.makeText(mContext, "Ошибка при отправке", Toast.LENGTH_SHORT).show();
			} else if (result.getErrors() == null) {
				// With no errors but a status other than ok, neither the contact sync nor the
				// listener runs.
				if (result.getStatus().equals(ResponseStatus.ok)) {
					InitialSync.SyncContact syncContact = new InitialSync.SyncContact(mContext, PreferencesStorage.getInstance(mContext)
							.getContactVersion());
					syncContact.start();
					//сообщаем что авторизация прошла успешно
					if(mAuthListener != null)
						mAuthListener.onAuthSuccessfully(true, null);
				}
			} else if(mAuthListener != null)
				mAuthListener.onAuthSuccessfully(false, result.getErrors());

		}
	}
}

/*
 * Turns a server reply string into a ResponseBean, and for some replies also saves values into
 * PreferencesStorage. A top-level JSON array becomes a list of ListResponseBean items. An object
 * is routed by its "status" field: "error" collects error codes, and any other status is mapped to
 * a ResponseStatus whose case stores fields in the bean or preferences, or hands the object to the
 * optional AbsParser. Failures never throw to the caller; they show up as error entries or an
 * unknown status.
 */
package ru.garvetor.mysender.utils;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.garvetor.mysender.beans.ListResponseBean;
import ru.garvetor.mysender.beans.ResponseBean;
import ru.garvetor.mysender.enums.Errors;
import ru.garvetor.mysender.enums.ResponseStatus;
import ru.garvetor.mysender.parsers.AbsParser;

public class ResponseValidator {
	/**
	 * Key of the day-unlimited counter sent with several statuses.
	 */
	private static final String INFO_DAYUNLIMCOUNT = "info-dayunlimcount";
	private Context mContext;
	/**
	 * Optional; the found, added and updated statuses only fill the bean when it is set.
	 */
	private AbsParser mParser;

	public ResponseValidator(Context c, AbsParser p){
		this.mContext = c;
		this.mParser = p;
	}
	
	public ResponseValidator(Context c) {
		mContext = c;
	}

	public ResponseValidator(){
		
	}

	public ResponseBean parseJSON(String data) {
		Log.d("json-data",data);
		ResponseBean bean = new ResponseBean();
		try {

			// nextValue returns whichever JSON type the text starts with, so the array and object
			// branches below can both be tried.
			Object json = new JSONTokener(data).nextValue();
			if (json instanceof JSONArray) {
				JSONArray ja = (JSONArray) json;
				ArrayList<ListResponseBean> objs = new ArrayList<ListResponseBean>(
						ja.length());
				for (int i = 0; i < ja.length(); i++) {
					JSONObject obj = ja.getJSONObject(i);
					ListResponseBean b = new ListResponseBean();
					// A failure in any element's parse that throws JSONException reaches the outer
					// catch, which adds Errors.unknown, and the collected list is not stored.
					b.parse(obj);
					objs.add(b);
				}
				bean.setResponseData(objs);
			} else if (json instanceof JSONObject) {
				JSONObject obj = (JSONObject) json;
				String status = obj.getString("status");
				if (status.equals("error")) {
					JSONArray errors = obj.getJSONArray("errors");
					for (int i = 0; i < errors.length(); i++) {
						String errorString = errors.getString(i);
						try {
							// Error strings must match an Errors constant name exactly; anything
							// else becomes Errors.unknown, and mDebugComment keeps only the last
							// such string.
							bean.addError(Errors.valueOf(errorString));
						} catch (Exception e) {
							bean.addError(Errors.unknown);
							bean.mDebugComment = errorString;
						}
					}

				} else {
					try {
						PreferencesStorage preferences = PreferencesStorage
								.getInstance(mContext);
						// A status with no matching constant throws here, and the catch below
						// turns it into ResponseStatus.unknown.
						ResponseStatus st = ResponseStatus.valueOf(status);
						bean.setStatus(st);

						switch (st) {
						case ack:
							String auth = obj.getString("auth");
							preferences.setAuth(auth);
							break;
						case ok:
							String session = obj.optString("session");
							preferences.setSession(session);
							parseAdvandcedParam(obj);
							// The session and counters are already saved when this line runs, so a
							// missing URL key still leaves them stored while the status becomes
							// unknown.
							preferences.setUrlAPI(obj.getString("url-api"));
							preferences.setUrlPhotoUpload(obj.getString("url-photoupload"));
							preferences.setUrlShortlink(obj.getString("url-shortlink"));
							Log.d("xmpp-url",obj.getString("url-xmpp"));
							preferences.setUrlXMPP(obj.getString("url-xmpp"));
							break;
						case commented:
							bean.setAddedCommentID(obj.getLong("id"));
							break;
						case verified:
							JSONArray results = obj.getJSONArray("results");
							for (int i = 0; i < results.length(); i++) {
								JSONObject json_res = results.getJSONObject(i);
								String res_status = json_res.getString("status");
								if (res_status.equals("purchased")){
									int dayUnlim = json_res.getInt("volume_days");
									// Adds to the stored count for each purchased result, but the
									// bean keeps only the last one: stored 3 with results of 7 and
									// 30 days gives 40 stored and 30 in the bean.
									preferences.setDayUnlimCount(preferences.getDayUnlimCount()+dayUnlim);
									bean.setVolumeDayUnlim(dayUnlim);
								}
							}
							break;
						case found:
							if (mParser != null){
								mParser.parse(obj, bean);				
							}
							break;
						case uploaded:
							String fileSession = obj.getString("filesessionid");
							bean.setFileSessionID(fileSession);
							break;
						case added:		
							if (mParser != null){
								mParser.parse(obj, bean);				
							}
							break;
						case updated:
							if (mParser != null){
								mParser.parse(obj, bean);				
							}
							break;
						case accepted:
							parseAdvandcedParam(obj);
							JSONArray serverIDs = obj.getJSONArray("id");
							int length = serverIDs.length();
							// Keeps server order, e.g. "id": [5, 9] gives {5, 9}.
							long[] IDS = new long[length];
							for (int i = 0; i< length; i++){
								long id = serverIDs.getLong(i);
								IDS[i] = id;
							}
							bean.setServerID(IDS);
							break;
						case cleared:
							parseAdvandcedParam(obj);
							break;
						case response:
							parseAdvandcedParam(obj);
							break;
						default:
							break;
						}
					} catch (Exception e) {
						// Any failure in the switch lands here, including ones after some
						// preferences were already written.
						bean.setStatus(ResponseStatus.unknown);
					}

				}
			} else {
				bean.addError(Errors.unknown);
			}
		} catch (JSONException e) {
			bean.addError(Errors.unknown);
		}
		return bean;
	}

	private void parseAdvandcedParam(JSONObject obj) {
		// The SMS count is read first, so if it is missing, neither value is stored; if only the
		// day count is missing, the SMS count is still saved. Errors are logged, not rethrown.
		PreferencesStorage pStorage = PreferencesStorage.getInstance(mContext);
		try {
			int countSMS = obj.getInt("info-smscount");
			pStorage.setSMSCOUNT(countSMS);
			int dayUnlimCount = obj.getInt(INFO_DAYUNLIMCOUNT);
			pStorage.setDayUnlimCount(dayUnlimCount);		
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "parseAdvandcedParam " + e.toString());
		}
	}
}

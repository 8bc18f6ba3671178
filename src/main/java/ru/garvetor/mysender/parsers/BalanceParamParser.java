/*
 * Reads account balance data into the output bean: purchase entries from the "history" array,
 * message counters and the registration date. Each part sits in its own try block, so a failure in
 * one part does not stop the others. A missing "registration-dt" key is the one failure that
 * escapes as a JSONException.
 */
package ru.garvetor.mysender.parsers;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.beans.PurchaseBean;
import ru.garvetor.mysender.beans.ResponseBean;
import ru.garvetor.mysender.utils.ConstsManager;

public class BalanceParamParser extends AbsParser {

	private static final String INFO_SMSSENDED = "info-smssended";
	private static final String INFO_DAYUNLIMCOUNT = "info-dayunlimcount";

	@Override
	public void parse(JSONObject response, ResponseBean output) throws JSONException {
		int freeSms = 0;
		try {
			JSONArray history = response.getJSONArray("history");
			for (int i = 0; i < history.length(); i++) {
				try {
					JSONObject operObj = history.getJSONObject(i);
					String type = operObj.getString("operation");
					// Only entries whose operation is "purchase" become purchase beans. Other
					// entries are ignored, and a malformed entry is logged and skipped.
					if (type.equals("purchase")) {
						PurchaseBean pBean = new PurchaseBean();
						
						String name = operObj.getString("name");
						String date = operObj.getString("processing-td");
						int days = operObj.getInt("value_days");
						int value = operObj.getInt("value");
						
						pBean.setName(name);
						pBean.setDate(date);
						pBean.setValue(value);
						pBean.setValueDay(days);
						
						output.addPurchase(pBean);
					}
				} catch (JSONException e) {
					Log.e(getClass().getSimpleName(), e.toString());
				}
			}
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), e.toString());
		}
		output.setAllFreeSMS(freeSms);
		try {
			// The three counters share one try block, so a missing key skips every setter after
			// it; for example, without "info-smscount" none of the three is set.
			output.setSmsCount(response.getInt("info-smscount"));
			output.setAllSMS(response.getInt(INFO_SMSSENDED));
			output.setVolumeDayUnlim(response.getInt(INFO_DAYUNLIMCOUNT));
		} catch (JSONException e) {
			ConstsManager.debug(getClass().getSimpleName(), e.toString());
		}
		try {
			// The date string is parsed with the shared input format and stored as epoch
			// milliseconds; an unparsable string is only logged, and the date stays unset.
			Date d = ConstsManager.INPUT_DATE_FORMAT.parse(response.getString("registration-dt"));
			output.setRegistrationDate(d.getTime());
		} catch (ParseException e) {
			ConstsManager.debug(getClass().getSimpleName(), e.toString());
		}
	}

}

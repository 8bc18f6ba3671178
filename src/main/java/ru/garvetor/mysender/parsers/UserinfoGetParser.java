package ru.garvetor.mysender.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

import ru.garvetor.mysender.beans.ResponseBean;

/**
 * Copies the requested user settings of a userinfo.get answer (every key beside status) into
 * ResponseBean.settings.
 */
public class UserinfoGetParser extends AbsParser {

	@Override
	public void parse(JSONObject response, ResponseBean output) throws JSONException {
		// A new map each time, so settings absent from this answer are not carried over.
		HashMap<String, String> settings = new HashMap<String, String>();
		Iterator<String> keys = response.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Every key except status is a setting; an answer holding only status gives an empty
			// map.
			if (!STATUS.equals(key)) {
				settings.put(key, response.getString(key));
			}
		}
		output.setSettings(settings);
	}
}

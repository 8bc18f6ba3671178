/*
 * Contract for objects that fill their own fields from a JSONObject, passing on JSONException.
 */
package ru.garvetor.mysender.beans;

import org.json.JSONException;
import org.json.JSONObject;

public interface ParsingBean {
	
	void parse(JSONObject object) throws JSONException;
	
}

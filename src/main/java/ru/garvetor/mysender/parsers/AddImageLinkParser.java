/*
 * Copies the response's "link" value into the output bean as its share link; a missing key throws
 * JSONException.
 */
package ru.garvetor.mysender.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.beans.ResponseBean;

public class AddImageLinkParser extends AbsParser {

	@Override
	public void parse(JSONObject response, ResponseBean output) throws JSONException {
		output.setShareLink(response.getString("link"));
	}
}

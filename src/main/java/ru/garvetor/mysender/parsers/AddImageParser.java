/*
 * Creates a fresh ImageBean, lets it read its own fields from the whole response, and stores it on
 * the output bean.
 */
package ru.garvetor.mysender.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.beans.ImageBean;
import ru.garvetor.mysender.beans.ResponseBean;

public class AddImageParser extends AbsParser {

	@Override
	public void parse(JSONObject response, ResponseBean output) throws JSONException {
		ImageBean bean = new ImageBean();
		bean.parse(response);
		output.setImageBean(bean);
	}

}

/*
 * Parser whose parse override leaves both the JSON object and the response bean unchanged.
 */
package ru.garvetor.mysender.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.beans.ResponseBean;

public class ImageAddParser extends AbsParser {

    @Override
    public void parse(JSONObject json, ResponseBean bean)
            throws JSONException {
    }
}

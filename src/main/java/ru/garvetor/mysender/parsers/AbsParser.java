/*
 * Defines the shared contract for parsers that read one JSON response object and write what they
 * find into a ResponseBean. Subclasses implement parse and use the key names below; a
 * JSONException may propagate to the caller.
 */
package ru.garvetor.mysender.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.beans.ResponseBean;

public abstract class AbsParser {

	protected static final String STATUS = "status";
	protected static final String RESULT = "result";
	protected static final String ID = "id";
	protected static final String EXTERNAL_ID = "external_id";
	protected static final String EXTERNAL_URL = "external_url";
	protected static final String EXTERNAL_TEXT = "external_text";
	protected static final String TITLE = "title";
	protected static final String CREATED = "created";
	protected static final String PRICE = "price";
	protected static final String TYPE = "type";
	protected static final String USERPHONENUMBER = "userphonenumber";
	protected static final String TEXT = "text";
	/**
	 * Unlike the other keys, this one is public, so code outside this class hierarchy can use it.
	 */
	public static final String FILE_SESSION_ID = "filesessionid";
	
	public abstract void parse(JSONObject response, ResponseBean output) throws JSONException;
	
}

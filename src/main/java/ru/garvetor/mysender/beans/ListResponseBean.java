/*
 * Parses one per-item result of a batch server request. The status decides the rest: an error
 * status fills the list of error codes, and any other status reads the item id.
 */
package ru.garvetor.mysender.beans;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.enums.Errors;
import ru.garvetor.mysender.enums.ResponseStatus;

public class ListResponseBean implements ParsingBean {

	public static final String STATUS = "status";

	public static final String ID = "id";

	private ResponseStatus status;

	/**
	 * Stays null unless the status is error.
	 */
	private ArrayList<Errors> errors;

	private long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public ResponseStatus getStatus() {
		return status;
	}

	public void setStatus(ResponseStatus status) {
		this.status = status;
	}

	@Override
	public void parse(JSONObject json) throws JSONException {
		// An unknown status string makes valueOf throw, failing the whole parse.
		ResponseStatus status = ResponseStatus.valueOf(json.getString(STATUS));
		setStatus(status);
		if (status.equals(ResponseStatus.error)) {
			JSONArray array = json.getJSONArray("errors");
			setErrors(new ArrayList<Errors>(array.length()));
			for (int i = 0; i < array.length(); i++)
				try {
					String error = array.getString(i);
					// Unrecognised error names become Errors.unknown instead of aborting the
					// parse.
					getErrors().add(Errors.valueOf(error));
				} catch (Exception e) {
					getErrors().add(Errors.unknown);
				}
		} else
			setId(json.getLong(ID));
	}

	public ArrayList<Errors> getErrors() {
		return errors;
	}

	private void setErrors(ArrayList<Errors> errors) {
		this.errors = errors;
	}
}

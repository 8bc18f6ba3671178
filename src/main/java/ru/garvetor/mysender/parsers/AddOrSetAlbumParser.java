/*
 * Updates the album bean given at construction with the response's name and id, then stores that
 * same instance on the output bean.
 */
package ru.garvetor.mysender.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.beans.ImageAlbumBean;
import ru.garvetor.mysender.beans.ResponseBean;

public class AddOrSetAlbumParser extends AbsParser {

	private ImageAlbumBean mAlbumBean;
	
	public AddOrSetAlbumParser(ImageAlbumBean bean) {
		mAlbumBean = bean;
	}
	
	@Override
	public void parse(JSONObject response, ResponseBean output)
			throws JSONException {
		mAlbumBean.setName(response.getString("name"));
		// If id is missing, the name has already been changed when the exception is thrown.
		mAlbumBean.setId(response.getLong("id"));
		output.setAlbumBean(mAlbumBean);
	}

}

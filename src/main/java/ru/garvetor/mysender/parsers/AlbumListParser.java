/*
 * Turns the response's "result" array into a list of album beans, each of which reads its own
 * fields, and stores the list on the output bean.
 */
package ru.garvetor.mysender.parsers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.beans.ImageAlbumBean;
import ru.garvetor.mysender.beans.ResponseBean;

public class AlbumListParser extends AbsParser {

	@Override
	public void parse(JSONObject response, ResponseBean output) throws JSONException {
		JSONArray result = response.getJSONArray(RESULT);
		
		List<ImageAlbumBean> albumBeans = new ArrayList<ImageAlbumBean>(result.length());
		for (int i = 0; i < result.length(); i++) {
			try {
				JSONObject albumJSON = result.getJSONObject(i);
				
				ImageAlbumBean bean = new ImageAlbumBean();
				bean.parse(albumJSON);
				albumBeans.add(bean);
				
			} catch (JSONException e) {
				Log.e(getClass().getSimpleName(), e.toString());
			}
		}
		
		output.setAlbumBeans(albumBeans);
	}

}

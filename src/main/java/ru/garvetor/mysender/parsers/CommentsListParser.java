/*
 * Builds a list of comment beans from the response's "result" array, with each bean parsing its
 * own element, and stores that list on the output bean.
 */
package ru.garvetor.mysender.parsers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.beans.CommentBean;
import ru.garvetor.mysender.beans.ResponseBean;

public class CommentsListParser extends AbsParser {

	@Override
	public void parse(JSONObject response, ResponseBean output) throws JSONException {
		JSONArray result = response.getJSONArray(RESULT);
		
		List<CommentBean> commentBeans = new ArrayList<CommentBean>(result.length());
		for (int i = 0; i < result.length(); i++) {
			try {
				JSONObject commentJSON = result.getJSONObject(i);
				
				CommentBean bean = new CommentBean();
				bean.parse(commentJSON);
				commentBeans.add(bean);
				
			} catch (JSONException e) {
				Log.e(getClass().getSimpleName(), e.toString());
			}
		}
		
		output.setCommentBeans(commentBeans);
	}

}

/*
 * Turns the "result" array of a server JSON response into ImageBean objects, each filled by its
 * own parse method, and stores the list on the ResponseBean. An entry that fails to parse is
 * logged and dropped while the rest are still read, so the list can be shorter than the array.
 */
package ru.garvetor.mysender.parsers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.beans.ImageBean;
import ru.garvetor.mysender.beans.ResponseBean;

/**
 * Парсер списка изображений из ответа сервера
 */
public class ImageListParser extends AbsParser {

    @Override
    public void parse(JSONObject jsonObject, ResponseBean responseBean) throws JSONException {
        // A missing or non-array "result" throws out of parse, unlike the per-entry errors caught
        // below.
        JSONArray jsonArray = jsonObject.getJSONArray("result");
        List<ImageBean> images = new ArrayList<ImageBean>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject json = jsonArray.getJSONObject(i);
                ImageBean imageBean = new ImageBean();
                imageBean.parse(json);
                images.add(imageBean);
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.toString());
            }
        }
        responseBean.setImageBeans(images);
    }
}

/*
 * Reads the "result" array of a server response into PayTypeBean objects and hands the list to the
 * ResponseBean. Any entry that cannot be read is logged and skipped.
 */
package ru.garvetor.mysender.parsers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.beans.PayTypeBean;
import ru.garvetor.mysender.beans.ResponseBean;

public class PayTypeParser extends AbsParser {

    @Override
    public void parse(JSONObject jsonObject, ResponseBean responseBean) throws JSONException {
        JSONArray payTypes = jsonObject.getJSONArray("result");
        List<PayTypeBean> payTypeList = new ArrayList<>(payTypes.length());
        for (int i = 0; i < payTypes.length(); i++) {
            try {
                JSONObject pt = payTypes.getJSONObject(i);
                PayTypeBean payTypeBean = new PayTypeBean();
                // "type" and "title" are required: getString throws when either is missing, so the
                // whole entry is dropped by the catch below.
                payTypeBean.setType(pt.getString("type"));
                payTypeBean.setTitle(pt.getString("title"));
                // The three external fields are optional; optString gives a default instead of
                // throwing when a key is absent.
                payTypeBean.setExternalId(pt.optString("external_id"));
                payTypeBean.setExternalText(pt.optString("external_text"));
                payTypeBean.setExternalUrl(pt.optString("external_url"));
                payTypeList.add(payTypeBean);
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.toString());
            }
        }
        responseBean.setPayTypeBeans(payTypeList);
    }
}

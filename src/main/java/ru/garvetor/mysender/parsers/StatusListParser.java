/*
 * Collects delivery statuses from a server response into a StatusListBean. "lastid" becomes the
 * last ID, or 0 when absent. Each object in "result" may carry any of the keys smsdelivered,
 * smsrejected or xmppdelivered, and each value is appended as a long to the matching list.
 */
package ru.garvetor.mysender.parsers;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.beans.ResponseBean;
import ru.garvetor.mysender.beans.StatusListBean;

public class StatusListParser extends AbsParser {
    @Override
    public void parse(JSONObject jsonObject, ResponseBean responseBean) throws JSONException {
        final StatusListBean statusListBean = new StatusListBean();
        statusListBean.setLastID(jsonObject.optInt("lastid"));
        JSONArray statuses = jsonObject.getJSONArray("result");
        // An empty array leaves all three lists empty, but the bean is still set on the response.
        if (statuses != null && statuses.length() > 0) {
            for (int i = 0; i < statuses.length(); i++) {
                JSONObject json = statuses.getJSONObject(i);
                Iterator<String> iterator = json.keys();//обрабатываем это безобразие)
                // Keys other than the three are ignored. A listed key whose value is not a number
                // makes getLong throw and ends the whole parse, since this loop has no per-entry
                // catch.
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (key.equals("smsdelivered")) {
                        long id = json.getLong(key);
                        statusListBean.getSmsdelivered().add(id);
                        continue;
                    }
                    if (key.equals("smsrejected")) {
                        long id = json.getLong(key);
                        statusListBean.getSmsrejected().add(id);
                        continue;
                    }
                    if (key.equals("xmppdelivered")) {
                        long id = json.getLong(key);
                        statusListBean.getXmppdelivered().add(id);
                        continue;
                    }
                }
            }
        }
        responseBean.setStatusListBean(statusListBean);
    }
}

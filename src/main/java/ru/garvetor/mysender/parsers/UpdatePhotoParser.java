/*
 * Parser for a response that needs no processing: parse leaves the ResponseBean unchanged.
 */
package ru.garvetor.mysender.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.beans.ResponseBean;

public class UpdatePhotoParser extends AbsParser {

    @Override
    public void parse(JSONObject jsonObject, ResponseBean responseBean) throws JSONException {
        //ничего не делаем
    }


}

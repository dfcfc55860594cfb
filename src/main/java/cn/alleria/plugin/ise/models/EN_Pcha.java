/*
 * Builds an option list like EN_Choc's but adds rateScale and no answer fields, and returns the
 * result's "index" rather than an overall score.
 */
package cn.alleria.plugin.ise.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EN_Pcha implements IModel {
    @Override
    public JSONObject Request(String text, float rateScale) throws JSONException {
        JSONObject request = new JSONObject();
        // Same core type as EN_Choc; the two differ only in the absent answer markers, the added
        // rateScale and the "index" field read in Response.
        request.put("coreType", "en.choc.score");

        JSONArray im = new JSONArray();

        String[] options = text.split("\\|");
        for (String s : options) {
            JSONObject item = new JSONObject();
            item.put("text", s);
            im.put(item);
        }

        request.put("im", im);
        request.put("rank", 100);
        request.put("symbol", 1);
        request.put("rateScale", rateScale);
        return request;
    }

    @Override
    public int Response(JSONObject jsonObject) {
        JSONObject resJson = jsonObject.optJSONObject("result");
        if (resJson != null) {
            return resJson.optInt("index");
        }
        return 0;
    }
}

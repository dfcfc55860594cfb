/*
 * Builds a cn.choc.score request from "|"-separated options and reads back the result's "index"
 * field.
 */
package cn.alleria.plugin.ise.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CN_Pcha implements IModel {

    @Override
    public JSONObject Request(String text, float rateScale) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("coreType", "cn.choc.score");

        JSONArray im = new JSONArray();
        // For example, "a|b|c" gives three im entries in order; split drops trailing empty
        // options, and an empty text still yields one entry.
        String[] options = text.split("\\|");
        for (String s : options) {
            JSONObject item = new JSONObject();
            item.put("text", s);
            im.put(item);
        }

        request.put("im", im);
        request.put("rank", 100);
        request.put("symbol", 1);
        return request;
    }

    @Override
    public int Response(JSONObject jsonObject) {
        JSONObject resJson = jsonObject.optJSONObject("result");
        if (resJson != null) {
            // optInt gives 0 when "index" is missing, the same as when there is no result.
            return resJson.optInt("index");
        }
        return 0;
    }
}

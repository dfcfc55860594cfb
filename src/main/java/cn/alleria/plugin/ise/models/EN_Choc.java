/*
 * Builds an en.choc.score request whose im list holds each "|"-separated option, and returns the
 * result's "overall" value, or 0 when it is absent.
 */
package cn.alleria.plugin.ise.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EN_Choc implements IModel {
    @Override
    public JSONObject Request(String text, float rateScale) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("coreType", "en.choc.score");

        JSONArray im = new JSONArray();

        String[] options = text.split("\\|");
        int index = 0;
        for (String s : options) {
            JSONObject item = new JSONObject();
            // Only the first option gets a non-zero answer, equal to the option count, so
            // "yes|no|maybe" gives answers 3, 0, 0; the option to mark has to come first in text.
            item.put("answer", index == 0 ? options.length : 0);
            item.put("text", s);
            im.put(item);

            index++;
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
            return resJson.optInt("overall");
        }
        return 0;
    }
}

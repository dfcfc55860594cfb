/*
 * Builds an en.word.score request from the reference text, rank 100, symbol 1 and the caller's
 * rateScale. Response returns the "overall" value inside the result object, falling back to 0 when
 * either the result object or its overall field is absent.
 */
package cn.alleria.plugin.ise.models;

import org.json.JSONException;
import org.json.JSONObject;

public class EN_Word implements IModel {

    /**
     * 构建评测请求参数
     */
    @Override
    public JSONObject Request(String text, float rateScale) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("coreType", "en.word.score");
        request.put("refText", text);
        request.put("rank", 100);
        request.put("symbol", 1);
        request.put("rateScale", rateScale);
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

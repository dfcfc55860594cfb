/*
 * Builds a cn.pred.score request from the reference text, rank 100, symbol 1 and the caller's
 * rateScale. It returns the result's "overall" value, or 0 when result or overall is absent.
 */
package cn.alleria.plugin.ise.models;

import org.json.JSONException;
import org.json.JSONObject;

public class CN_Pred implements IModel {

	@Override
	public JSONObject Request(String text, float rateScale) throws JSONException {
		JSONObject request = new JSONObject();
		request.put("coreType", "cn.pred.score");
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

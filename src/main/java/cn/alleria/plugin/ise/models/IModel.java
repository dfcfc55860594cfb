/*
 * Per-type contract: Request builds the start JSON from text and rateScale, and Response reduces a
 * result to one int.
 */
package cn.alleria.plugin.ise.models;

import org.json.JSONException;
import org.json.JSONObject;

public interface IModel {
    JSONObject Request(String text, float rateScale) throws JSONException;
    int Response(JSONObject jsonObject);
}

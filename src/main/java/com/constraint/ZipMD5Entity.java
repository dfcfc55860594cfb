package com.constraint;

import android.content.SharedPreferences;

import com.xs.ZipMD5Manager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The MD5 of each unzipped resource file, kept as one JSON text ({path: md5}) in the preferences.
 */
public class ZipMD5Entity {

    /**
     * true when the stored text held MD5 values.
     */
    public boolean isSaveSuccess;
    private JSONObject md5s;

    public ZipMD5Entity(String md5Value) {
        try {
            // Text that is not a JSON object gives an empty map. isSaveSuccess is then false and
            // every loadMD5 returns "".
            md5s = new JSONObject(md5Value);
        } catch (JSONException e) {
            md5s = new JSONObject();
        }
        isSaveSuccess = md5s.length() > 0;
    }

    public static List<String> addResourcePathList(OffLineSourceEnum source) {
        // A new list, so callers may change it without touching the enum's array.
        return new ArrayList<>(Arrays.asList(source.paths));
    }

    public void saveMD5(SharedPreferences sp, String path, String md5) {
        try {
            // If put fails, nothing is stored and isSaveSuccess keeps its value.
            md5s.put(path, md5);
        } catch (JSONException e) {
            return;
        }
        // The whole map is rewritten on each save. apply writes in the background.
        sp.edit().putString(ZipMD5Manager.SP_SSOUND_SDK, md5s.toString()).apply();
        isSaveSuccess = true;
    }

    public String loadMD5(String path) {
        // An unknown path gives "".
        return md5s.optString(path);
    }
}

/*
 * Reads the global config JSON over the bus and returns the module type it names, or 0 when the
 * config is missing or does not parse. A type of 1 is kept only while the module's aecenable flag
 * is true or absent; otherwise it is reported as 0.
 */
package com.quavador.dui.dds.utils;

import android.text.TextUtils;

import com.quavador.ailog.AILog;
import com.quavador.dui.BusClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalConfigUtil {

    public static int getModuleType(BusClient busClient) {
        int moduleType = 0;
        try {
            BusClient.RPCResult rpcResult = busClient.call("/local_keys/global_config", "get");
            String globalConfig = "";
            if (rpcResult != null && rpcResult.retval != null && !TextUtils.isEmpty(new String(rpcResult.retval))) {
                globalConfig = new String(rpcResult.retval);
            }
            AILog.i("GlobalConfigUtil", globalConfig);
            // When the call brought back no text, parsing fails and the catch leaves moduleType at
            // its initial 0.
            JSONObject jsonObject = new JSONObject(globalConfig);
            if (jsonObject.has("module")) {
                moduleType = jsonObject.optJSONObject("module").optInt("type", 0x00);
                if (moduleType == 1) {
                    //根据使能操作是否开启aec
                    boolean aecenable = jsonObject.optJSONObject("module").optBoolean("aecenable", true);
                    if (!aecenable) {
                        moduleType = 0;
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return moduleType;
    }
}

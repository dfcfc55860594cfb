/*
 * Holds device and application descriptors as public string fields and turns them into JSON object
 * text through toString, using one key per field named exactly as the field.
 */
package com.quavador.dui.dds.auth;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    public String displayMatrix;//屏幕尺寸
    public String deviceId;//设备Id
    public String platform;
    public String buildVariant;//用户自定义编译选项
    public String packageName;//包名
    public String buildModel;//设备型号
    public String buildManufacture; // 生产厂家
    public String buildDevice;
    public String applicationLabel; //应用名称
    public String applicationVersion; //版本号
    public String buildSdkInt; //sdk版本

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so fields left unset are missing
            // from the output rather than written as null.
            jsonObject.put("displayMatrix",displayMatrix);
            jsonObject.put("deviceId",deviceId);
            jsonObject.put("platform",platform);
            jsonObject.put("buildVariant",buildVariant);
            jsonObject.put("packageName",packageName);
            jsonObject.put("buildModel",buildModel);
            jsonObject.put("buildManufacture",buildManufacture);
            jsonObject.put("buildDevice",buildDevice);
            jsonObject.put("applicationLabel",applicationLabel);
            jsonObject.put("applicationVersion",applicationVersion);
            jsonObject.put("buildSdkInt",buildSdkInt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}

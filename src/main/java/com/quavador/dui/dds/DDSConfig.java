/*
 * Holds every setting as a string in one HashMap shared by the bootloader and its nodes. addConfig
 * turns int, long and float into text, replaces any earlier value for the key and returns this for
 * chaining. The constructor seeds the protocol and SDK version strings from Version. toString
 * renders the map as a Lua table constructor that DDSBootloader embeds in its boot script, and
 * checkConfigs runs just before that to reject a map that lacks required keys.
 */
package com.quavador.dui.dds;

import android.text.TextUtils;

import com.quavador.ailog.AILog;

import java.util.HashMap;
import java.util.Map;

public class DDSConfig {
    public static final String TAG = "DDSConfig";

    public static final String K_CACHE_PATH = "CACHE_PATH";
    public static final String K_CACHE_SIZE = "CACHE_SIZE";
    public static final String K_DEVICE_ID = "DEVICE_ID";
    public static final String K_API_KEY = "API_KEY";
    public static final String K_ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String K_USER_ID = "USER_ID";
    public static final String K_CUSTOM_HOME = "CUSTOM_HOME";
    public static final String K_MIC_TYPE = "MIC_TYPE";
    public static final String K_STREAM_TYPE = "STREAM_TYPE";
    public static final String K_PRODUCT_ID = "PRODUCT_ID";
    public static final String K_PRODUCT_VERSION = "PRODUCT_VERSION";
    public static final String K_RECORDER_MODE = "RECORDER_MODE";
    public static final String K_TTS_MODE = "TTS_MODE";
    public static final String K_CUSTOM_ZIP = "CUSTOM_ZIP";
    public static final String K_CUSTOM_BACKUP_ZIP_USER_DEFINED = "CUSTOM_BACKUP_ZIP_USER_DEFINED";
    public static final String K_ASR_ENABLE_TONE = "ENABLE_TONE";
    public static final String K_DUICORE_HOME = "DUICORE_HOME";
    public static final String K_DUICORE_ZIP = "DUICORE_ZIP";
    public static final String K_DUICORE_BACKUP_ZIP_USER_DEFINED = "DUICORE_BACKUP_ZIP_USER_DEFINED";
    public static final String K_VAD_TIMEOUT = "VAD_TIMEOUT";
    public static final String K_ALIAS_KEY = "ALIAS_KEY";
    public static final String K_ASR_ENABLE_PUNCTUATION = "ENABLE_PUNCTUATION";
    public static final String K_VAD_DEBUG = "VAD_DEBUG";
    public static final String K_WAKEUP_DEBUG = "WAKEUP_DEBUG";
    public static final String K_ASR_DEBUG = "ASR_DEBUG";
    public static final String K_TTS_DEBUG = "TTS_DEBUG";
    public static final String K_WAKEUP_BIN = "WAKEUP_BIN";
    public static final String K_WAKEUP_ROUTER = "WAKEUP_ROUTER";
    public static final String K_ASR_ROUTER = "ASR_ROUTER";
    public static final String K_AUDIO_COMPRESS = "AUDIO_COMPRESS";
    public static final String K_USE_UPDATE_NOTIFICATION = "USE_UPDATE_NOTIFICATION";
    public static final String K_USE_UPDATE_DUICORE = "USE_UPDATE_DUICORE";
    public static final String K_CUSTOM_AUDIO = "CUSTOM_AUDIO";
    public static final String K_AEC_MODE = "AEC_MODE";
    public static final String K_AUDIO_SOURCE = "AUDIO_SOURCE";
    public static final String K_IS_REVERSE_AUDIO_CHANNEL = "IS_REVERSE_AUDIO_CHANNEL";//麦克风数据如果 每两个channel是反着的，则需要设置此项为true
    public static final String K_AUDIO_BUFFER_SIZE = "AUDIO_BUFFER_SIZE";//修改audiorecord读取数据缓存buffer大小
    public static final String K_ONESHOT_MIDTIME = "ONESHOT_MIDTIME";//修改oneshot vad的MidSilenceTime
    public static final String K_ONESHOT_ENDTIME = "ONESHOT_ENDTIME";//修改oneshot vad的endSilenceTime
    /**
     * Only the values "profile" and "quavador_id" are checked in checkConfigs; other values pass
     * without any credential check.
     */
    public static final String K_AUTH_TYPE = "AUTH_TYPE";//鉴权类型:[apikey:profile, token:quavador_id]
    public static final String K_CUSTOM_TIPS="CUSTOM_TIPS";//提示语使用该字段所指定的url

    public static final String K_MIC_ARRAY_BEAMFORMING_CFG = "MIC_ARRAY_BEAMFORMING_CFG";//自定义阵列beamformingJson
    public static final String K_MIC_ARRAY_AEC_CFG = "MIC_ARRAY_AEC_CFG";//自定义阵列aecJson
    public static final String K_MIC_ARRAY_WAKEUP_CFG = "MIC_ARRAY_WAKEUP_CFG";//自定义阵列唤醒json

    /**
     * Package-visible HashMap, so iteration order, and with it the order of entries in toString,
     * is unspecified; a null value may be stored.
     */
    Map<String,String> configs = new HashMap<String, String>();
    public DDSConfig() {
        addConfig("DDS_PROTOCOL_VERSION_CODE", Version.DDS_PROTOCOL_VERSION_CODE);//DDS 协议版本号
        addConfig("DDS_SDK_VERSION", Version.DDS_SDK_VERSION_NAME);//DDS SDK 版本号
    }

    public DDSConfig addConfig(String key, String value) {
        configs.put(key, value);
        return this;
    }

    public DDSConfig addConfig(String key, int value) {
        configs.put(key, String.valueOf(value));
        return this;
    }

    public DDSConfig addConfig(String key, long value) {
        configs.put(key, String.valueOf(value));
        return this;
    }

    public DDSConfig addConfig(String key, float value) {
        configs.put(key, String.valueOf(value));
        return this;
    }

    public String getConfig(String key) {
        // Returns null for a key never added, which callers test with TextUtils.isEmpty.
        return configs.get(key);
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{\n");
        // Each entry becomes key='value'; for example USER_ID with value 42 gives USER_ID='42';
        // and a null value prints as 'null'.
        for (Map.Entry<String, String> entry : configs.entrySet()) {
            builder.append(entry.getKey());
            builder.append("=");
            builder.append("'");
            builder.append(entry.getValue());
            builder.append("';\n");
        }
        builder.append("}");

        return builder.toString();
    }

    /*
     * check configs
     */
    public void checkConfigs() throws IllegalArgumentException {
        // Presence is tested with containsKey, so a key stored with a null or empty value still
        // passes; the full map is logged before the throw.
        if (!configs.containsKey("DATA_HOME") || !configs.containsKey("PRODUCT_ID")
                || !configs.containsKey("USER_ID") || !configs.containsKey("DDS_PROTOCOL_VERSION_CODE")
                || !configs.containsKey("ALIAS_KEY") || !configs.containsKey("AUTH_TYPE")) {
            AILog.i(TAG,toString());
            throw new IllegalArgumentException("DDS config is invalid, lost needed params");
        }

        if (TextUtils.equals(getConfig("AUTH_TYPE"), "profile") && !configs.containsKey("API_KEY")) {
            throw new IllegalArgumentException("DDS config is invalid, lost needed params");
        }
        if (TextUtils.equals(getConfig("AUTH_TYPE"), "quavador_id") && !configs.containsKey("ACCESS_TOKEN")) {
            throw new IllegalArgumentException("DDS config is invalid, lost needed params");
        }
        // A caller-supplied CACHE_PATH must come with CACHE_SIZE, since the bootloader computes
        // CACHE_SIZE only when it chooses the path itself.
        if(configs.containsKey("CACHE_PATH")&&!configs.containsKey("CACHE_SIZE")){
            AILog.i(TAG,toString());
            throw new IllegalArgumentException("DDS config is invalid, lost CACHE_SIZE");
        }
    }
}

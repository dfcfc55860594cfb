/*
 * Turns JSON result strings from the underlying evaluation core into listener calls, and adjusts
 * the "feedback" flag in the start config's "request" object. ssoundCallBack sorts each message
 * into one of three kinds, checked in order: an error carrying "errId", a voice-activity or volume
 * update, or a scoring result. For errors and back-end silence it may stop the recorder, and for
 * errors and final scores it ends the session through buildEndResult. It reads state held by the
 * base class: mStartCfg, mStreamAudioRecorder, mResultListener, mResultTag and mEngineState.
 */
package com.xs;

import android.content.Context;
import android.util.Log;

import com.constraint.CoreProvideTypeEnum;
import com.tt.SSound;

import org.json.JSONException;
import org.json.JSONObject;

public class SingEngine extends BaseSingEngine {


    /**
     * 切换实时反馈模式:request中未设置feedback时开启,已设置时移除
     */
    public void enableRealTimeMode() {
        // With no start config there is nothing to edit, so the call does nothing.
        if (mStartCfg == null) {
            return;
        }
        try {
            String request = "request";
            // Only an existing "request" object is edited, and the method toggles rather than
            // enables: {} becomes {"feedback":1}, and a second call turns it back into {}.
            if (mStartCfg.has(request)) {
                JSONObject jsonObject = mStartCfg.getJSONObject(request);
                String feedback = "feedback";
                if (!jsonObject.has(feedback)) {
                    jsonObject.put(feedback, 1);
                } else {
                    jsonObject.remove(feedback);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void disableRealTimeMode() {
        if (mStartCfg == null) {
            return;
        }
        String request = "request";
        // Unlike enableRealTimeMode this always removes the flag, so it has no effect when
        // "feedback" is absent.
        if (mStartCfg.has(request)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = mStartCfg.getJSONObject(request);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonObject.remove("feedback");
        }
    }



    /**
     * 创建SingEngine的静态方法，用于构建实例对象
     */
    public static SingEngine newInstance(Context context) {
        // The constructor is private, so this factory is the only way to get an instance.
        return new SingEngine(context);
    }


    /**
     * 私有构造函数，通过newInstance创建实例
     *
     * @param context 上下文对象
     */
    private SingEngine(Context context) {
        super(context);
    }


    /**
     * 评测底层反馈回调
     *
     * @param result 底层返回的json字符串
     */
    @Override
    protected void ssoundCallBack(String result) {
        Log.w("BaseSingEngine", "standard ssoundCallBack: " + result);
        try {
            JSONObject jsonObject = new JSONObject(result);

            // Because errId is tested first, a message carrying both errId and vad_status is
            // handled only as an error.
            if (jsonObject.has("errId")) {   // 异常错误处理
                updateWssUrl(result);
                // Recording is stopped only if it is still running; the session is ended with the
                // raw error string either way.
                if (mStreamAudioRecorder != null && mStreamAudioRecorder.mIsRecording.get()) {
                    stop();
                }
                buildEndResult(result);
            } else if (jsonObject.has("vad_status") || jsonObject.has("sound_intensity")) {
                // optInt yields 0 for a missing field, so a message with only sound_intensity
                // reports the volume and matches neither status 2 nor status 3.
                int vad_status = jsonObject.optInt("vad_status");
                Log.e("vad_status", vad_status + "");
                int sound_intensity = jsonObject.optInt("sound_intensity");
                if (mResultListener != null) {
                    mResultListener.onUpdateVolume(sound_intensity);
                }
                /**
                 * vad_status用于后端静音检测，值=2时停止当前语音流
                 */
                if (vad_status == 2) {
                    /**
                     * 关闭录音
                     */
                    if (mStreamAudioRecorder != null && mStreamAudioRecorder.mIsRecording.get()) {
                        // onBackVadTimeOut fires only when this call stopped a running recording;
                        // if recording had already ended, no callback is made.
                        stop();

                        if (mResultListener != null) {
                            mResultListener.onBackVadTimeOut();
                        }
                    }

                }
                // Unlike status 2, front-end silence only notifies the listener and leaves the
                // recorder running.
                if (vad_status == 3) {  // 前端静音检测超时的回调
                    if (mStreamAudioRecorder != null && mStreamAudioRecorder.mIsRecording.get()) {
                        if (mResultListener != null) {
                            mResultListener.onFrontVadTimeOut();
                        }
                    }

                }
                Log.w("MainActivity_Log", "vad_status: " + jsonObject.optInt("vad_status"));
            } else {
                // In real-time mode every message goes to onRealTimeEval; only eof == 1 also
                // delivers it as the final score and ends the session with code 0.
                if (jsonObject.has("eof")) { // 实时反馈模式,中间评测返回
                    // 返回结果中Int类型字段"eof"，取值，0:评测中途结果,1:评测最终结果
                    int eof = jsonObject.optInt("eof");
                    if (mResultListener != null) {
                        mResultListener.onRealTimeEval(jsonObject);
                    }
                    if (eof == 1) {
                        // 实时反馈的模式下，最后返回eof=1,以最后一次的返回作为总评分
                        if (mResultListener != null) {
                            mResultListener.onResult(jsonObject);
                        }
                        buildEndResult(0, "success");
                    }
                } else {
                    // Without "eof" the message is a single final result and ends the session at
                    // once.
                    if (mResultListener != null) {
                        mResultListener.onResult(jsonObject);
                    }
                    buildEndResult(0, "success");
                }
                // Runs for intermediate eof == 0 results too, so every scoring message is echoed
                // to the core log when the result tag equals the NATIVE value.
                if (mResultTag != null && mResultTag.equals(CoreProvideTypeEnum.NATIVE.getValue())) {
                    SSound.ssound_log(mEngineState, jsonObject.toString());
                }
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON ends the session with code 70001 and is written to
            // the core log as raw text.
            buildEndResult(70001, "server result string error");
            Log.w("MainActivity_Log", "result: " + result);
            SSound.ssound_log(mEngineState, "Error resault can't covert to json: " + result);
            e.printStackTrace();
        }
    }

}

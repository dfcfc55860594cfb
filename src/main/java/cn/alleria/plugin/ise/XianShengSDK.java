/*
 * Bridges a Unity game to the SingEngine speech-evaluation SDK through static methods that Unity
 * calls and a message sent back to Unity. Init builds and configures the engine on a background
 * thread. Start then picks an IModel by typeId, uses it to build the start request and starts the
 * engine, while Stop, Cancel and RePlay pass straight to the engine. The engine's listener routes
 * results, failing end codes and playback completion into OnEvent, which hands them to Unity as
 * "code|msg". The static mEngine and myModel are shared between these calls and the listener
 * callbacks.
 */
package cn.alleria.plugin.ise;

import android.util.Log;

import cn.alleria.plugin.ise.models.CN_Pcha;
import cn.alleria.plugin.ise.models.CN_Pred;
import cn.alleria.plugin.ise.models.CN_Sent;
import cn.alleria.plugin.ise.models.CN_Word;
import cn.alleria.plugin.ise.models.EN_Choc;
import cn.alleria.plugin.ise.models.EN_Pcha;
import cn.alleria.plugin.ise.models.EN_Pred;
import cn.alleria.plugin.ise.models.EN_Sent;
import cn.alleria.plugin.ise.models.EN_Word;
import cn.alleria.plugin.ise.models.IModel;

import com.constraint.AudioTypeEnum;
import com.constraint.CoreProvideTypeEnum;
import com.unity3d.player.UnityPlayer;
import com.xs.BaseSingEngine;
import com.xs.SingEngine;

import org.json.JSONObject;

public class XianShengSDK {
    public static final String APP_KEY = "YOUR_APP_KEY";
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";
    /**
     * Null until Init's worker thread assigns it, so Start, Stop, Cancel and RePlay do nothing
     * when called before then.
     */
    private static SingEngine mEngine;
    private static final String TAG = "XianShengSDK_Plugin";


    /**
     * Set by the most recent Start and read by onResult to turn the engine's JSON into a score, so
     * a later Start replaces the parser used for any result still pending.
     */
    private static IModel myModel;

    /*
     * 开始评测
     * @param typeId	类型   英文 1~5   中文 11 ~ 15
     * @param refText	字符串格式，按照对应的格式传入参数
     */
    public static void Start(int typeId, String refText, float rateScale) {
        Log.d(TAG, "Start typeId = " + typeId + "  text = " + refText);

        try {
            if (mEngine != null) {
                // Cleared first so that an unlisted typeId, such as 6 or 14, leaves it null: no
                // session starts, and a later onResult reports 0 instead of parsing with the
                // previous model.
                myModel = null;
                switch (typeId) {
                    case 1:
                        myModel = new EN_Word();
                        break;
                    case 2:
                        myModel = new EN_Sent();
                        break;
                    case 3:
                        myModel = new EN_Pred();
                        break;
                    case 4:
                        myModel = new EN_Choc();
                        break;
                    case 5:
                        myModel = new EN_Pcha();
                        break;

                    case 11:
                        myModel = new CN_Word();
                        break;
                    case 12:
                        myModel = new CN_Sent();
                        break;
                    case 13:
                        myModel = new CN_Pred();
                        break;
                    case 15:
                        myModel = new CN_Pcha();
                        break;
                }

                if (myModel != null) {
                    // The model's Request builds the per-type JSON from refText and rateScale; a
                    // JSONException thrown there goes to the catch below, and nothing starts.
                    JSONObject startCfg = mEngine.buildStartJson("guest", myModel.Request(refText, rateScale));
                    mEngine.setStartCfg(startCfg);
                    mEngine.enableRealTimeMode();//设置实时回调onRealTimeEval
                    // The start config and real-time mode are set before start is called, so this
                    // session runs with them.
                    mEngine.start();
                }
            }
        } catch (Exception ex) {
            // Failures are only printed; Unity receives no event for them.
            ex.printStackTrace();
        }
    }

    /*
     * 停止评测
     */
    public static void Stop() {
        Log.d(TAG, "Stop");
        if (null != mEngine) {
            mEngine.stop();
        }
    }

    /*
     * 取消评测
     */
    public static void Cancel() {
        Log.d(TAG, "Cancel");
        if (null != mEngine) {
            mEngine.cancel();
        }
    }

    /*
     * 重播录音
     */
    public static void RePlay() {
        Log.d(TAG, "RePlay");
        if (null != mEngine) {
            mEngine.playback();
        }
    }

    /*
     * 回调结果事件通知
     * @param code	事件编号，0 为最终评测结果
     * @param msg	事件内容，最终评测结果为分数
     */
    private static void OnEvent(int code, final String msg) {
        Log.d(TAG, "OnEvent = " + code + "|" + msg);
        // Sends to the Unity object "Canvas", method "OnSpeechEvent", with code and message joined
        // by "|". For example, code 0 with score 85 becomes "0|85", so the receiver splits at the
        // first "|".
        UnityPlayer.UnitySendMessage("Canvas", "OnSpeechEvent", code + "|" + msg);
    }


    /*
     * 初始化SDK
     */
    public static void Init() {
        Log.d(TAG, "Init");

        // The engine is built on a new thread, so Init returns at once and any earlier Start call
        // is ignored.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Assigned before the listener and config are applied, so mEngine is already
                    // non-null before createEngine has run.
                    mEngine = SingEngine.newInstance(UnityPlayer.currentActivity);
                    mEngine.setListener(new BaseSingEngine.ResultListener() {
                        @Override
                        public void onBegin() {
                            Log.d(TAG, "SDK onBegin");
                        }

                        @Override
                        public void onEnd(int Code, String msg) {
                            Log.e(TAG, "onEnd() called with: Code = [" + Code + "], msg = [" + msg + "]");
                            // Only non-zero end codes are forwarded, which keeps code 0 for the
                            // score that onResult sends.
                            if (Code != 0) {
                                OnEvent(Code, msg);
                            }
                        }

                        @Override
                        public void onResult(JSONObject jsonObject) {
                            Log.d(TAG, "onResult() called with: jsonObject = [" + jsonObject + "]");
                            // If myModel is null the score is 0, and each model also returns 0
                            // when the field it reads is absent, so Unity sees the same "0|0" in
                            // both cases.
                            OnEvent(0, "" + (myModel == null ? 0 : myModel.Response(jsonObject)));
                        }

                        @Override
                        public void onRealTimeEval(JSONObject jsonObject) {
                            Log.d(TAG, "onRealTimeEval() called with: jsonObject = [" + jsonObject + "]");
                        }

                        @Override
                        public void onUpdateVolume(int volume) {
                        }

                        @Override
                        public void onFrontVadTimeOut() {
                            Log.d(TAG, "onFrontVadTimeOut()");
                        }

                        @Override
                        public void onBackVadTimeOut() {
                            Log.d(TAG, "onBackVadTimeOut()");
                        }

                        @Override
                        public void onRecordingBuffer(byte[] bytes, int size) {
                        }

                        @Override
                        public void onRecordStop() {
                            Log.d(TAG, "onRecordStop: ");
                        }

                        @Override
                        public void onPlayCompeleted() {
                            Log.d(TAG, "onPlayCompeleted: ");
                            // Code 1 tells Unity that playback started by RePlay has finished.
                            OnEvent(1, "PlayCompeleted");
                        }

                        @Override
                        public void onRecordLengthOut() {
                            Log.d(TAG, "onRecordLengthOut() called");
                        }

                        @Override
                        public void onReady() {
                            Log.d(TAG, "onReady: ");
                        }
                    });
                    mEngine.setServerType(CoreProvideTypeEnum.CLOUD);
                    mEngine.setOpenVad(true, "vad.0.1.bin");
                    mEngine.setFrontVadTime(3 * 1000);
                    mEngine.setBackVadTime(2 * 1000);
                    JSONObject cfgInit = mEngine.buildInitJson(APP_KEY, SECRET_KEY);
                    mEngine.setNewCfg(cfgInit);
                    mEngine.setAudioType(AudioTypeEnum.WAV);
                    mEngine.setLogLevel(4);
                    // createEngine comes after the listener, server type, VAD, keys, audio type
                    // and log level are set, so the engine is created with all of them.
                    mEngine.createEngine();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

}

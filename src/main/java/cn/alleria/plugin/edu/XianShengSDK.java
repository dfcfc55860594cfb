/*
 * Connects a Unity scene to two speech engines: a SingEngine that scores pronunciation, and a DDS
 * agent that speaks prompts, listens and runs dialogue. Results go back to named Unity objects
 * through UnityPlayer.UnitySendMessage. Init builds both engines on background threads, and
 * checkDDSReady waits for the agent before it installs the TTS listener that drives each lesson. A
 * lesson is a chain of steps keyed by TTS ids: startTTs picks an id, the TTS end callback reads it
 * to start the next prompt or a recording, the recognizer result starts a score pass on the newest
 * cached recording, and the score listener speaks feedback with a new id. All state is static and
 * shared across the engine callback threads, including the mode flags, the word arrays Unity sets
 * and their indexes.
 */
package cn.alleria.plugin.edu;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cafe.adriel.androidaudioconverter.AndroidAudioConverter;
import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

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

import com.quavador.ailog.AILog;
import com.quavador.dui.dds.DDS;
import com.quavador.dui.dds.DDSAuthListener;
import com.quavador.dui.dds.DDSConfig;
import com.quavador.dui.dds.DDSInitListener;
import com.quavador.dui.dds.agent.ASREngine;
import com.quavador.dui.dds.agent.MessageObserver;
import com.quavador.dui.dds.agent.TTSEngine;
import com.quavador.dui.dds.exceptions.DDSNotInitCompleteException;
import com.constraint.AudioTypeEnum;
import com.constraint.CoreProvideTypeEnum;
import com.unity3d.player.UnityPlayer;
import com.xs.BaseSingEngine;
import com.xs.SingEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class XianShengSDK {

    /**
     * Player made by the latest RePlay call; RePlay releases it before creating a new one, while
     * StopPlay only stops it.
     */
    public static MediaPlayer mediaPlayer;
    private static final String TAG = "XianShengSDK_Plugin";
    /**
     * Passed with SECRET_KEY to buildInitJson by both evaluation initializers.
     */
    public static final String APP_KEY = "YOUR_APP_KEY";
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";
    /**
     * Evaluation engine, assigned on a background thread by initXS or InitXSPC, whichever runs
     * last. Start, Stop, Cancel and deletXS skip their work while it is null; PlayPCM, RePlay and
     * getAudioName read it directly.
     */
    private static SingEngine mEngine;
    /**
     * Scoring model picked by the last Start or StartXSTtest call; both result listeners use it to
     * turn the engine's JSON into a score, and report 0 when it is null.
     */
    private static IModel myModel;
    private static DuiCommandObserver mCommandObserver = new DuiCommandObserver(UnityPlayer.currentActivity);
    private static DuiNativeApiObserver mApiObserver = new DuiNativeApiObserver(UnityPlayer.currentActivity);
    /**
     * Created in checkDDSReady once the agent is ready, then subscribed by onResume; null before
     * that.
     */
    private static DuiMessageObserver mMessageObserver;
    /**
     * TTS id for the next startTTs utterance; its default 9999 is the id whose end starts
     * recording.
     */
    public static String uuid = "9999";
    /**
     * Position in kantushuohuaArr of the picture word being read; the score listener advances it
     * on a pass and wraps it to 0 after the last word.
     */
    public static int kantushuohuaIndex = 0;
    /**
     * Position in textString of the current dialogue line; it advances after each reply and
     * returns to 0 after the last line and in startDuihua.
     */
    public static int textStringIndex = 0;
    /**
     * Position in genduArr; it advances on passing read-along scores, wraps to 0 after the last
     * word, and is reset by stopDiago and startKantu.
     */
    public static int genduIndex = 0;
    public static String[] genduArr;
    public static String[] kantushuohuaArr;
    /**
     * Dialogue lines from setJsonStr, each a prompt and a reply separated by ':'. Part [0] is
     * shown, spoken and scored; part [1] is the reply spoken after a pass.
     */
    public static String[] textString;
    /**
     * Book part of the last getAudioName argument, which needAudioPath sends to Unity; null until
     * getAudioName runs.
     */
    public static String bookid;
    public static String fenleiString = "";
    /**
     * Last text startTTs spoke with isChangeStr true; the recognizer error path scores against it
     * in read-along mode.
     */
    private static String currentTestString = "";
    /**
     * Mode flags: isDuihua marks dialogue, iskantu marks picture reading, and neither marks
     * read-along. The TTS end handler, the recognizer callbacks and the score listener test them
     * in that order.
     */
    private static boolean isDuihua = false;
    /**
     * Set when the last recognition ended in error; for a failing score it selects the 'no sound
     * received' prompt over the 'not standard enough' one.
     */
    private static boolean iserror = false;
    private static boolean iskantu = false;
    private static int voiceState = 0;
    private static boolean isStartListen = false;
    public static String scores = "";
    /**
     * Gate for the TTS end handler: while it is false, finished speech advances no step. homeQuite
     * and reset clear it; only stopDiago, startKantu and startDuihua set it back to true, after
     * their 500 ms delay.
     */
    public static boolean isRead = true;


    /**
     * Scores live speech against refText with the model chosen by typeId; rateScale goes into the
     * model's request. It does nothing until mEngine exists, and any exception while building or
     * starting is printed and dropped.
     */
    public static void Start(int typeId, String refText, float rateScale){
        Log.i(TAG, "Start typeId = " + typeId + "  text = " + refText + " rateScale="+rateScale);
        if(mEngine != null){
            try {
                myModel = null;
                // Ids 1-5 pick English models and 11, 12, 13 and 15 pick Chinese ones; any other
                // id, such as 14, leaves myModel null, so no session starts.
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
                    JSONObject mStartCfg;
                    // The start config pairs the fixed user "guest" with the request body that the
                    // chosen model builds from refText and rateScale.
                    mStartCfg = mEngine.buildStartJson("guest", //UserID guest 匿名用户
                            myModel.Request(refText, rateScale));

                    // The config is applied before start() so that the session begins with this
                    // model's request.
                    mEngine.setStartCfg(mStartCfg);
                    mEngine.enableRealTimeMode();
                    mEngine.start();
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the newest file (by last modified time) in the external cache dir, the one the last
     * ASR pass saved. This throws if the directory is empty or cannot be listed.
     */
    public static File getDiskCacheDir() {
        // getExternalCacheDir can return null when external storage is unavailable; the getPath
        // call then throws.
        String cachePath = UnityPlayer.currentActivity.getExternalCacheDir().getPath();
        Log.i("XianShengSDK_Plugin", "getDiskCacheDir: " + cachePath);
        File[] files = new File(cachePath).listFiles();
        Log.i("XianShengSDK_Plugin", "length file : " + files.length);
        // Starting from the last entry, the loop keeps any file that is strictly newer, so
        // listFiles order matters only for equal times. Example: times 5, 9, 7 start at 7, switch
        // to 9 at index 1, and return the file with time 9.
        File newest = files[files.length - 1];
        for (int i = 0; i < files.length; i++) {
            Log.i("XianShengSDK_Plugin", "filesfilesfilesfiles: " + files[i].getName());
            if (files[i].lastModified() > newest.lastModified()) {
                newest = files[i];
            }
        }
        Log.i("XianShengSDK_Plugin", "getDiskCacheDir: " + newest.getPath());
        return newest;
    }

    /**
     * Uses the same model choice and config as Start, but passes the path of the newest file in
     * the external cache dir to startWithPCM instead of calling start(). The recognizer callbacks
     * call it right after recognition, with typeId 2 (sentence model) for dialogue lines and 1
     * (word model) for single words.
     */
    public static void StartXSTtest(int typeId, String refText, float rateScale){
        Log.i(TAG, "Start typeId = " + typeId + "  text = " + refText + " rateScale="+rateScale);
        if(mEngine != null){
            try {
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
                    JSONObject mStartCfg;
                    mStartCfg = mEngine.buildStartJson("guest", //UserID guest 匿名用户
                            myModel.Request(refText, rateScale));

                    mEngine.setStartCfg(mStartCfg);
                    mEngine.enableRealTimeMode();
                    // If the cache dir is empty, getDiskCacheDir throws; that lands in the catch
                    // below, so startWithPCM is never reached and no score follows.
                    mEngine.startWithPCM(getDiskCacheDir().getPath());
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Plays back the newest cache file through the evaluation engine. It reads mEngine directly,
     * so initXS or InitXSPC must have run first.
     */
    public static void PlayPCM(){
        mEngine.playback(getDiskCacheDir().getPath());
    }

    /**
     * Releases the DDS agent as it is, without first stopping dialogue, recognition and speech as
     * stopDDS does.
     */
    public static void Release(){
        Log.i(TAG, "Release:DDS.g");
        DDS.getInstance().release();
    }

    /**
     * Release comes last so that the agent is still available for the three stop calls; any of
     * them can throw DDSNotInitCompleteException to the caller.
     */
    public static void  stopDDS() throws DDSNotInitCompleteException {
        Log.i(TAG, "stopDDS: ");
        DDS.getInstance().getAgent().stopDialog();
        DDS.getInstance().getAgent().getASREngine().cancel();
        DDS.getInstance().getAgent().getTTSEngine().shutup("");
        DDS.getInstance().release();
    }

    /**
     * Stop and Cancel act only once mEngine exists; before that they just log.
     */
    public static void Stop(){
        Log.i(TAG, "Stop");
        if(mEngine != null){
            mEngine.stop();
        }
    }

    public static void  Cancel(){
        Log.i(TAG, "Cancel");
        if(mEngine != null){
            mEngine.cancel();
        }
    }


    /**
     * Plays the WAV of the last evaluation, releasing the player of the previous call. The
     * listeners are attached after prepareAsync is called.
     */
    public static void RePlay() throws IOException {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        // getWavPath gives the engine's last WAV, the same file that getAudioName copies.
        mediaPlayer.setDataSource(mEngine.getWavPath());
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.prepareAsync();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                Log.i(TAG, "开始播放" + mEngine.getWavPath());
                mediaPlayer.start();


            }
        });
        // Completion and errors both send 1|PlayCompeleted, so Unity gets one event either way.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                Log.i(TAG, "播放完成");
                OnEvent(1, "PlayCompeleted");
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.i(TAG, "错误播放");
                OnEvent(1, "PlayCompeleted");
                return false;
            }
        });
    }

    /**
     * Only stops playback; the next RePlay releases this player and builds a fresh one.
     */
    public static void StopPlay(){
        if(mediaPlayer != null){
            mediaPlayer.stop();
        }
    }

    /**
     * Joins code and text with '|' for Canvas.OnSpeechEvent; for example OnEvent(0, "85") delivers
     * "0|85". Code 0 carries scores and the record timeout, and code 1 carries playback ends and
     * engine errors.
     */
    private static void OnEvent(int code, String eventStr)
    {
        Log.d(TAG, "OnEvent = " + code + "|" + eventStr);
        UnityPlayer.UnitySendMessage("Canvas", "OnSpeechEvent",  code + "|" + eventStr);
    }


    /**
     * mEngine is not cleared here; a new engine comes only from initXS or InitXSPC.
     */
    public static void deletXS() {
        if (mEngine != null) {
            mEngine.delete();
        }
    }

    //初始化评测引擎
    public static void InitXSPC() {
        // Builds the evaluation engine on a new thread. Its listener only reports to
        // Canvas.OnSpeechEvent through OnEvent, unlike the initXS listener, which drives lesson
        // steps. It uses a front VAD time of 3000 where initXS uses 2000, and sets no native zip.
        Log.i(TAG, "InitXSPC: init");
        new Thread() {
            @Override
            public void run() {
                try {
                    mEngine = SingEngine.newInstance(UnityPlayer.currentActivity);

                    mEngine.setListener(new BaseSingEngine.ResultListener() {

                        @Override
                        public void onBegin() {
                            Log.i(TAG, "SDK onBegin");
                        }

                        @Override
                        public void onResult(JSONObject jsonObject) {
                            Log.i(TAG, "onResult() called with: jsonObject = [" + jsonObject + "]");

                            // Sends the model's score as 0|score, or 0|0 when no model was chosen.
                            OnEvent(0, "" + (myModel == null ? 0 : myModel.Response(jsonObject)));
                        }

                        @Override
                        public void onRealTimeEval(JSONObject jsonObject) {
                            Log.i(TAG, "onRealTimeEval() called with: jsonObject = [" + jsonObject + "]");
                        }

                        @Override
                        public void onUpdateVolume(int volume) {
                        }

                        @Override
                        public void onFrontVadTimeOut() {
                            Log.i(TAG, "onFrontVadTimeOut()");
                        }

                        @Override
                        public void onBackVadTimeOut() {
                            Log.i(TAG, "0()");
                        }

                        @Override
                        public void onRecordingBuffer(byte[] bytes, int size) {

                        }

                        @Override
                        public void onRecordStop() {
                            Log.i(TAG, "onRecordStop: ");
                        }

                        @Override
                        public void onPlayCompeleted() {
                            Log.i(TAG, "onPlayCompeleted: ");
                            // Engine playback, as started by PlayPCM, ends with the same
                            // 1|PlayCompeleted event that RePlay sends.
                            OnEvent(1, "PlayCompeleted");
                        }

                        @Override
                        public void onRecordLengthOut() {
                            // A recording that runs too long is stopped, and Unity receives code 0
                            // with a timeout message.
                            Log.i(TAG, "onRecordLengthOut() called");
                            Stop();
                            OnEvent(0, "录音超时");
                        }

                        @Override
                        public void onReady() {
                            Log.d(TAG, "onReady: ");
                        }

                        @Override
                        public void onEnd(int code, String msg) {
                            Log.i(TAG, "onEnd() called with: Code = [" + code + "], msg = [" + msg + "]");
                            // Code 0 counts as a normal end; only other codes reach Unity, as
                            // 1|msg.
                            if (code != 0) {
                                OnEvent(1, msg);
                            }
                        }
                    });

                    // Server type, VAD, timings, init JSON, audio type and log level are all set
                    // before createEngine.
                    mEngine.setServerType(CoreProvideTypeEnum.CLOUD);  //云端 local 离线
                    mEngine.setOpenVad(true, "vad.0.1.bin");
                    // Front and back VAD limits of 3000 and 2000; in this listener the matching
                    // timeout callbacks only log.
                    mEngine.setFrontVadTime(3000);
                    mEngine.setBackVadTime(2000);

                    JSONObject mNewCfg;
                    mNewCfg = mEngine.buildInitJson(APP_KEY, SECRET_KEY);
                    mEngine.setNewCfg(mNewCfg);
                    mEngine.setAudioType(AudioTypeEnum.WAV);
                    mEngine.setLogLevel(4);
                    mEngine.createEngine();
                    Log.i(TAG, "InitXSPC: init");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    //----------------------------------------------------------------------//

    public static void Init() {
        // Entry point that logs the contents of the external files dir, where createConfig expects
        // duicore.zip and product.zip, and then starts both engines. initXS returns at once
        // because its work runs on a thread; InitSBC starts DDS init and a thread that waits for
        // it. If the dir is null or cannot be listed, this throws before either engine starts.
        Log.i(TAG, "Init Init Init 1111111");
        String _path = UnityPlayer.currentActivity.getExternalFilesDir(null).getPath();
        File[] files = new File(_path).listFiles();
        Log.i(TAG, "length file : " + files.length);
        for (int i = 0; i < files.length; i++) {
            Log.i(TAG, "filesfilesfilesfiles: " + files[i].getName());
        }
        initXS();
        InitSBC();

    }


    //初始化评测引擎
    public static void initXS() {
        // Builds the evaluation engine whose onResult runs the lesson logic: each score becomes
        // feedback speech, and the TTS id of that speech tells the TTS end handler what comes
        // next. mEngine is assigned early in the new thread, before the listener and config are
        // applied; exceptions are printed and dropped.
        new Thread() {

            @Override
            public void run() {
                try {

                    mEngine = SingEngine.newInstance(UnityPlayer.currentActivity);

                    mEngine.setListener(new BaseSingEngine.ResultListener() {

                        @Override
                        public void onBegin() {
                        }

                        @Override
                        public void onResult(JSONObject jsonObject) {

                            // Scores of 60 or more pass. Example with three read-along words: a
                            // score of 85 at genduIndex 2 raises the index to 3, past the end, so
                            // it wraps to 0 and the praise uses code 4, id 5555, which makes Unity
                            // collect the scores. At genduIndex 0 the index becomes 1 and code 0,
                            // id 8888, plays the next word.
                            int FinalScore = 0;
                            FinalScore = (myModel == null ? 0 : myModel.Response(jsonObject));

                            if (FinalScore >= 60) {
                                UnityPlayer.UnitySendMessage("UICamera", "getScore", FinalScore + "");
                                // 对话进来的
                                if (isDuihua) {
                                    // Dialogue pass: whichever side of 80 the score falls, the
                                    // reply part of the current line is shown and spoken. On the
                                    // last line the reply uses code 5, id 4444, which ends with
                                    // the score messages, and the index returns to 0. Otherwise it
                                    // uses code 1, id 9999, whose end leads to the next prompt,
                                    // and the index moves on.
                                    if (FinalScore > 80) {
                                        if (textStringIndex >= textString.length - 1) {
                                            UnityPlayer.UnitySendMessage("Canvas", "OnAnswerEvent", textString[textStringIndex].split(":")[1]);
                                            startTTs(textString[textStringIndex].split(":")[1], 5, false);
                                            textStringIndex = 0;
                                        } else {
                                            UnityPlayer.UnitySendMessage("Canvas", "OnAnswerEvent", textString[textStringIndex].split(":")[1]);
                                            startTTs(textString[textStringIndex].split(":")[1], 1, false);
                                            textStringIndex++;
                                        }

                                    } else if (FinalScore <= 80) {
                                        if (textStringIndex >= textString.length - 1) {
                                            UnityPlayer.UnitySendMessage("Canvas", "OnAnswerEvent", textString[textStringIndex].split(":")[1]);
                                            startTTs(textString[textStringIndex].split(":")[1], 5, false);
                                            textStringIndex = 0;

                                        } else {
                                            UnityPlayer.UnitySendMessage("Canvas", "OnAnswerEvent", textString[textStringIndex].split(":")[1]);
                                            startTTs(textString[textStringIndex].split(":")[1], 1, false);
                                            textStringIndex++;
                                        }
                                    }
                                } else if (iskantu) {
                                    // Picture pass: the index moves first, so the test checks
                                    // whether the word just read was the last. Past the end,
                                    // feedback uses code 4, id 5555; otherwise it uses code 6, id
                                    // 3333, whose end waits 500 ms, shows the next word and starts
                                    // listening.
                                    kantushuohuaIndex++;
                                    if (kantushuohuaIndex > kantushuohuaArr.length - 1) {
                                        kantushuohuaIndex = 0;
                                        if (FinalScore > 80) {
                                            startTTs("恭喜你，读的真好！", 4, false);
                                        } else if (FinalScore <= 80) {
                                            startTTs("读的不错，还可以更好哦！", 4, false);
                                        }
                                    } else {
                                        if (FinalScore > 80) {
                                            startTTs("恭喜你，读的真好！", 6, false);
                                        } else if (FinalScore <= 80) {
                                            startTTs("读的不错，还可以更好哦！", 6, false);
                                        }
                                    }


                                } else {
                                    // 跟读进来的
                                    genduIndex++;
                                    // Same wrap rule as picture mode, but the next word is reached
                                    // through id 8888 and speakGendu, which speaks the word before
                                    // recording.
                                    if (genduIndex > genduArr.length - 1) {
                                        genduIndex = 0;
                                        if (FinalScore > 80) {
                                            startTTs("恭喜你，读的真好！", 4, false);
                                        } else if (FinalScore <= 80) {
                                            startTTs("读的不错，还可以更好哦！", 4, false);
                                        }
                                    } else {
                                        if (FinalScore > 80) {
                                            startTTs("恭喜你，读的真好！", 0, false);
                                        } else if (FinalScore <= 80) {
                                            startTTs("读的不错，还可以更好哦！", 0, false);
                                        }
                                    }
                                }
                            } else {
                                // Failing score: no index moves, so the same item is tried again.
                                // Both prompts use code 1, id 9999. In dialogue mode the current
                                // prompt is shown again, and the end of 9999 speaks it again
                                // before listening; the other modes start listening directly.
                                if (iserror) {
                                    startTTs("未收到声音，请再来一次", 1, false);
                                    if (isDuihua) {
                                        UnityPlayer.UnitySendMessage("Canvas", "OnSearchEvent", textString[textStringIndex].split(":")[0]);
                                    }

                                } else {
                                    startTTs("不够标准请您再读一次", 1, false);
                                    if (isDuihua) {
                                        UnityPlayer.UnitySendMessage("Canvas", "OnSearchEvent", textString[textStringIndex].split(":")[0]);
                                    }
                                }
                            }
                            // Every result, passing or not, also sends the raw score to
                            // UICamera.showScore.
                            UnityPlayer.UnitySendMessage("UICamera", "showScore", FinalScore + "");

                        }


                        @Override
                        public void onRealTimeEval(JSONObject jsonObject) {
                            Log.i(TAG, "onRealTimeEval() called with: jsonObject = [" + jsonObject + "]");
                        }

                        @Override
                        public void onUpdateVolume(int volume) {
                            // A volume of 60 or more plays the listening animation; lower values
                            // are ignored.
                            if (volume>=60){
                                UnityPlayer.UnitySendMessage("UICamera", "playAni", "Listen");
                            }
                        }

                        @Override
                        public void onFrontVadTimeOut() {
                            Log.d(TAG, "onFrontVadTimeOut()");
                            //错误情况 录音超时
                        }

                        @Override
                        public void onBackVadTimeOut() {
                            Log.d(TAG, "onBackVadTimeOut()");
                            //错误情况 录音超时
                        }

                        @Override
                        public void onRecordingBuffer(byte[] bytes, int size) {

                        }

                        @Override
                        public void onRecordStop() {
                            Log.d(TAG, "onRecordStop: ");
                            // 结束录音
                        }

                        @Override
                        public void onPlayCompeleted() {

                        }

                        @Override
                        public void onRecordLengthOut() {
                            Log.i(TAG, "onRecordLengthOut() called");
                            //错误情况 录音时间过长
                        }

                        @Override
                        public void onReady() {
                            Log.d(TAG, "onReady: ");
                        }

                        @Override
                        public void onEnd(int code, String msg) {
                            Log.e(TAG, "onEnd() called with: Code = [" + code + "], msg = [" + msg + "]");
                        }
                    });

                    mEngine.setServerType(CoreProvideTypeEnum.CLOUD);  //云端 local 离线
                    mEngine.setOpenVad(true, "vad.0.1.bin");
                    // initXS also names a native resource zip, which InitXSPC leaves unset.
                    mEngine.setNativeZip("resource.zip");
                    mEngine.setFrontVadTime(2000);
                    mEngine.setBackVadTime(2000);

                    JSONObject mNewCfg;
                    mNewCfg = mEngine.buildInitJson(APP_KEY, SECRET_KEY);
                    mEngine.setNewCfg(mNewCfg);
                    mEngine.setAudioType(AudioTypeEnum.WAV);
                    mEngine.setLogLevel(4);
                    mEngine.createEngine();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();
    }


    /**
     * On a full init, registers one command wake word mapped to action.speechEvaluator, with its
     * pinyin, a value string and a spoken reply, and then turns wakeup on. A partial init (isFull
     * false) skips both.
     */
    private static DDSInitListener mInitListener = new DDSInitListener() {
        @Override
        public void onInitComplete(boolean isFull) {
            Log.i(TAG, "onInitComplete isFull = " + isFull);
            if (isFull) {
                try {
                    DDS.getInstance().getAgent().getWakeupEngine().addCommandWakeupWord(
                            new String[]{"action.speechEvaluator"},
                            new String[]{"说英语"},
                            new String[]{"shuo ying yu"},
                            new String[]{"0.02"},
                            new String[][]{{"好的，请大声的用英语说"}});
                    Log.i(TAG, " debug大家好");
                    DDS.getInstance().getAgent().getWakeupEngine().enableWakeup();
                } catch (DDSNotInitCompleteException e) {
                    Log.i(TAG, "DDS 555");
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onError(int what, final String msg) {
            Log.e(TAG, "Init onError: " + what + ", error: " + msg);
            // Toast needs a thread with a Looper, so the error text is posted to the main looper
            // rather than shown on the callback thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(UnityPlayer.currentActivity, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };


    /**
     * On auth failure it asks for auth again at once and shows the error id and text in a toast on
     * the main thread; success is only logged.
     */
    private static DDSAuthListener mAuthListener = new DDSAuthListener() {

        public void onAuthSuccess() {
            Log.i(TAG, "onAuthSuccess");
        }


        @Override
        public void onAuthFailed(final String errId, final String error) {
            Log.i(TAG, "onAuthFailed: " + errId + ", error:" + error);
            try {
                DDS.getInstance().doAuth();
            } catch (DDSNotInitCompleteException e) {
                e.printStackTrace();
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(UnityPlayer.currentActivity,
                            "授权错误:" + errId + ":\n" + error + "\n请查看手册处理",
                            Toast.LENGTH_SHORT).show();
                }
            });

        }
    };


    /**
     * Starts DDS with createConfig and both listeners, then leaves the wait for readiness to a new
     * thread, so the caller is not blocked by the polling in checkDDSReady.
     */
    public static void InitSBC() {
        Log.i(TAG, "InitSBC:InitSBC ");

        DDS.getInstance().init(UnityPlayer.currentActivity, createConfig(), mInitListener, mAuthListener);
        new Thread() {
            public void run() {
                checkDDSReady();
            }
        }.start();
    }

    /**
     * Builds the agent config: product and key identifiers, the core and custom resource zips,
     * internal recorder, TTS and wakeup routing, the music audio stream, custom tip texts keyed by
     * code, and a VAD timeout of 15 * 1000 = 15000. Of the debug switches, only ASR debug is on.
     */
    private static DDSConfig createConfig() {

        DDSConfig config = new DDSConfig();

        config.addConfig("PRODUCT_ID", "YOUR_PRODUCT_ID");
        config.addConfig("USER_ID", "quavador");
        config.addConfig("ALIAS_KEY", "prod");
        config.addConfig("AUTH_TYPE", "profile");
        config.addConfig("API_KEY", "YOUR_API_KEY");

        // Core and product resources are read from the external files dir, the same dir that Init
        // lists at start.
        config.addConfig("DUICORE_ZIP", UnityPlayer.currentActivity.getExternalFilesDir(null).getPath() + "/duicore.zip");
        config.addConfig("CUSTOM_ZIP", UnityPlayer.currentActivity.getExternalFilesDir(null).getPath() + "/product.zip");
        config.addConfig("USE_UPDATE_DUICORE", "false");
        config.addConfig("USE_UPDATE_NOTIFICATION", "false");
        config.addConfig("RECORDER_MODE", "internal");
        config.addConfig("STREAM_TYPE", AudioManager.STREAM_MUSIC);
        config.addConfig("TTS_MODE", "internal");
        config.addConfig("CUSTOM_TIPS", "{\"71304\":\"请讲话\",\"71305\":\"不知道你在说什么\",\"71308\":\"咱俩还是聊聊天吧\"}");
        config.addConfig("WAKEUP_ROUTER", "internal");
        config.addConfig("AUDIO_COMPRESS", "false");
        config.addConfig("ENABLE_PUNCTUATION", "false");
        config.addConfig("ASR_ROUTER", "dialog");
        config.addConfig("VAD_TIMEOUT", 15 * 1000);

        config.addConfig("ENABLE_TONE", "true");
        config.addConfig("WAKEUP_DEBUG", "false");
        config.addConfig("VAD_DEBUG", "false");
        config.addConfig("ASR_DEBUG", "true");
        config.addConfig("TTS_DEBUG", "false");
        return config;
    }

    /**
     * Installs the TTS callback that acts as the lesson's state machine: each utterance's id,
     * chosen by startTTs or passed directly, decides what end does. beginning only picks the
     * avatar animation by id, and end always returns it to idle. The step dispatch runs only while
     * isRead is true, and for ids 1111 to 9999 only when status is 0.
     */
    private static void OnTTSListener() {
        try {
            DDS.getInstance().getAgent().getTTSEngine().setListener(new TTSEngine.Callback() {
                @Override
                public void beginning(String ttsId) {
                    Log.i(TAG, "TTS开始播报 ttsId" + ttsId);
                    // Ids 8888, 0, 10000 and 10001 play Storytelling and 9999 plays Answer; any
                    // other id, such as 50000 from setTTS, leaves the animation as it is.
                    if (ttsId.equals("8888")){
                        UnityPlayer.UnitySendMessage("UICamera", "playAni", "Storytelling");
                    }else if (ttsId.equals("9999")){
                        UnityPlayer.UnitySendMessage("UICamera", "playAni", "Answer");
                    }else if (ttsId.equals("0")) {
                        UnityPlayer.UnitySendMessage("UICamera", "playAni", "Storytelling");
                    }else if (ttsId.equals("10000")){
                        UnityPlayer.UnitySendMessage("UICamera", "playAni", "Storytelling");
                    }else if(ttsId.equals("10001")){
                        UnityPlayer.UnitySendMessage("UICamera", "playAni", "Storytelling");
                    }
                }
                @Override
                public void received(byte[] data) {
                    Log.i(TAG, "tts 音量");
                }

                @Override
                public void end(String ttsId, int status) {
                    UnityPlayer.UnitySendMessage("UICamera", "playAni", "idle");
                    Log.i(TAG, "isRead ==== : " +isRead);
                    if (isRead){
                        Log.i(TAG, "TTS播报结束ttsId === "+ttsId +"status ==== "+status );
                        // 9999 ends the 'your turn' prompts. In dialogue it hides the prompt and
                        // reply and speaks a lead-in with code 7, id 2222; in the other modes it
                        // starts the recognizer and tells Unity that recording has begun.
                        if (ttsId.equals("9999") && status == 0) {
                            if (isDuihua) {
                                UnityPlayer.UnitySendMessage("Canvas", "OnDisableSearchEvent", "");
                                UnityPlayer.UnitySendMessage("Canvas", "OnDisableAnswerEvent", "");
                                startTTs("请跟我读",7,false);
                            } else {
                                startAsrEngine();
                                Log.i(TAG, "end: 开始录音");
                                UnityPlayer.UnitySendMessage("UICamera", "startRecord", "");
                            }
                        } else if (ttsId.equals("2222") && status == 0) {
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    UnityPlayer.UnitySendMessage("Canvas", "OnSearchEvent", textString[textStringIndex].split(":")[0]);
                                    startTTs(textString[textStringIndex].split(":")[0],8,false);
                                }
                            }.start();
                        }else if(ttsId.equals("1111") && status == 0){
                            startAsrEngine();
                            Log.i(TAG, "end: 开始录音");
                            UnityPlayer.UnitySendMessage("UICamera", "startRecord", "");
                        }else if (ttsId.equals("8888") && status == 0){
                            speakGendu();
                        }else if (ttsId.equals("3333") && status == 0){
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    UnityPlayer.UnitySendMessage("Canvas", "OnGenduEvent", kantushuohuaArr[kantushuohuaIndex]);
                                    startAsrEngine();
                                    Log.i(TAG, "end: 开始录音");
                                    UnityPlayer.UnitySendMessage("UICamera", "startRecord", "");
                                }
                            }.start();
                        }else if (ttsId.equals("7777") && status == 0){
                            startTTs("现在请你来读",1,false);
                        }else if (ttsId.equals("6666") && status == 0){
                            if (textStringIndex >= textString.length - 1) {
                                startTTs(textString[textStringIndex].split(":")[1],5,false);
                                textStringIndex = 0;
                            } else {
                                startTTs(textString[textStringIndex].split(":")[1],1,false);
                                textStringIndex++;
                                UnityPlayer.UnitySendMessage("Canvas", "OnSearchEvent", textString[textStringIndex].split(":")[0]);
                            }
                        }else if (ttsId.equals("5555") && status == 0 ){
                            UnityPlayer.UnitySendMessage("UICamera", "fadeIcon", "");
                            UnityPlayer.UnitySendMessage("UICamera", "getScoreJson", "");
                            UnityPlayer.UnitySendMessage("UICamera", "setScoreCall", "");
                            UnityPlayer.UnitySendMessage("UICamera", "clearScore", "");
                        }else if (ttsId.equals("4444") && status == 0){
                            UnityPlayer.UnitySendMessage("UICamera", "getScoreJson", "");
                            UnityPlayer.UnitySendMessage("UICamera", "setScoreCall", "");
                            UnityPlayer.UnitySendMessage("UICamera", "clearScore", "");
                        }else {
                            UnityPlayer.UnitySendMessage("UICamera", "playAni", "idle");
                        }
                        // 10000 and 10001 are checked outside the chain above and without the
                        // status test. 10000, spoken by stopDiago, speaks the current word with
                        // code 2 and isChangeStr true, so currentTestString holds that word.
                        // 10001, spoken by startKantu, starts listening for the current picture
                        // word.
                        if (ttsId.equals("10000")){
                            startTTs(genduArr[genduIndex],2,true);
                            UnityPlayer.UnitySendMessage("Canvas", "OnGenduEvent",genduArr[genduIndex]);
                        }
                        if(ttsId.equals("10001")){
                            startAsrEngine();
                            UnityPlayer.UnitySendMessage("Canvas", "OnGenduEvent",kantushuohuaArr[kantushuohuaIndex]);
                            UnityPlayer.UnitySendMessage("UICamera", "startRecord", "");
                        }
                        UnityPlayer.UnitySendMessage("UICamera", "playAni", "idle");

                    }
                }
                @Override
                public void error(String error) {
                    Log.i(TAG, "出现错误，" + error);
                }
            });
        } catch (DDSNotInitCompleteException e) {
            e.printStackTrace();
        }
    }





    /**
     * 检查SDK状态
     */
    private static void checkDDSReady() {
        // Polls the DDS init status every 800 ms until it is 1 or 2, blocking the thread that
        // InitSBC started. It then greets through avatarClick, creates and subscribes the message
        // observer, and installs the TTS listener. When auth has not succeeded, it asks for auth
        // and runs the same steps on another thread after a one-second wait.
        while (DDS.getInstance().getInitStatus() != 2
                && DDS.getInstance().getInitStatus() != 1) {
            try {
                Thread.sleep(800L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            if (DDS.getInstance().isAuthSuccess()) {
                UnityPlayer.UnitySendMessage("UICamera", "hideDowning", "");
                Log.i(TAG, "授权成功！");
                DDS.getInstance().getAgent().avatarClick("大家好，我是大眼鹿");
                UnityPlayer.UnitySendMessage("UICamera", "playAni", "Say hello");
                // The observer is created before onResume so that the subscription gets this
                // instance rather than null; OnTTSListener comes last, so lesson steps begin only
                // after that point.
                mMessageObserver = new DuiMessageObserver();
                onResume();
                OnTTSListener();
            } else {
                try {
                    DDS.getInstance().doAuth();
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            UnityPlayer.UnitySendMessage("UICamera", "hideDowning", "");

                            try {
                                DDS.getInstance().getAgent().avatarClick("大家好，我是大眼鹿");
                            } catch (DDSNotInitCompleteException e) {
                                e.printStackTrace();
                            }
                            UnityPlayer.UnitySendMessage("UICamera", "playAnimation", "Say hello");
                            mMessageObserver = new DuiMessageObserver();
                            onResume();
                            OnTTSListener();
                        }
                    }.start();

                } catch (DDSNotInitCompleteException e) {
                    e.printStackTrace();
                }
            }
        } catch (DDSNotInitCompleteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts one recognition pass. The recognized text is only logged, because finalResults and
     * error both hand off to the evaluation engine, which scores the cached recording against the
     * current target. Only beginningOfSpeech, finalResults and error affect Unity; the other
     * callbacks just log.
     */
    private static void startAsrEngine(){
        try {
            DDS.getInstance().getAgent().getASREngine().startListening(new ASREngine.Callback() {
                @Override
                public void beginningOfSpeech() {
                    Log.i(TAG, "检测到用户开始说话");
                    UnityPlayer.UnitySendMessage("UICamera", "playAnimation", "Listen");
                }

                @Override
                public void endOfSpeech() {
                    Log.i(TAG, "检测到用户结束说话");
                }

                @Override
                public void bufferReceived(byte[] bytes) {
                    Log.i(TAG, "用户说话的音频数据");
                }

                @Override
                public void partialResults(String result) {
                    Log.i(TAG, "实时识别结果反馈");
                }

                @Override
                public void finalResults(String result) {
                    // Clearing iserror makes a low score get the 'read again' prompt. Dialogue
                    // scores the prompt part of the current line with the sentence model (type 2);
                    // picture and read-along modes score one word with the word model (type 1).
                    iserror = false;
                    Log.i(TAG, "finalResults:%! " + result);
                    //显示跟读分数
                    if (isDuihua) {
                        StartXSTtest(2, textString[textStringIndex].split(":")[0], 1.3f);
                    } else if (iskantu) {
                        StartXSTtest(1, kantushuohuaArr[kantushuohuaIndex], 1.3f);
                    } else {
                        StartXSTtest(1, genduArr[genduIndex], 1.3f);
                    }

                    // Listening stops only after scoring has been started, and StopRecord tells
                    // Unity that the recording ended.
                    try {
                        DDS.getInstance().getAgent().getASREngine().stopListening();
                    } catch (DDSNotInitCompleteException e) {
                        e.printStackTrace();
                    }
                    UnityPlayer.UnitySendMessage("UICamera", "StopRecord", "");
                }

                @Override
                public void error(String error) {
                    AILog.i(TAG, "识别过程中发生的错误");
                    // A recognizer error still runs a score pass, so the lesson moves on through
                    // the score listener; with iserror set, a low score gets the 'no sound
                    // received' prompt. In read-along the target is currentTestString, the word
                    // last spoken with isChangeStr true, not genduArr[genduIndex].
                    iserror = true;
                    //显示跟读分数
                    if (isDuihua) {
                        StartXSTtest(2, textString[textStringIndex].split(":")[0], 1.3f);
                    } else if (iskantu) {
                        StartXSTtest(1, kantushuohuaArr[kantushuohuaIndex], 1.3f);
                    } else {
                        StartXSTtest(1, currentTestString, 1.3f);
                    }
                    try {
                        DDS.getInstance().getAgent().getASREngine().stopListening();
                    } catch (DDSNotInitCompleteException e) {
                        e.printStackTrace();
                    }
                    UnityPlayer.UnitySendMessage("UICamera", "StopRecord", "");
                }

                @Override
                public void rmsChanged(float rmsdB) {
                    AILog.i(TAG, "用户说话的音量分贝");
                }
            });
        } catch (DDSNotInitCompleteException e) {
            e.printStackTrace();
        }
    }

    /**
     * code is a step code: it selects the TTS id that decides what end() does
     * next. Codes outside 0-8 leave uuid at its previous value, so the previous step repeats.
     */
    public static void startTTs(String text,int code,boolean isChangeStr){
        // With isChangeStr true, the text also becomes currentTestString, the target the
        // recognizer error path uses in read-along.
        if (isChangeStr){
            currentTestString = text;
        }
        // Code-to-id map: 0 to 8888, 1 to 9999, 2 to 7777, 3 to 6666, 4 to 5555, 5 to 4444, 6 to
        // 3333, 7 to 2222, 8 to 1111. For example, code 4 speaks with id 5555, whose end asks
        // Unity for the score JSON.
        if (code==1){
            uuid = "9999";
        } else if (code == 0){
            uuid = "8888";
        }else if(code == 2){
            uuid = "7777";
        }else if (code == 3){
            uuid = "6666";
        }else if(code == 4){
            uuid = "5555";
        }else if (code == 5){
            uuid = "4444";
        }else if (code ==6){
            uuid = "3333";
        }else if (code ==7){
            uuid = "2222";
        }else if (code==8){
            uuid="1111";
        }
        // Current speech is silenced before the new text is spoken, so a new step cuts off the old
        // one.
        try {
            DDS.getInstance().getAgent().getTTSEngine().shutup("0");
            DDS.getInstance().getAgent().getTTSEngine().speak(text,1,uuid,3);
        } catch (DDSNotInitCompleteException e) {
            e.printStackTrace();
        }
    }

    //小朵退出
     public static void homeQuite() throws DDSNotInitCompleteException {
         // Stops speech, recognition and dialogue and clears isRead, so end callbacks run no step
         // until a lesson starter sets it again; agent errors reach the caller as
         // DDSNotInitCompleteException.
         isRead = false;
        DDS.getInstance().getAgent().getTTSEngine().shutup("");
        DDS.getInstance().getAgent().getASREngine().cancel();
        DDS.getInstance().getAgent().stopDialog();
        Log.i(TAG, "homeQuite: 退出");
     }
     //素材的停止
    public static void stopDiago() throws DDSNotInitCompleteException {
        // Starts read-along after stopping everything. Flags and isRead are cleared first, so an
        // end callback from the interrupted speech, if one arrives, advances nothing. After 500 ms
        // on a new thread it restores isRead, resets genduIndex, tells Unity the mode, and speaks
        // the intro with id 10000, whose end speaks the first word.
        isDuihua = false;
        isRead = false;
        iskantu = false;
        DDS.getInstance().getAgent().stopDialog();
        DDS.getInstance().getAgent().getASREngine().cancel();
        DDS.getInstance().getAgent().getTTSEngine().shutup("");
        new Thread(){

            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    isRead = true;
                    UnityPlayer.UnitySendMessage("UICamera", "setConnect", "");
                    genduIndex = 0;
                    UnityPlayer.UnitySendMessage("UICamera", "setDuihuaGEndu", "duihua");
                    DDS.getInstance().getAgent().getTTSEngine().speak("现在和大眼鹿一起读单词吧，先来听标准音!", 1, "10000", 3);
                } catch (DDSNotInitCompleteException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    // 开始看图说话
    public static void startKantu() throws DDSNotInitCompleteException {
        // Same stop-and-wait pattern as stopDiago; after 500 ms it sets iskantu, resets both
        // indexes, and tells Unity the mode before speaking the picture intro.
        isDuihua = false;
        isRead = false;
        iskantu = false;
        DDS.getInstance().getAgent().stopDialog();
        DDS.getInstance().getAgent().getASREngine().cancel();
        DDS.getInstance().getAgent().getTTSEngine().shutup("");
        new Thread(){
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    isRead = true;
                    iskantu = true;
                    UnityPlayer.UnitySendMessage("UICamera", "setConnect", "");
                    genduIndex = 0;
                    kantushuohuaIndex = 0;
                    UnityPlayer.UnitySendMessage("UICamera", "setDuihuaGEndu", "gendu");
                    // Id "10001" starts listening at its end, with
                    // kantushuohuaArr[kantushuohuaIndex], the first picture, as the target.
                    DDS.getInstance().getAgent().getTTSEngine().speak("请根据上方图片，读出正确的单词发音，请在滴的一声后大声读出来吧！",1,"10001",3);
                } catch (DDSNotInitCompleteException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    /**
     * Enters dialogue mode with the same stop-and-wait pattern; isDuihua is set only inside the
     * thread, after 500 ms. textStringIndex is reset before and after the wait. The greeting uses
     * code 1, so its end, with isDuihua now true, leads into the first prompt through id 2222.
     */
    public static void startDuihua() throws DDSNotInitCompleteException {
        isRead = false;
        iskantu = false;
        DDS.getInstance().getAgent().stopDialog();
        DDS.getInstance().getAgent().getASREngine().cancel();
        DDS.getInstance().getAgent().getTTSEngine().shutup("");
        textStringIndex = 0;
      new Thread(){
          @Override
          public void run() {
              try {
                  Thread.sleep(500);
              } catch (InterruptedException e) {
                  e.printStackTrace();
              }
              isDuihua = true;
              isRead = true;
              UnityPlayer.UnitySendMessage("UICamera", "setConnect", "");
              UnityPlayer.UnitySendMessage("UICamera", "setDuihuaGEndu", "gendu");
              textStringIndex = 0;
              startTTs("快来和大眼鹿对话吧！",1,false);
          }
      }.start();
    }

    //热词关键回设置
    public static void reset() throws DDSNotInitCompleteException {
        // Cancels recognition and speech, clears isRead, and restarts the agent's dialogue after
        // 500 ms. isRead stays false, so lesson steps stay paused until a starter method runs.
        isRead = false;
        DDS.getInstance().getAgent().getASREngine().cancel();
        DDS.getInstance().getAgent().getTTSEngine().shutup("");
        new Thread(){
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    DDS.getInstance().getAgent().startDialog();
                } catch (DDSNotInitCompleteException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    // 跟读播放
    public static void speakGendu(){
        // Shows and speaks genduArr[genduIndex] with code 1, so recording starts when it ends, and
        // stores the word as currentTestString. getGenduStr must have run first, because a null
        // genduArr throws here.
        UnityPlayer.UnitySendMessage("Canvas", "OnGenduEvent",genduArr[genduIndex]);
        startTTs(genduArr[genduIndex],1,true);
    }


    // 大眼鹿的热词监听
    protected static void onResume() {
        // Subscribes the message observer to dialogue, context, avatar and widget topics; the
        // observer acts only on context.input.text.
        DDS.getInstance().getAgent().subscribe(new String[]{
                        "sys.dialog.start", "sys.dialog.end", "sys.resource.updated", "sys.dialog.state",
                        "context.output.text", "context.input.text",
                        "avatar.silence", "avatar.listening", "avatar.understanding", "avatar.speaking",
                        "context.widget.content", "context.widget.list", "context.widget.web", "context.widget.media", "action.poetry"},
                mMessageObserver);
    }

    // 大眼鹿的各个TTS播报
    public static void getCurrentResultTTS(String s) throws DDSNotInitCompleteException {
        // Speaks with id "0", which plays Storytelling at the start and at its end only returns to
        // idle, advancing no lesson step.
        DDS.getInstance().getAgent().getTTSEngine().speak(s,1,"0", 3);
    }
    // 语文中心词、意向词
    public static void getFenleiString(String string){
        fenleiString = string;
    }
    // 对话传过来的意向词
    public static void setJsonStr(String jsonstr){
        // Entries are split on commas, so a line cannot contain a comma, and each entry needs a
        // ':' because part [1] is read later. Example: "a:b,c:d" gives two lines with prompts a
        // and c and replies b and d. An empty string gives one empty entry.
        textString = jsonstr.split(",");
    }
    // 获取跟读数组解析数组
    public static void getGenduStr(String string){
        // Comma-separated read-along words; for example "cat,dog" gives two entries, and
        // genduIndex wraps after index 1.
        genduArr = string.split(",");
    }
    // 看图说话解析数组
    public static void getKantuShuohua(String string){
        // Comma-separated picture words, indexed by kantushuohuaIndex with the same wrap rule.
        kantushuohuaArr = string.split(",");
    }
    // 控制TTS开始播放
    public static void setTTS(String ttsStr) throws DDSNotInitCompleteException {
        // Cancels recognition and speech, then after 50 ms on a new thread speaks ttsStr with id
        // 50000. That id matches no step, so its end only sets the idle animation.
        DDS.getInstance().getAgent().getASREngine().cancel();
        DDS.getInstance().getAgent().getTTSEngine().shutup("");
        new Thread(){
            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    DDS.getInstance().getAgent().getTTSEngine().speak(ttsStr,1,"50000",3
                    );
                } catch (DDSNotInitCompleteException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }


    // MP3文件转换
    public static void getAudioName(String bookid_id) {
        // Copies the engine's last WAV to DubbingMp3Path/<bookid>/<id>.wav under the external
        // files dir, converts it to MP3, and deletes the WAV copy when conversion succeeds;
        // failures are only logged. The argument must contain '_', because without it params[1]
        // throws before the try block.
        Log.i("dime - getAudioName", "开始:参数:" + bookid_id);
        // 比如说 bookid_id:7768_2
        // bookid:7768
        // id: 2
        File new_dir;
        String dir_name = "/DubbingMp3Path";
        // 首先解析传进来的参数，算出分别是多少
        String[] params = bookid_id.split("_");
        // 得到了bookid
        bookid = params[0];
        // 得到id
        String id = params[1];
        // 新建folder
        new_dir = new File(UnityPlayer.currentActivity.getExternalFilesDir("").getAbsolutePath() + dir_name + "/" + bookid);
        Log.i("dime - getAudioName", "目标路径:" + new_dir.getAbsolutePath());
        // mkdirs also creates any missing parents, such as DubbingMp3Path itself.
        if (!new_dir.exists()) {
            new_dir.mkdirs();
        }
        // 接着读取刚刚录下来的wav文件
        File wavFile = new File(mEngine.getWavPath());
        Log.i("dime - getAudioName", "获取到的wav:" + wavFile.getAbsolutePath());
        // 然后创建最终的文件
        final File newWavFile = new File(new_dir.getAbsoluteFile() + "/" + id + ".wav");
        Log.i("dime - getAudioName", "新文件:" + newWavFile.getAbsolutePath());

        //接着把wav放到这个新的文件目录下边，并且重命名了。。。
        try {

            //然后是IO
            try (FileInputStream fis = new FileInputStream(wavFile);
                 FileOutputStream fos = new FileOutputStream(newWavFile)) {
                //创建缓冲数组
                byte[] buffer = new byte[1024];

                // Copies in 1024-byte chunks until read returns -1. Try-with-resources closes both
                // streams before conversion starts, so the converter gets the complete file.
                int byteRead = 0;
                //当没有读取完时,继续读取
                while (-1 != (byteRead = fis.read(buffer))) {
                    fos.write(buffer, 0, byteRead);
                }
                fos.flush();
            }
            Log.i("dime - getAudioName", "拷贝文件成功!");

            // 让wav转mp3
            IConvertCallback callback = new IConvertCallback() {
                @Override
                public void onSuccess(File convertedFile) {
                    Log.i("dime - getAudioName", "wav转mp3完成:" + convertedFile.getAbsolutePath());
                    boolean result = newWavFile.delete();
                    Log.i("dime - getAudioName", "删除wav文件:" + result);
                }

                @Override
                public void onFailure(Exception error) {
                    Log.i("dime - getAudioName", "wav转mp3失败了:" + error.toString());
                }
            };
            // The callback deletes the WAV copy only on success, so after a failed conversion the
            // WAV stays in the book folder.
            AndroidAudioConverter.with(UnityPlayer.currentActivity).setFile(newWavFile).setFormat(AudioFormat.MP3).setCallback(callback).convert();

        } catch (Exception e) {
            Log.i("dime - getAudioName", "文件拷贝出错");
            Log.i("dime - getAudioName", e.toString());
            e.printStackTrace();
        }

    }


    // MP3文件发送给unity
    public static void needAudioPath() {
        // Sends only the book id from the last getAudioName call, or null if none has run.
        Log.i("dime - needAudioPath", "结果是:" + bookid);
        UnityPlayer.UnitySendMessage("DubbingAudio", "GetAudioPath", bookid);
    }

    /**
     * Only logs; no permission is requested here.
     */
    public static void getAudioPermission() {
        Log.i("dime - getAudioPer", "这是假的!");
    }


    /**
     * Reacts to the agent's input-text messages: a non-empty recognized text plays the listening
     * animation. Other subscribed messages are ignored, and any JSON error is dropped.
     */
    static class DuiMessageObserver implements MessageObserver {
        @Override
        public void onMessage(String message, String response) {
            switch (message) {
                case "context.input.text": {
                    try {
                        JSONObject json = new JSONObject(response);
                        Log.i(TAG, "onMessage: obj" + json.getString("text"));
                        String text = json.getString("text");
                        if (!text.isEmpty()){
                             UnityPlayer.UnitySendMessage("UICamera", "playAni", "Listen");

                        }
                    } catch (Throwable e) {

                    }
                    break;
                }
            }

        }
    }

}

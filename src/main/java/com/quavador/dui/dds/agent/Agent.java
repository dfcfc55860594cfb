/*
 * Connects an app-facing voice API to a message bus, as a bus node with its own observer tables.
 * Outgoing calls such as dialog control, intents, wake words, vocab and device info mostly check
 * that DDS init has finished. They then publish a string or JSON payload on a bus topic, or make
 * an RPC call through `bc` to read a local key. Incoming bus messages are routed by path prefix to
 * one of three observer registries. Each registry reports back through ObserverListener, and the
 * Agent then subscribes or unsubscribes that path on the bus and records it in a set that is
 * replayed when the node joins. onCreate must run before onDestroy: it registers the connectivity
 * receiver and starts the call-state thread, and onDestroy unregisters that receiver and releases
 * the engines.
 */
package com.quavador.dui.dds.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quavador.ailog.AILog;
import com.quavador.aiutils.device.DeviceUtil;
import com.quavador.aiutils.io.FileUtil;
import com.quavador.aiutils.network.NetworkUtils;
import com.quavador.dui.BaseNode;
import com.quavador.dui.BusClient;
import com.quavador.dui.dds.DDS;
import com.quavador.dui.dds.DDSMode;
import com.quavador.dui.dds.exceptions.DDSNotInitCompleteException;
import com.quavador.dui.dds.nodes.RecorderExNode;
import com.quavador.dui.dds.nodes.LocalPlayerNode;
import com.quavador.dui.dds.nodes.LocalTtsNode;
import com.quavador.dui.dsk.duiwidget.CommandObserver;
import com.quavador.dui.dsk.duiwidget.DuiWidget;
import com.quavador.dui.dsk.duiwidget.NativeApiObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Agent extends BaseNode implements ObserverRegistry.ObserverListener {

    public static final String TAG = "Agent";

    /**
     * Paths that a registry has reported as having a first observer, in insertion order. They are
     * kept even while `bc` is null so that onJoin can subscribe them once the bus is available.
     * Every access goes through topicLock except getSubscribedTopics.
     */
    private LinkedHashSet<String> subscribedTopics = new LinkedHashSet<>();

    /**
     * agent的context
     */
    private Context context;
    /**
     * 原生水平api回调
     */
    private ObserverRegistry<NativeApiObserver> nativeApiObservers;
    /**
     * command:// 垂直api
     */
    private ObserverRegistry<CommandObserver> commandObservers;
    private ObserverRegistry<MessageObserver> messageObservers;
    /**
     * 网络连接监听
     */
    private NetworkChangeReceiver networkReceiver;

    /**
     * Guards subscribedTopics between the registry callbacks and the replay loop in onJoin, which
     * can run on different threads.
     */
    private final Object topicLock = new Object();

    /**
     * Creates the three registries and makes this Agent the listener of each, so that adding or
     * removing observers drives bus subscriptions through onFirstObserverAttached and
     * onNoObserverAttached. Only fields are set here; receivers and threads start in onCreate.
     */
    public Agent(Context context) {
        super();
        this.context = context;
        nativeApiObservers = new ObserverRegistry<>();
        commandObservers = new ObserverRegistry<>();
        messageObservers = new ObserverRegistry<>();
        nativeApiObservers.setListener(this);
        commandObservers.setListener(this);
        messageObservers.setListener(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is stored in a field because onDestroy must pass the same instance to
        // unregisterReceiver.
        networkReceiver = new NetworkChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, intentFilter);

        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService
                (Context.TELEPHONY_SERVICE);
        // Call-state events are received on a dedicated thread, not the caller's.
        // PhoneStateListener delivers its callbacks through the Looper of the thread that creates
        // it, which is why this thread prepares one before creating the listener.
        Thread phoneThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                if (telephonyManager != null) {
                    telephonyManager.listen(new PhoneStateListener() {
                        @Override
                        public void onCallStateChanged(int state, String incomingNumber) {
                            super.onCallStateChanged(state, incomingNumber);
                            // Each known call state is published on "sys.call.state" as "idle",
                            // "offhook" or "ringing". Events that arrive while `bc` is null are
                            // dropped, and other state values publish nothing.
                            switch (state) {
                                case TelephonyManager.CALL_STATE_IDLE:
                                    if (bc != null) {
                                        bc.publish("sys.call.state", "idle");
                                    }
                                    break;
                                case TelephonyManager.CALL_STATE_OFFHOOK:
                                    if (bc != null) {
                                        bc.publish("sys.call.state", "offhook");
                                    }
                                    break;
                                case TelephonyManager.CALL_STATE_RINGING:
                                    if (bc != null) {
                                        bc.publish("sys.call.state", "ringing");
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }, PhoneStateListener.LISTEN_CALL_STATE);
                }
                // Blocks in the message loop so this thread stays alive to run the listener
                // callbacks.
                Looper.loop();
            }
        });
        phoneThread.start();
    }

    @Override
    public void onJoin() {
        // The bus subscriptions are replayed under the lock. A path whose first observer arrived
        // while `bc` was null was only recorded, so this loop is what subscribes it.
        synchronized (topicLock) {
            Iterator<String> iterator = subscribedTopics.iterator();
            while (iterator.hasNext()) {
                bc.subscribe(iterator.next());
            }
        }
        // Hardware info and the current network type are published sticky on every join, because
        // the connectivity receiver drops its events while no bus client exists.
        publishSystemInfo();

        super.onJoin();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if the receiver was never registered, so this relies on
        // onCreate having run. Each engine snapshot is released only when it is non-null.
        context.unregisterReceiver(networkReceiver);
        if (TTSEngine.getInstanceSnapshot() != null) {
            TTSEngine.getInstanceSnapshot().release();
        }

        if (ASREngine.getInstanceSnapshot() != null) {
            ASREngine.getInstanceSnapshot().release();
        }

        if (WakeupEngine.getInstanceSnapshot() != null) {
            WakeupEngine.getInstanceSnapshot().release();
        }
    }


    @Override
    public String getName() {
        return TAG;
    }


    /**
     * Answers no RPC on this node; every call gets a null result.
     */
    @SuppressWarnings("unused")
    @Override
    public BusClient.RPCResult onCall(String path, byte[]... args) throws Exception {
        return null;
    }

    @Override
    public void onMessage(String path, byte[]... args) throws Exception {
        super.onMessage(path, args);

        if (path.startsWith("command://")) {
            ArrayList<CommandObserver> commandObs = commandObservers.getObservers(path);
            if (commandObs != null) {
                for (CommandObserver o : commandObs) {
                    try {
                        o.onCall(path.replaceFirst("command://", ""), new String(args[0]));
                    } catch (Exception e) {
                        // An observer exception is wrapped and rethrown, which ends the loop, so
                        // observers after the failing one do not get this message.
                        throw new BusClient.BusClientImplementException(e);
                    }
                }
            }
        } else if (path.startsWith("native://")) {
            ArrayList<NativeApiObserver> nativeObs = nativeApiObservers.getObservers(path);
            if (nativeObs != null) {
                for (NativeApiObserver o : nativeObs) {
                    try {
                        o.onQuery(path.replaceFirst("native://", ""), new String(args[0]));
                    } catch (Exception e) {
                        throw new BusClient.BusClientImplementException(e);
                    }
                }
            }
        } else {
            // Any other path goes to message observers with the path unchanged. A message with no
            // arguments is passed on as a null payload instead of failing.
            ArrayList<MessageObserver> messageObs = messageObservers.getObservers(path);
            if (messageObs != null) {
                for (MessageObserver o : messageObs) {
                    try {
                        o.onMessage(path, args != null && args.length > 0 ? new String(args[0]) : null);
                    } catch (Exception e) {
                        throw new BusClient.BusClientImplementException(e);
                    }
                }
            }
        }

    }


    /**
     * Registers the same observer under each name in turn, with one registry entry per name. A
     * registry callback and bus subscription follow for any name that gets its first observer.
     */
    public void subscribe(String[] names, CommandObserver commandObserver) {
        for (String name : names) {
            subscribe(name, commandObserver);
        }
    }

    public void subscribe(String name, CommandObserver commandObserver) {
        name = "" + name;
        commandObservers.addObserver(name, commandObserver);
    }

    public void subscribe(String[] names, NativeApiObserver nativeApiObserver) {
        for (String name : names) {
            subscribe(name, nativeApiObserver);
        }
    }


    public void subscribe(String name, NativeApiObserver nativeApiObserver) {
        name = "" + name;
        nativeApiObservers.addObserver(name, nativeApiObserver);
    }

    /**
     * Removes this observer from the command registry. The registry may then call
     * onNoObserverAttached, which drops the bus subscription for that path.
     */
    public void unSubscribe(CommandObserver commandObserver) {
        commandObservers.removeObserver(commandObserver);
    }

    public void unSubscribe(NativeApiObserver nativeApiObserver) {
        nativeApiObservers.removeObserver(nativeApiObserver);
    }


    public void subscribe(String[] names, MessageObserver messageObserver) {
        for (String name : names) {
            subscribe(name, messageObserver);
        }
    }

    public void subscribe(String name, MessageObserver messageObserver) {
        messageObservers.addObserver(name, messageObserver);
    }

    public void unSubscribe(MessageObserver messageObserver) {
        messageObservers.removeObserver(messageObserver);
    }

    public void feedbackNativeApiResult(String api, DuiWidget data) {
        if (data == null) {
            try {
                JSONObject sticky = new JSONObject().put("errId", "").put("errMsg", "查询异常，暂时不能为你提供服务");
                publishSticky("input.dm.error", "native://" + api, sticky.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            publishSticky("input.dm.data", "native://" + api, data.toString());
        }
    }

    /**
     * @return the UI index path, or null if that file does not exist
     * @throws DDSNotInitCompleteException if DDS init is not complete
     */
    public String getValidH5Path() throws DDSNotInitCompleteException {
        ensureInitComplete();
        String uiPath = null;
        String customPath = null;
        if (bc != null) {
            // A non-empty "/local_keys/custom_home" value replaces the default base directory. If
            // `bc` is null or the RPC returns nothing, the default under the app files directory
            // is used.
            BusClient.RPCResult result = bc.call("/local_keys/custom_home", "get");
            if (result != null && result.retval != null && !TextUtils.isEmpty(new String(result.retval))) {
                customPath = new String(result.retval);
            }
        }
        if (TextUtils.isEmpty(customPath)) {
            uiPath = "file://" + context.getFilesDir().getAbsolutePath() + "/dds/custom/"
                    + "ui/index.html";
        } else {
            uiPath = "file://" + customPath + "/ui/index.html";
        }
        File uiFile = new File(uiPath.replace("file://", ""));
        if (!uiFile.exists()) {
            uiPath = null;
        } else {
            AILog.i(TAG, "getValidH5Path uiPath->" + uiPath);
        }
        return uiPath;
    }


    /**
     * Reads "/local_keys/wakeup_word" and splits it on "|"; the bar is escaped because split takes
     * a regex in which "|" means alternation. "hello|hi" gives {"hello","hi"}, a value without a
     * bar gives a one-element array, and an empty or missing value gives null.
     */
    @Deprecated
    public String[] getWakeupWords() throws DDSNotInitCompleteException {
        ensureInitComplete();
        String words = getLocalValue("/local_keys/wakeup_word");
        if (!TextUtils.isEmpty(words)) {
            if (words.contains("|")) {
                return words.split("\\|");
            } else {
                return new String[]{words};
            }
        }
        return null;
    }

    /**
     * The stored value is a JSON object whose "name" field holds the word. optString yields ""
     * when that field is absent, and an empty result is turned into null, the same as unparsable
     * JSON or a missing key.
     */
    @Deprecated
    public String getMinorWakeupWord() throws DDSNotInitCompleteException {
        ensureInitComplete();
        String minorWordJson = getLocalValue("/local_keys/wakeup_minorword");
        String minorWord = null;
        if (!TextUtils.isEmpty(minorWordJson)) {
            try {
                JSONObject json = new JSONObject(minorWordJson);
                minorWord = json.optString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return TextUtils.isEmpty(minorWord) ? null : minorWord;
    }

    /**
     * Publishes sticky {"module":"wakeup","enable":true} on "agent.settings"; disableWakeup sends
     * the same object with enable false. If `bc` is null, the failure is only logged.
     */
    @Deprecated
    public void enableWakeup() throws DDSNotInitCompleteException {
        ensureInitComplete();
        if (bc != null) {
            JSONObject data = new JSONObject();
            try {
                data.put("module", "wakeup");
                data.put("enable", true);
                bc.publishSticky("agent.settings", data.toString());
            } catch (JSONException e) {
                AILog.e(TAG, "enableWakeup failed due to JSONException");
                e.printStackTrace();
            }
        } else {
            AILog.e(TAG, "enableWakeup failed due to null busclient");
        }
    }

    @Deprecated
    public void disableWakeup() throws DDSNotInitCompleteException {
        ensureInitComplete();
        if (bc != null) {
            JSONObject data = new JSONObject();
            try {
                data.put("module", "wakeup");
                data.put("enable", false);
                bc.publishSticky("agent.settings", data.toString());
            } catch (JSONException e) {
                AILog.e(TAG, "disableWakeup failed due to JSONException");
                e.printStackTrace();
            }
        } else {
            AILog.e(TAG, "disableWakeup failed due to null busclient");
        }
    }

    /**
     * Sends "start" on "dialog.ctrl"; stopDialog sends "close" on the same topic.
     */
    public void startDialog() throws DDSNotInitCompleteException {
        ensureInitComplete();
        if (bc != null) {
            bc.publish("dialog.ctrl", "start");
        } else {
            AILog.e(TAG, "startDialog failed due to null busclient");
        }
    }

    public void stopDialog() throws DDSNotInitCompleteException {
        ensureInitComplete();
        if (bc != null) {
            bc.publish("dialog.ctrl", "close");
        } else {
            AILog.e(TAG, "stopDialog failed due to null busclient");
        }
    }

    public void triggerIntent(@NonNull String skillId, @NonNull final String task,
                              @NonNull final String intent, final String slots) throws DDSNotInitCompleteException {
        // The log line comes before the init check, so it appears even when the call is then
        // rejected.
        AILog.i(TAG, "triggerIntent, " + skillId + ":" + task + ":" + intent + ":"
                + (slots == null ? "null" : slots));
        ensureInitComplete();


        if (bc != null) {
            JSONObject action = new JSONObject();
            try {
                action.put("skill", skillId);
                action.put("task", task);
                action.put("intent", intent);
                if (!TextUtils.isEmpty(slots)) {
                    // Slots must be a JSON object string. If parsing throws, the exception is
                    // caught and the action is still published with the skill, task and intent
                    // fields already set, but without "slots".
                    action.put("slots", new JSONObject(slots));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            bc.publish("input.intent", action.toString());
        } else {
            AILog.e(TAG, "triggerIntent failed due to null busclient");
        }
    }

    /**
     * Publishes an avatar click event.
     *
     * @throws DDSNotInitCompleteException if DDS init is not complete
     */
    public void avatarClick() throws DDSNotInitCompleteException {
        ensureInitComplete();
        if (bc != null) {
            bc.publish("ui.avatar.click", "");
        } else {
            AILog.e(TAG, "avatarClick failed due to null busclient");
        }
    }

    /**
     * Same topic as avatarClick(), with `data` passed as a second argument after the empty first
     * one.
     */
    public void avatarClick(String data) throws DDSNotInitCompleteException {
        ensureInitComplete();
        if (bc != null) {
            bc.publish("ui.avatar.click", "", data);
        } else {
            AILog.e(TAG, "avatarClick failed due to null busclient");
        }
    }

    /**
     * Press and release share the "ui.avatar.click" topic with click and are told apart by the
     * payload "press" or "release".
     */
    public void avatarPress() throws DDSNotInitCompleteException {
        ensureInitComplete();
        if (bc != null) {
            bc.publish("ui.avatar.click", "press");
        } else {
            AILog.e(TAG, "avatarPress failed due to null busclient");
        }
    }

    public void avatarRelease() throws DDSNotInitCompleteException {
        ensureInitComplete();
        if (bc != null) {
            bc.publish("ui.avatar.click", "release");
        } else {
            AILog.e(TAG, "avatarRelease failed due to null busclient");
        }
    }

    /**
     * Reads the "version" field of product.cfg in the custom home directory, or in the default
     * directory when `bc` is null. No init check is made. The result is null when the file is
     * empty or unreadable as JSON, and "" when the JSON has no "version" key, because optString
     * returns "" for a missing key.
     */
    public String getResourceVersion() {
        String productJsonHome = context.getFilesDir().getAbsolutePath() + "/dds/custom/";
        if (bc != null) {
            BusClient.RPCResult result = bc.call("/local_keys/custom_home", "get");
            if (result.retval != null) {
                productJsonHome = new String(result.retval);
            }
        }
        String json = FileUtil.readFileContent(productJsonHome + "/product.cfg");
            if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONObject(json).optString("version");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads a local key through RPC with the looser ensureInitStarted check. The result is null
     * when `bc` is null or the reply carries no value.
     */
    private String getLocalValue(String path) throws DDSNotInitCompleteException {
        ensureInitStarted();
        String value = null;
        if (bc != null) {
            BusClient.RPCResult result = bc.call(path, "get");
            if (result.retval != null) {
                value = new String(result.retval);
            }
        }
        return value;
    }

    /**
     * Publishes the text with the priority as a decimal string, for example "hello" and "1". The
     * five-argument overload adds the feed id and bargeIn in that order.
     */
    @Deprecated
    public void speak(String text, int priority) throws DDSNotInitCompleteException {
        ensureInitComplete();
        if (bc != null) {
            bc.publish("speak", text, priority + "");
        } else {
            AILog.e(TAG, "speak failed due to null busclient");
        }
    }

    @Deprecated
    public void speak(String text, int priority, String feedId, int bargeIn) throws DDSNotInitCompleteException {
        ensureInitComplete();
        if (bc != null) {
            bc.publish("speak", text, priority + "", feedId, bargeIn + "");
        } else {
            AILog.e(TAG, "speak failed due to null busclient");
        }
    }

    @Deprecated
    public void shutup(String feedId) throws DDSNotInitCompleteException {
        ensureInitComplete();
        if (bc != null) {
            // Appending "" turns a null feedId into the text "null" on the bus.
            bc.publish("shutup", feedId + "");
        } else {
            AILog.e(TAG, "shutup failed due to null busclient");
        }
    }

    /**
     * The two TTS modes are applied in-process through LocalPlayerNode. The two pickup modes are
     * published as a non-sticky "agent.settings" message whose config is "near" for PICKUP_NEAR
     * and "" for PICKUP_FAR. Any other value is only logged.
     */
    public void setDDSMode(int mode) throws DDSNotInitCompleteException {
        ensureInitComplete();
        switch (mode) {
            case DDSMode.TTS_SILENCE:
            case DDSMode.TTS_NORMAL:
                LocalPlayerNode.setMode(mode);
                break;
            case DDSMode.PICKUP_NEAR:
            case DDSMode.PICKUP_FAR:
                if (bc != null) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("module", "pickup");
                        data.put("config", mode == DDSMode.PICKUP_NEAR ? "near" : "");
                        bc.publish("agent.settings", data.toString());
                    } catch (JSONException e) {
                        AILog.e(TAG, "setDDSMode failed due to JSONException");
                        e.printStackTrace();
                    }
                } else {
                    AILog.e(TAG, "setDDSMode failed due to null busclient");
                }
                break;
            default:
                AILog.e(TAG, "setDDSMode: not support.");
                break;
        }
    }

    /**
     * Passes caller-supplied PCM straight to RecorderExNode without an init check.
     */
    public void feedPcm(byte[] pcm) {
        RecorderExNode.feedPcm(pcm);
    }

    public void setTTSRequestListener(TTSRequestListener listener) throws DDSNotInitCompleteException {
        ensureInitComplete();
        LocalTtsNode.registerListener(listener);
    }

    /**
     * Delegates to LocalTtsNode.waitIfBusy without an init check.
     */
    public void notifyTTSEnd() {
        LocalTtsNode.waitIfBusy();
    }

    /**
     * 此函数用于更新用户自定义词汇资源。
     *
     * @param vocabName 资源名称
     * @param vocabs    资源词汇数组
     * @param post      该参数的值说明资源更新方法，如果值为true，则说明是增加资源；<br>
     *                  如果值为false，则说明删除资源
     * @return reqId:更新资源的请求ID
     * @throws DDSNotInitCompleteException DDS 未初始化完成时抛出
     */
    public String updateVocab(String vocabName, String[] vocabs, boolean post)
            throws DDSNotInitCompleteException {
        ensureInitComplete();

        // The request id is created before the bus check and is returned even when nothing is
        // published, so callers cannot use it to tell whether the update was sent.
        String reqId = UUID.randomUUID().toString();
        if (bc != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("reqId", reqId);
                json.put("type", "vocab");
                json.put("vocabName", vocabName);
                // A null vocab array leaves out the "vocabs" key. post=true gives method "POST"
                // and false gives "DELETE", for example
                // {"reqId":…,"type":"vocab","vocabName":"contacts","vocabs":["a"],"method":"POST"}.
                if (vocabs != null) {
                    JSONArray jsonVocabs = new JSONArray();
                    for (String vocab : vocabs) {
                        jsonVocabs.put(vocab);
                    }
                    json.put("vocabs", jsonVocabs);
                }
                json.put("method", post ? "POST" : "DELETE");
            } catch (JSONException e) {
                AILog.e(TAG, "updateVocab failed due to JSONException");
                e.printStackTrace();
            }
            bc.publish("upload.vocab", json.toString());
        } else {
            AILog.e(TAG, "updateVocab failed due to null busclient");
        }

        return reqId;
    }

    /**
     * Uploads the biz device info.
     *
     * @param deviceInfo biz device info in JSON format.
     * @return the request id of this upload.
     * @throws DDSNotInitCompleteException if DDS init is not complete
     */
    public String updateDeviceInfo(String deviceInfo)
            throws DDSNotInitCompleteException {
        ensureInitComplete();
        // The caller's JSON is sent unchanged, followed by a fresh request id as the second
        // argument. That id is returned whether or not a bus client existed.
        String reqId = UUID.randomUUID().toString();
        if (bc != null) {
            bc.publish("upload.device", deviceInfo, reqId);
        } else {
            AILog.e(TAG, "updateDeviceInfo failed due to null busclient");
        }
        return reqId;
    }

    /**
     * clear device info uploaded.
     *
     * @param params device info parameters in JSON format.
     * @return the request id of this request.
     * @throws DDSNotInitCompleteException if DDS init is not complete
     */
    public String clearDeviceInfo(String params) throws DDSNotInitCompleteException {
        ensureInitComplete();
        // Publishes on "upload.device" with the same argument shape as updateDeviceInfo: params
        // first, then a fresh request id, which is returned.
        String reqId = UUID.randomUUID().toString();
        if (bc != null) {
            bc.publish("upload.device", params, reqId);
        } else {
            AILog.e(TAG, "clearDeviceInfo failed due to null busclient");
        }
        return reqId;
    }

    /**
     * @return current bizDeviceInfo in json string.
     * @throws DDSNotInitCompleteException if DDS init is not complete
     */
    public String getDeviceInfo() throws DDSNotInitCompleteException {
        ensureInitComplete();
        String result = null;
        // Unlike the other readers, this dereferences `bc` without a null check, so it needs a
        // live bus client. A reply with no value is logged and returned as null.
        BusClient.RPCResult rpcResult = bc.call("/local_keys/device_info", "get");
        if (rpcResult != null && rpcResult.retval != null) {
            result = new String(rpcResult.retval);
        } else {
            AILog.e(TAG, "getDeviceInfo rpc result is null");
        }

        return result;
    }

    @Deprecated
    public void updateMinorWakeupWord(String name, String pinyin, String threshold,
                                      String[] greeting) throws DDSNotInitCompleteException {
        ensureInitComplete();
        if (bc != null) {

            JSONObject json = new JSONObject();
            try {
                if (name != null) {
                    json.put("name", name);
                }
                if (pinyin != null) {
                    json.put("pinyin", pinyin);
                }
                if (threshold != null) {
                    json.put("threshold", threshold);
                }
                if (greeting != null) {
                    JSONArray jsonGreetings = new JSONArray();
                    for (String aGreeting : greeting) {
                        jsonGreetings.put(aGreeting);
                    }
                    json.put("greeting", jsonGreetings);
                }
            } catch (JSONException e) {
                AILog.e(TAG, "updateMinorWakeupWord failed due to JSONException");
                e.printStackTrace();
            }
            bc.publishSticky("command://sys.action.rename", json.toString());
        } else {
            AILog.e(TAG, "updateMinorWakeupWord failed due to null busclient");
        }

    }

    /**
     * Each getter returns the engine's getInstance() result, while onDestroy releases only what
     * getInstanceSnapshot() returns.
     */
    public ASREngine getASREngine() {
        return ASREngine.getInstance();
    }

    public TTSEngine getTTSEngine() {
        return TTSEngine.getInstance();
    }

    public WakeupEngine getWakeupEngine() {
        return WakeupEngine.getInstance();
    }


    /**
     * 更新命令唤醒词<br>
     * 发布到 sys.action.update_cmdword 这个路由<br>
     *
     * @param actions           相应的动作
     * @param words             相应的唤醒词
     * @param pinyins           相应的拼音
     * @param thresholds        相应的门限
     * @param greetingsList     相应的 greeting 集合
     * @throws DDSNotInitCompleteException DDS 未初始化完成时抛出
     */
    @SuppressWarnings("unused")
    @Deprecated
    public void updateCommandWakeupWord(String[] actions,
                                        String[] words, String[] pinyins, String[] thresholds,
                                        String[][] greetingsList) throws DDSNotInitCompleteException {
        ensureInitComplete();
        if (actions == null) {
            throw new IllegalArgumentException("updateCommandWakeupWord actions is null");
        }

        if (words == null) {
            throw new IllegalArgumentException("updateCommandWakeupWord words is null");
        }

        if (pinyins == null) {
            throw new IllegalArgumentException("updateCommandWakeupWord pinyin is null");
        }

        if (thresholds == null) {
            throw new IllegalArgumentException("updateCommandWakeupWord threshold is null");
        }

        if (greetingsList == null) {
            throw new IllegalArgumentException("updateCommandWakeupWord greetings is null");
        }

        int len = actions.length;
        // All five arrays must be non-null and equally long. Entries are matched by index, so
        // words[i], actions[i], pinyins[i], thresholds[i] and greetingsList[i] describe one
        // command word.
        if (words.length != len || pinyins.length != len || thresholds.length != len || greetingsList.length != len) {
            throw new IllegalArgumentException("updateCommandWakeupWord array length  not the same");
        }

        if (bc != null) {


            try {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < words.length; i++) {
                    JSONObject json = new JSONObject();
                    json.put("name", words[i]);
                    json.put("action", actions[i]);
                    json.put("pinyin", pinyins[i]);
                    json.put("threshold", thresholds[i]);
                    JSONArray jsonGreetings = new JSONArray();
                    //noinspection ForLoopReplaceableByForEach
                    for (int j = 0; j < greetingsList[i].length; j++) {
                        jsonGreetings.put(greetingsList[i][j]);
                    }
                    json.put("greeting", jsonGreetings);
                    jsonArray.put(json);
                }
                AILog.d(TAG, "updateCommandWakeupWord : " + jsonArray);
                // The array of word objects is published sticky with the extra argument "update".
                // For example, one action "open" with word "w", pinyin "p", threshold "0.5" and
                // greetings {"ok"} becomes
                // [{"name":"w","action":"open","pinyin":"p","threshold":"0.5","greeting":["ok"]}].
                bc.publishSticky("command://sys.action.update_cmdword", jsonArray.toString(), "update");
            } catch (JSONException e) {
                AILog.e(TAG, "updateCommandWakeupWord failed due to JSONException");
                e.printStackTrace();
            }
        } else {
            AILog.e(TAG, "updateCommandWakeupWord failed due to null busclient");
        }

    }


    @SuppressWarnings("unused")
    @Deprecated
    public void clearCommandWakeupWord() throws DDSNotInitCompleteException {
        // Publishes an empty sticky payload on the same path as updateCommandWakeupWord, without
        // the "update" argument.
        ensureInitComplete();
        if (bc != null) {
            bc.publishSticky("command://sys.action.update_cmdword", "");
        } else {
            AILog.e(TAG, "clearCommandWakeupWord failed due to null busclient");
        }
    }

    @SuppressWarnings("unused")
    @Deprecated
    public void clearShortCutWakeupWord() throws DDSNotInitCompleteException {
        // Publishes an empty sticky payload on the fixed-word path that updateShortcutWakeupWord
        // writes to.
        ensureInitComplete();
        if (bc != null) {
            bc.publishSticky("command://sys.action.update_fixword", "");
        } else {
            AILog.e(TAG, "clearShortCutWakeupWord failed due to null busclient");
        }
    }


    /**
     * 更新快捷唤醒词<br>
     * 发布到 sys.action.update_fixword 这个路由<br>
     *
     * @param names      快捷唤醒词的名称
     * @param pinyins    快捷唤醒词的拼音
     * @param thresholds 快捷唤醒词的门限
     * @throws DDSNotInitCompleteException DDS 未初始化完成时抛出
     */
    @SuppressWarnings("unused")
    @Deprecated
    public void updateShortcutWakeupWord(String[] names,
                                         String[] pinyins,
                                         String[] thresholds) throws DDSNotInitCompleteException {
        ensureInitComplete();
        if (names == null) {
            throw new IllegalArgumentException("updateShortcutWakeupWord words is null");
        }

        if (pinyins == null) {
            throw new IllegalArgumentException("updateShortcutWakeupWord pinyin is null");
        }

        if (thresholds == null) {
            throw new IllegalArgumentException("updateShortcutWakeupWord threshold is null");
        }

        // Names, pinyins and thresholds must be equally long and are paired by index into one
        // {"name","pinyin","threshold"} object each. No greeting field is sent for shortcut words.
        int len = names.length;
        if (pinyins.length != len || thresholds.length != len) {
            throw new IllegalArgumentException("updateShortcutWakeupWord array length  not the same");
        }

        if (bc != null) {

            try {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < names.length; i++) {
                    JSONObject json = new JSONObject();
                    json.put("name", names[i]);
                    json.put("pinyin", pinyins[i]);
                    json.put("threshold", thresholds[i]);
                    jsonArray.put(json);
                }
                AILog.d(TAG, "updateShortcutWakeupWord : " + jsonArray);
                bc.publishSticky("command://sys.action.update_fixword", jsonArray.toString(), "update");
            } catch (JSONException e) {
                AILog.e(TAG, "updateShortcutWakeupWord failed due to JSONException");
                e.printStackTrace();
            }
        } else {
            AILog.e(TAG, "updateShortcutWakeupWord failed due to null busclient");
        }
    }

    /**
     * Returns true only when `bc` exists and the RPC reply carries no error; the pause time is
     * sent as its decimal string.
     */
    @Deprecated
    public boolean setVadPauseTime(long pauseTime) throws DDSNotInitCompleteException {
        ensureInitComplete();
        boolean result = true;
        if (bc != null) {
            BusClient.RPCResult rpcResult = bc.call("/local_vad/setpausetime", String.valueOf(pauseTime));
            if (rpcResult.error != null) {
                result = false;
            }
        } else {
            result = false;
            AILog.e(TAG, "setVadPauseTime failed due to null busclient");
        }
        return result;
    }

    @Deprecated
    public long getVadPauseTime() throws DDSNotInitCompleteException {
        // 500 is returned when `bc` is null or the reply has no value. Long.valueOf throws
        // NumberFormatException if the reply is not a decimal number.
        long result = 500;
        ensureInitComplete();
        if (bc != null) {
            BusClient.RPCResult rpcResult = bc.call("/local_vad/getpausetime");
            if (rpcResult.retval != null) {
                result = Long.valueOf(new String(rpcResult.retval));
            }
        } else {
            AILog.e(TAG, "getVadPauseTime failed due to null busclient");
        }
        return result;
    }

    /**
     * Publishes the text as user input on "input.text"; without a bus client the failure is only
     * logged.
     */
    public void sendText(@NonNull String text) throws DDSNotInitCompleteException {
        ensureInitComplete();
        if (bc != null) {
            bc.publish("input.text", text);
        } else {
            AILog.e(TAG, "feedText failed due to null busclient");
        }
    }

    /**
     * Registry callback that removes the path from the replay set and, if the bus is up,
     * unsubscribes it. The set is shared by all three registries, so any registry reporting this
     * path removes it.
     */
    @Override
    public void onNoObserverAttached(String path) {
        AILog.d(TAG, "onNoObserverAttached: " + path);
        synchronized (topicLock) {
            subscribedTopics.remove(path);
        }
        if (bc != null) {
            bc.unsubscribe(path);
        }
    }

    /**
     * Registry callback that records the path for replay in onJoin and subscribes at once if `bc`
     * exists. Adding a path already in the set leaves it unchanged.
     */
    @Override
    public void onFirstObserverAttached(String path) {
        AILog.d(TAG, "onFirstObserverAttached: " + path);
        synchronized (topicLock) {
            subscribedTopics.add(path);
        }
        if (bc != null) {
            bc.subscribe(path);
        }
    }

    /**
     * Runs on connectivity broadcasts and publishes {"type":…} on "sys.network.type". Nothing is
     * sent while `bc` is null; onJoin republishes the current type sticky to cover that gap.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                JSONObject data = new JSONObject();
                if (activeNetInfo != null) {
                    // For mobile networks, the subtype name from getNetworkSubtypeName is compared
                    // against generation names to choose the published type. Wi-Fi sends "WIFI",
                    // and any other connection type publishes nothing.
                    switch (activeNetInfo.getType()) {
                        case ConnectivityManager.TYPE_MOBILE:
                            String type = "";
                            String net_type = getNetworkSubtypeName(activeNetInfo.getSubtype());
                            if (net_type.equals("") || net_type.equals("EDGE") || net_type.equals("")) {
                                type = "";
                            } else if (net_type.equals("UMTS") || net_type.equals("") ||
                                    net_type.equals("TD_SCDMA") || net_type.contains("") || net_type.contains("")) {
                                type = "";
                            } else if (net_type.equals("LTE")) {
                                type = "";
                            }
                            if (bc != null) {
                                try {
                                    data.put("type", type);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                bc.publish("sys.network.type", data.toString());
                            }
                            break;
                        case ConnectivityManager.TYPE_WIFI:
                            if (bc != null) {
                                try {
                                    data.put("type", "WIFI");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                bc.publish("sys.network.type", data.toString());
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // No active network is reported as "none", so listeners can tell a loss of
                    // connection apart from a change of network.
                    if (bc != null) {
                        try {
                            data.put("type", "none");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        bc.publish("sys.network.type", data.toString());
                    }
                }
            }
        }
    }

    /**
     * Called from onJoin so that a newly joined bus gets hardware info and the current network
     * type as sticky values. The network type here comes from NetworkUtils, not from the
     * receiver's mapping.
     */
    private void publishSystemInfo() {
        publishSticky("upload.hardware.info", DeviceUtil.queryHardwareInfo(context));
        try {
            JSONObject networkJson = new JSONObject()
                    .put("type"
                            , NetworkUtils.getCurrentNetType(context));
            publishSticky("sys.network.type", networkJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps each listed TelephonyManager subtype constant to the string in its case; unlisted
     * values take the default branch.
     */
    private String getNetworkSubtypeName(int networkType) {
        String networkTypeName;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkTypeName = "";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkTypeName = "";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkTypeName = "";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkTypeName = "";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkTypeName = "";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networkTypeName = "";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                networkTypeName = "";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkTypeName = "";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkTypeName = "";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkTypeName = "";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkTypeName = "";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkTypeName = "";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkTypeName = "";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkTypeName = "";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkTypeName = "";
                break;
            case TelephonyManager.NETWORK_TYPE_GSM:
                networkTypeName = "";
                break;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                networkTypeName = "";
                break;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                networkTypeName = "";
                break;
            default:
                networkTypeName = "";
        }
        return networkTypeName;
    }

    private void ensureInitComplete() throws DDSNotInitCompleteException {
        // 2: init complete
        if (DDS.getInstance().getInitStatus() != 2) {
            throw new DDSNotInitCompleteException();
        }
    }

    /**
     * Rejects only status 0, so any non-zero status passes even before init completes. It is used
     * only by getLocalValue.
     */
    private void ensureInitStarted() throws DDSNotInitCompleteException {
        if (DDS.getInstance().getInitStatus() == 0) {
            throw new DDSNotInitCompleteException();
        }
    }

    /**
     * Returns the live set itself, not a copy, and reads it without taking topicLock.
     */
    @SuppressWarnings("unused")
    public HashSet<String> getSubscribedTopics() {
        return subscribedTopics;
    }
}

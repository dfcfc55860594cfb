/*
 * Sends wakeup-word configuration to the voice agent over the message bus and reads wakeup
 * settings back, through one lazily created shared instance. Every public method first requires
 * DDS init status 2, then fetches the agent's BusClient. Writers build a JSON payload and publish
 * it as a sticky message on a command or settings topic, while readers make an RPC "get" call on a
 * /local_keys path through readLocalKey. When no BusClient is available a method only logs an
 * error and returns. release stops the bus node and clears the instance so that the next
 * getInstance builds a fresh one.
 */
package com.quavador.dui.dds.agent;

import android.text.TextUtils;

import com.quavador.ailog.AILog;
import com.quavador.dui.BaseNode;
import com.quavador.dui.BusClient;
import com.quavador.dui.dds.DDS;
import com.quavador.dui.dds.exceptions.DDSNotInitCompleteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WakeupEngine {
    private static final String TAG = "WakeupEngine";
    /**
     * Shared engine, created by the first getInstance call and cleared by release.
     */
    private static WakeupEngine instance;
    /**
     * Bus node owned by this engine; started in the constructor and stopped only by release.
     */
    private BaseNode node;

    private WakeupEngine() {
        // The node names itself on the bus, passes joins and messages through to BaseNode, and
        // answers every RPC call with null.
        node = new BaseNode() {
            @Override
            public String getName() {
                return "WakeupEngine";
            }

            @Override
            public void onJoin() {
                super.onJoin();
            }

            @Override
            public void onMessage(String topic, byte[]... data) throws Exception {
                super.onMessage(topic, data);
            }

            @Override
            public BusClient.RPCResult onCall(String topic, byte[]... args) throws Exception {
                return null;
            }
        };
        // Because the node starts here, merely obtaining the instance brings it onto the bus.
        node.start();
    }

    public static WakeupEngine getInstance() {
        // Builds the engine on first use; after release has cleared the field, the next call
        // builds a new engine with a new node.
        if (instance == null) {
            instance = new WakeupEngine();
        }
        return instance;
    }

    /**
     * Returns the current engine without creating one or starting a node, so it yields null before
     * the first getInstance and after release.
     */
    public static WakeupEngine getInstanceSnapshot() {
        return instance;
    }

    /***
     *  更新适应场景的小弟
     */
    public void updateMinorWakeupWord(String name, String pinyin, String threshold, String[] greeting) throws DDSNotInitCompleteException {
        // Like every public method, this throws DDSNotInitCompleteException before touching the
        // bus unless the init status is exactly 2.
        checkInitComplete();
        BusClient busClient = DDS.getInstance().getAgent().getBusClient();
        if (busClient != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                // Null arguments are left out of the payload instead of being sent as JSON null:
                // name "abc", a null pinyin, threshold "0.5" and greeting {"hi"} give
                // {"name":"abc","threshold":"0.5","greeting":["hi"]}.
                if (name != null) {
                    jsonObject.put("name", name);
                }
                if (pinyin != null) {
                    jsonObject.put("pinyin", pinyin);
                }
                if (threshold != null) {
                    jsonObject.put("threshold", threshold);
                }
                if (greeting != null) {
                    JSONArray jsonArray = new JSONArray();
                    for (String aGreeting : greeting) {
                        jsonArray.put(aGreeting);
                    }
                    jsonObject.put("greeting", jsonArray);
                }
            } catch (JSONException e) {
                AILog.e(TAG, "updateMinorWakeupWord failed due to JSONException");
                e.printStackTrace();
            }
            // The publish sits outside the try, so whatever fields were added before a
            // JSONException are still sent.
            busClient.publishSticky("command://sys.action.rename", jsonObject.toString());
        } else {
            AILog.e(TAG, "updateMinorWakeupWord failed due to null busclient");
        }
    }


    public String getMinorWakeupWord() throws DDSNotInitCompleteException {
        checkInitComplete();
        String minorWord = null;
        String name = null;
        // Yields the "name" field of the stored JSON. An empty or absent key, unparsable JSON, or
        // a missing or empty name all give null, since optString returns "" for a missing field
        // and the check below turns "" into null.
        String minorWordJson = readLocalKey("/local_keys/wakeup_minorword");
        if (!TextUtils.isEmpty(minorWordJson)) {
            try {
                JSONObject jsonObject = new JSONObject(minorWordJson);
                name = jsonObject.optString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(name)) {
            minorWord = name;
        }
        return minorWord;
    }


    /***
     *  更新命令词接口
     */
    public void updateCommandWakeupWord(String[] command, String[] words,
                                        String[] pinyins, String[] threshold,
                                        String[][] commandresponse) throws DDSNotInitCompleteException {
        checkInitComplete();
        // The five arrays are parallel, with entry i of each describing one command word. All must
        // be non-null and of equal length, otherwise IllegalArgumentException is thrown before
        // anything is published.
        if (command == null) {
            throw new IllegalArgumentException("updateCommandWakeupWord actions is null");
        }
        if (words == null) {
            throw new IllegalArgumentException("updateCommandWakeupWord words is null");
        }
        if (pinyins == null) {
            throw new IllegalArgumentException("updateCommandWakeupWord pinyin is null");
        }
        if (threshold == null) {
            throw new IllegalArgumentException("updateCommandWakeupWord threshold is null");
        }
        if (commandresponse == null) {
            throw new IllegalArgumentException("updateCommandWakeupWord greetings is null");
        }

        if (words.length != command.length ||
                pinyins.length != command.length ||
                threshold.length != command.length ||
                commandresponse.length != command.length) {
            throw new IllegalArgumentException("updateCommandWakeupWord array length  not the same");
        }
        BusClient busClient = DDS.getInstance().getAgent().getBusClient();
        if (busClient != null) {
            try {
                // Builds one object per index: command {"a.b"}, words {"x"}, pinyins {"x"},
                // threshold {"0.2"} and commandresponse {{"ok"}} give
                // [{"name":"x","action":"a.b","pinyin":"x","threshold":"0.2","greeting":["ok"]}].
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < words.length; i++) {
                    JSONObject wordElement = new JSONObject();
                    wordElement.put("name", words[i]);
                    wordElement.put("action", command[i]);
                    wordElement.put("pinyin", pinyins[i]);
                    wordElement.put("threshold", threshold[i]);
                    JSONArray jsonArrayElement = new JSONArray();
                    // Each commandresponse[i] must itself be non-null; a null row throws
                    // NullPointerException here, which the JSONException handler does not catch.
                    // An empty row gives "greeting":[].
                    for (int j = 0; j < commandresponse[i].length; j++) {
                        jsonArrayElement.put(commandresponse[i][j]);
                    }
                    wordElement.put("greeting", jsonArrayElement);
                    jsonArray.put(wordElement);
                }

                AILog.d(TAG, "updateCommandWakeupWord : " + jsonArray.toString());

                // Only the third argument, "update", sets this call apart from
                // addCommandWakeupWord ("add") and removeCommandWakeupWord ("remove"), which
                // publish to the same topic.
                busClient.publishSticky("command://sys.action.update_cmdword", jsonArray.toString(), "update");
            } catch (JSONException e) {
                AILog.e(TAG, "updateCommandWakeupWord failed due to JSONException");
                e.printStackTrace();
            }
        } else {
            AILog.e(TAG, "updateCommandWakeupWord failed due to null busclient");
        }
    }

    /****
     * 添加命令词
     */
    public void addCommandWakeupWord(String[] command, String[] words,
                                     String[] pinyins, String[] threshold,
                                     String[][] commandresponse) throws DDSNotInitCompleteException {
        // Same validation and payload shape as updateCommandWakeupWord; only the "add" argument on
        // publish differs.
        checkInitComplete();
        if (command == null) {
            throw new IllegalArgumentException("addCommandWakeupWord actions is null");
        }
        if (words == null) {
            throw new IllegalArgumentException("addCommandWakeupWord words is null");
        }
        if (pinyins == null) {
            throw new IllegalArgumentException("addCommandWakeupWord pinyin is null");
        }
        if (threshold == null) {
            throw new IllegalArgumentException("addCommandWakeupWord threshold is null");
        }
        if (commandresponse == null) {
            throw new IllegalArgumentException("addCommandWakeupWord greetings is null");
        }

        if (words.length != command.length ||
                pinyins.length != command.length ||
                threshold.length != command.length ||
                commandresponse.length != command.length) {
            throw new IllegalArgumentException("addCommandWakeupWord array length  not the same");
        }
        BusClient busClient = DDS.getInstance().getAgent().getBusClient();
        if (busClient != null) {
            try {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < words.length; i++) {
                    JSONObject wordElement = new JSONObject();
                    wordElement.put("name", words[i]);
                    wordElement.put("action", command[i]);
                    wordElement.put("pinyin", pinyins[i]);
                    wordElement.put("threshold", threshold[i]);
                    JSONArray jsonArrayElement = new JSONArray();
                    for (int j = 0; j < commandresponse[i].length; j++) {
                        jsonArrayElement.put(commandresponse[i][j]);
                    }
                    wordElement.put("greeting", jsonArrayElement);
                    jsonArray.put(wordElement);
                }
                AILog.d(TAG, "addCommandWakeupWord : " + jsonArray.toString());
                // "add" here versus "update" in updateCommandWakeupWord is the only difference in
                // what reaches the bus.
                busClient.publishSticky("command://sys.action.update_cmdword", jsonArray.toString(), "add");
            } catch (JSONException e) {
                AILog.e(TAG, "addCommandWakeupWord failed due to JSONException");
                e.printStackTrace();
            }
        } else {
            AILog.e(TAG, "addCommandWakeupWord failed due to null busclient");
        }
    }

    public void removeCommandWakeupWord(String[] words) throws DDSNotInitCompleteException {
        checkInitComplete();
        // Only names are sent, without pinyin, threshold or action; an empty array still publishes
        // "[]" with "remove".
        if (words == null) {
            throw new IllegalArgumentException("removeCommandWakeupWord words is null");
        }
        BusClient busClient = DDS.getInstance().getAgent().getBusClient();
        if (busClient != null) {
            try {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < words.length; i++) {
                    JSONObject wordElement = new JSONObject();
                    wordElement.put("name", words[i]);
                    jsonArray.put(wordElement);
                }
                AILog.d(TAG, "removeCommandWakeupWord : " + jsonArray.toString());
                busClient.publishSticky("command://sys.action.update_cmdword", jsonArray.toString(), "remove");
            } catch (JSONException e) {
                AILog.e(TAG, "removeCommandWakeupWord failed due to JSONException");
                e.printStackTrace();
            }
        } else {
            AILog.e(TAG, "removeCommandWakeupWord failed due to null busclient");
        }
    }


    public void clearCommandWakeupWord() throws DDSNotInitCompleteException {
        checkInitComplete();
        BusClient busClient = DDS.getInstance().getAgent().getBusClient();
        if (busClient != null) {
            // Uses the two-argument publishSticky with an empty payload and no action argument,
            // unlike the update, add and remove calls on this topic.
            busClient.publishSticky("command://sys.action.update_cmdword","");
        } else {
            AILog.e(TAG, "clearCommandWakeupWord failed due to null busclient");
        }
    }


    /***
     *  清空快捷命令
     */
    public void clearShortCutWakeupWord() throws DDSNotInitCompleteException {
        checkInitComplete();
        BusClient busClient = DDS.getInstance().getAgent().getBusClient();
        if (busClient != null) {

            // Shortcut counterpart of clearCommandWakeupWord: an empty payload on the fixword
            // topic with no action argument.
            busClient.publishSticky("command://sys.action.update_fixword","");
        } else {
            AILog.e(TAG, "clearShortCutWakeupWord failed due to null busclient");
        }
    }

    /***
     * 更新快捷命令
     */
    public void updateShortcutWakeupWord(String[] words, String[] pinyins, String[] threshold) throws DDSNotInitCompleteException {
        checkInitComplete();
        // Shortcut words carry no action or greeting, so only three parallel arrays are checked;
        // all must be non-null and equal in length.
        if (words == null) {
            throw new IllegalArgumentException("updateShortcutWakeupWord words is null");
        }
        if (pinyins == null) {
            throw new IllegalArgumentException("updateShortcutWakeupWord pinyin is null");
        }
        if (threshold == null) {
            throw new IllegalArgumentException("updateShortcutWakeupWord threshold is null");
        }
        if (words.length != pinyins.length ||
                words.length != threshold.length) {
            throw new IllegalArgumentException("updateShortcutWakeupWord array length  not the same");
        }
        BusClient busClient = DDS.getInstance().getAgent().getBusClient();
        if (busClient != null) {
            try {
                JSONArray jsonArray = new JSONArray();
                // words {"x"}, pinyins {"x"} and threshold {"0.3"} give
                // [{"name":"x","pinyin":"x","threshold":"0.3"}].
                for (int i = 0; i < words.length; i++) {
                    JSONObject wordElement = new JSONObject();
                    wordElement.put("name", words[i]);
                    wordElement.put("pinyin", pinyins[i]);
                    wordElement.put("threshold", threshold[i]);
                    jsonArray.put(wordElement);
                }

                AILog.d(TAG, "updateShortcutWakeupWord : " + jsonArray.toString());
                // Shortcut words go to the fixword topic, whereas command words go to cmdword;
                // "update" marks this call apart from the add and remove variants.
                busClient.publishSticky("command://sys.action.update_fixword", jsonArray.toString(), "update");
            } catch (JSONException e) {
                AILog.e(TAG, "updateShortcutWakeupWord failed due to JSONException");
                e.printStackTrace();
            }
        } else {
            AILog.e(TAG, "updateShortcutWakeupWord failed due to null busclient");
        }
    }


    /***
     *  添加快捷命令
     */
    public void addShortcutWakeupWord(String[] words, String[] pinyins, String[] threshold) throws DDSNotInitCompleteException {
        // Identical to updateShortcutWakeupWord except for the "add" argument on publish.
        checkInitComplete();
        if (words == null) {
            throw new IllegalArgumentException("addShortcutWakeupWord words is null");
        }
        if (pinyins == null) {
            throw new IllegalArgumentException("addShortcutWakeupWord pinyin is null");
        }
        if (threshold == null) {
            throw new IllegalArgumentException("addShortcutWakeupWord threshold is null");
        }
        if (words.length != pinyins.length ||
                words.length != threshold.length) {
            throw new IllegalArgumentException("addShortcutWakeupWord array length  not the same");
        }
        BusClient busClient = DDS.getInstance().getAgent().getBusClient();
        if (busClient != null) {
            try {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < words.length; i++) {
                    JSONObject wordElement = new JSONObject();
                    wordElement.put("name", words[i]);
                    wordElement.put("pinyin", pinyins[i]);
                    wordElement.put("threshold", threshold[i]);
                    jsonArray.put(wordElement);
                }

                AILog.d(TAG, "addShortcutWakeupWord : " + jsonArray.toString());
                busClient.publishSticky("command://sys.action.update_fixword", jsonArray.toString(), "add");
            } catch (JSONException e) {
                AILog.e(TAG, "addShortcutWakeupWord failed due to JSONException");
                e.printStackTrace();
            }
        } else {
            AILog.e(TAG, "addShortcutWakeupWord failed due to null busclient");
        }
    }


    /***
     *  移除快捷命令
     */
    public void removeShortcutWakeupWord(String[] words) throws DDSNotInitCompleteException {
        checkInitComplete();
        // As with removeCommandWakeupWord, each entry carries only the name, and an empty array
        // publishes "[]".
        if (words == null) {
            throw new IllegalArgumentException("removeShortcutWakeupWord words is null");
        }
        BusClient busClient = DDS.getInstance().getAgent().getBusClient();
        if (busClient != null) {
            try {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < words.length; i++) {
                    JSONObject wordElement = new JSONObject();
                    wordElement.put("name", words[i]);
                    jsonArray.put(wordElement);
                }
                AILog.d(TAG, "removeShortcutWakeupWord : " + jsonArray);
                busClient.publishSticky("command://sys.action.update_fixword", jsonArray.toString(), "remove");
            } catch (JSONException e) {
                AILog.e(TAG, "removeShortcutWakeupWord failed due to JSONException");
                e.printStackTrace();
            }
        } else {
            AILog.e(TAG, "removeShortcutWakeupWord failed due to null busclient");
        }
    }

    public void enableWakeup() throws DDSNotInitCompleteException {
        checkInitComplete();
        BusClient busClient = DDS.getInstance().getAgent().getBusClient();
        if (busClient != null) {
            // enableWakeup and disableWakeup publish the same object on agent.settings and differ
            // only in the boolean, here {"module":"wakeup","enable":true}.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("module", "wakeup");
                jsonObject.put("enable", true);
                busClient.publishSticky("agent.settings", jsonObject.toString());
            } catch (JSONException e) {
                AILog.e(TAG, "enableWakeup failed due to JSONException");
                e.printStackTrace();
            }
        } else {
            AILog.e(TAG, "enableWakeup failed due to null busclient");
        }
    }

    public void disableWakeup() throws DDSNotInitCompleteException {
        checkInitComplete();
        BusClient busClient = DDS.getInstance().getAgent().getBusClient();
        if (busClient != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("module", "wakeup");
                // Same message as enableWakeup with "enable" set to false.
                jsonObject.put("enable", false);
                busClient.publishSticky("agent.settings", jsonObject.toString());
            } catch (JSONException e) {
                AILog.e(TAG, "disableWakeup failed due to JSONException");
                e.printStackTrace();
            }
        } else {
            AILog.e(TAG, "disableWakeup failed due to null busclient");
        }
    }

    public String[] getWakeupWords() throws DDSNotInitCompleteException {
        checkInitComplete();
        String words = readLocalKey("/local_keys/wakeup_word");
        if (!TextUtils.isEmpty(words)) {
            // The stored value is "|"-separated: "abc|def" gives {"abc","def"} and "abc" gives
            // {"abc"}. String.split drops trailing empty strings, so "abc|" gives {"abc"} and a
            // lone "|" gives an empty array, while nothing stored gives null.
            return words.contains("|") ? words.split("\\|") : new String[]{words};
        } else {
            return null;
        }
    }

    /**
     * Reads one value by RPC: calls the key path with "get" and turns the returned bytes into a
     * String with the platform default charset. Null comes back when there is no BusClient or no
     * return value.
     */
    private String readLocalKey(String key) throws DDSNotInitCompleteException {
        // Requires only a nonzero init status; both public callers have already demanded status 2
        // through checkInitComplete.
        checkDdsAvailable();
        BusClient busClient = DDS.getInstance().getAgent().getBusClient();
        if (busClient != null) {
            BusClient.RPCResult result = busClient.call(key, "get");
            if (result.retval != null) {
                return new String(result.retval);
            }
        }
        return null;
    }

    private void checkInitComplete() throws DDSNotInitCompleteException {
        // Gate for the public API: any status other than exactly 2 throws.
        if (DDS.getInstance().getInitStatus() != 2)
            throw new DDSNotInitCompleteException();
    }

    private void checkDdsAvailable() throws DDSNotInitCompleteException {
        // Weaker check used by readLocalKey: only status 0 is rejected.
        if (DDS.getInstance().getInitStatus() == 0)
            throw new DDSNotInitCompleteException();
    }

    /**
     * Acts on the static instance, not on this, so calling it on any reference stops the shared
     * node and clears the singleton; a second call does nothing.
     */
    protected void release() {
        if (instance != null) {
            if (instance.node != null)
                instance.node.stop();
            instance = null;
        }
    }

}

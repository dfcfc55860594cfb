package com.quavador.dui.busclient;

import android.support.annotation.NonNull;
import android.util.Log;

import com.quavador.dui.dsk.duiwidget.CommandObserver;
import com.quavador.dui.dsk.duiwidget.DuiWidget;
import com.quavador.dui.dsk.duiwidget.NativeApiObserver;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AIObject {

    /**
     * Names registered with setNativeApiObserver, or null while no observer is set; the caller's
     * list object itself is kept.
     */
    private ArrayList<String> nativeApis = null;
    private NativeApiObserver nativeApiObserver;
    private ArrayList<String> commands = null;
    private CommandObserver commandObserver;
    /**
     * onDestroy replaces this with a new node, so every method reads the field at call time
     * instead of holding on to a node.
     */
    private ObjectNode node;
    /**
     * Read by the node thread in onJoin and onDestroy; once true, no replacement node is started.
     */
    private boolean destroyed = false;

    /**
     * Bus node named from the given prefix that works directly on the outer object's lists and
     * observers.
     */
    private class ObjectNode extends BaseNode2 {

        private String prefix;

        public ObjectNode(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public String generateName() {
            // A new random UUID is appended on every call, so with prefix "Foo" each call returns
            // a different "Foo<uuid>".
            return this.prefix + UUID.randomUUID().toString();
        }

        @Override
        public void onJoin() {
            super.onJoin();
            // destroy() that came before this join had no client to close; close this one
            if (destroyed) {
                busClient.close();
                return;
            }
            if (nativeApis != null) {
                for (String api : nativeApis) {
                    busClient.subscribe(new String[]{"native://" + api});
                }
            }
            if (commands != null) {
                for (String command : commands) {
                    busClient.subscribe(new String[]{"command://" + command});
                }
            }
        }

        @Override
        public void onDestroy() {
            // Runs after the base run loop has ended; starting a new node keeps the object on the
            // bus until destroy is called.
            if(!destroyed){
                node = new ObjectNode(prefix);
                node.start();
            }
        }

        @Override
        public BusClient2.Response request(String topic, byte[]... bytes) throws Exception {
            return null;
        }

        @Override
        public void publish(String topic, byte[]... bytes) throws Exception {
            Log.v("OemNode", topic);
            if (commands != null && commandObserver != null && topic.startsWith("command://")) {
                Log.i("OemNode", commands.toString());
                String command = topic.replace("command://", "");
                String data = bytes.length > 0 ? new String(bytes[0]) : null;
                commandObserver.onCall(command, data);
            } else if (nativeApis != null && nativeApiObserver != null && topic.startsWith("native://")) {
                Log.i("OemNode", nativeApis.toString());
                String api = topic.replace("native://", "");
                String data = bytes.length > 0 ? new String(bytes[0]) : null;
                nativeApiObserver.onQuery(api, data);
            }
        }
    }

    public AIObject(String className) {
        // The node thread starts at once, so when the setters below run the client may or may not
        // exist yet.
        this.node = new ObjectNode(className);
        this.node.start();
    }

    public AIObject() {
        // An empty prefix makes the node name a bare UUID.
        this("");
    }

    public void setCommandObserver(@NonNull ArrayList<String> commands, @NonNull CommandObserver observer) {
        // With a live client the old subscriptions are dropped before the new names are
        // subscribed, so a name in both lists is unsubscribed and then subscribed again.
        BusClient2 client = this.node.getBusClient();
        if (client != null) {
            if (commandObserver != null && this.commands != null) {
                for (String command : this.commands) {
                    client.unsubscribe(new String[]{"command://" + command});
                }
            }
            for (String command : commands) {
                client.subscribe(new String[]{"command://" + command});
            }
        } else {
            Log.i("AIObject", "will auto subscribe commands at onJoin.");
        }
        // Stored even when no client exists, so that onJoin picks the list up.
        this.commands = commands;
        this.commandObserver = observer;
    }

    public void clearCommandObserver() {
        BusClient2 client = this.node.getBusClient();
        // Without a client only the fields are cleared; the next join then subscribes no command
        // topics.
        if (commands != null && client != null) {
            for (String command : commands) {
                client.unsubscribe(new String[]{"command://" + command});
            }
        }
        commands = null;
        commandObserver = null;
    }

    public void setNativeApiObserver(@NonNull ArrayList<String> nativeApis, @NonNull NativeApiObserver observer) {
        BusClient2 client = this.node.getBusClient();
        if (client != null) {
            if (nativeApiObserver != null && this.nativeApis != null) {
                for (String api : this.nativeApis) {
                    client.unsubscribe(new String[]{"native://" + api});
                }
            }
            for (String api : nativeApis) {
                client.subscribe(new String[]{"native://" + api});
            }
        } else {
            Log.i("AIObject", "will auto subscribe nativeApis at onJoin.");
        }
        this.nativeApis = nativeApis;
        nativeApiObserver = observer;
    }

    public void feedNativeApiResult(@NonNull String api, String result) {
        // Sent through post, so while the node is not connected the reply is queued and sent after
        // the next join.
        this.node.post("input.dm.data", new String[]{"native://" + api, result});
    }

    public void feedNativeApiResult(@NonNull String api, DuiWidget widget) {
        // A null widget is reported on "input.dm.error" as a JSON object with a fixed errId and
        // errMsg instead of data.
        if (widget == null){
            try {
                JSONObject error = new JSONObject().put("errId", "080012").put("errMsg", "查询异常，暂时不能为你提供服务");
                this.node.post("input.dm.error", new String[]{"native://" + api, error.toString()});
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else{
            this.node.post("input.dm.data", new String[]{"native://" + api, widget.toString()});
        }
    }

    public String updateVocab(String vocabName, String[] vocabs, boolean post) {
        // The UUID goes out as the second payload part and is returned even when nothing is
        // published.
        String uuid = UUID.randomUUID().toString();
        BusClient2 client = this.node.getBusClient();
        if (client != null) {
            // For ("names", {"a","b"}, true) the payload holds type "vocab", vocabName "names",
            // vocabs ["a","b"] and method "POST"; false gives "DELETE", and null vocabs leaves the
            // "vocabs" key out.
            JSONObject vocab = new JSONObject();
            try {
                vocab.put("type", "vocab");
                vocab.put("vocabName", vocabName);
                if (vocabs != null) {
                    JSONArray words = new JSONArray();
                    for (String word : vocabs) {
                        words.put(word);
                    }
                    vocab.put("vocabs", words);
                }
                vocab.put("method", post ? "POST" : "DELETE");
            } catch (JSONException e) {
                Log.e("AIObject", "updateVocab failed due to JSONException");
                e.printStackTrace();
            }
            client.publish("upload.vocab", new String[]{vocab.toString(), uuid});
        } else {
            Log.e("AIObject", "updateVocab failed due to null busclient");
        }
        return uuid;
    }

    public String updateDeviceInfo(String device) {
        String uuid = UUID.randomUUID().toString();
        BusClient2 client = this.node.getBusClient();
        if (client != null) {
            // Unlike post, this publishes directly, so nothing is queued when no client exists.
            client.publish("upload.device", new String[]{device, uuid});
        } else {
            Log.e("AIObject", "updateDeviceInfo failed due to null busclient");
        }
        return uuid;
    }

    public String getDeviceInfo() {

        BusClient2 client = this.node.getBusClient();
        // Before the node has joined there is no client and the result is null.
        BusClient2.Response rsp = client == null ? null : client.request("/local_keys/device_info", "get");
        String rslt;
        if (rsp != null && rsp.data != null) {
            // Decoded with the platform default charset; a response without data also yields null.
            rslt = new String(rsp.data);
        } else {
            rslt = null;
            Log.e("AIObject", "getDeviceInfo rpc result is null");
        }
        return rslt;
    }

    public void speak(String tts, int priority) {
        BusClient2 client = this.node.getBusClient();
        if (client != null) {
            // Priority goes out as its decimal string, so 2 becomes "2".
            client.publish("speak", new String[]{tts, priority + ""});
        } else {
            Log.e("AIObject", "speak failed due to null busclient");
        }
    }

    public void speak(String tts, int priority, String extra, int extraTimeout) {
        BusClient2 client = this.node.getBusClient();
        if (client != null) {
            // Adds extra and the timeout, as a decimal string, as the third and fourth parts.
            client.publish("speak", new String[]{tts, priority + "", extra, extraTimeout + ""});
        } else {
            Log.e("AIObject", "speak failed due to null busclient");
        }
    }

    public void clearNativeApiObserver() {
        BusClient2 client = this.node.getBusClient();
        if (nativeApis != null && client != null) {
            for (String api : nativeApis) {
                client.unsubscribe(new String[]{"native://" + api});
            }
        }
        nativeApis = null;
        nativeApiObserver = null;
    }

    public void destroy() {
        // Both observers are cleared while the client is still open, so their topics get
        // unsubscribed.
        clearCommandObserver();
        clearNativeApiObserver();
        // Set before closing so the onDestroy that follows does not start a replacement node, and
        // a node that is joining closes its client at onJoin.
        destroyed = true;
        BusClient2 client = node.getBusClient();
        if (client != null) {
            client.close();
        } else {
            // no client yet: stop the node, also while it waits to reconnect
            node.stop();
        }
    }

    public void triggerEvent(@NonNull String eventCode, String dataEvent){
        // Posted to "input.event" with the code and data as two parts, queued like any post while
        // disconnected.
        this.node.post("input.event", new String[]{eventCode, dataEvent});
    }

    public void advancedPublish(String topic, String data){
        // Posts a one-part payload to any topic, with the same queuing as post.
        this.node.post(topic, new String[]{data});
    }

    @Override
    public String toString(){
        // generateName makes a new UUID on every call, so the name shown differs from the node's
        // own name and from earlier toString results.
        return node.generateName() + "\n" + (nativeApis != null ? nativeApis.toString() : "Null NativeApi\n") +
                (commands != null ? commands.toString() : "Null Command\n");
    }

}

package com.quavador.dui.dds.nodes;

import com.quavador.ailog.AILog;
import com.quavador.dui.BaseNode;
import com.quavador.dui.BusClient;
import com.quavador.dui.dds.agent.TTSRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The speaker of TTS_MODE "external": the runtime hands each speak request (local_tts.speak
 * [text, ttsId]) to the app's TTSRequestListener, which speaks it itself and tells its end through
 * Agent.notifyTTSEnd; this node's state (local_tts.state) then goes from "busy" to "wait", which
 * the runtime waits on to end the request and go on. A shutup of the request calls onStop.
 */
public class LocalTtsNode extends BaseNode {
    private static final String TAG = "LocalTtsNode";
    /**
     * Static, so a listener registered before the runtime creates the node is still used.
     */
    private static volatile TTSRequestListener listener;
    /**
     * The latest node created; waitIfBusy reaches it without holding a reference.
     */
    private static volatile LocalTtsNode current;
    /**
     * The request being spoken by the app, null when none is.
     */
    private String busyTtsId;

    public LocalTtsNode() {
        current = this;
    }

    public static void registerListener(TTSRequestListener ttsRequestListener) {
        listener = ttsRequestListener;
    }

    /**
     * The app's speaking ended: a busy node goes to "wait".
     */
    public static void waitIfBusy() {
        LocalTtsNode node = current;
        // takeBusy(null) matches any request, so an end with nothing busy publishes nothing.
        if (node != null && node.takeBusy(null)) {
            node.publishState("wait");
        }
    }

    @Override
    public String getName() {
        return "local_tts";
    }

    @Override
    public void onJoin() {
        super.onJoin();
        bc.subscribe("local_tts.speak", "shutup");
    }

    @Override
    public void onMessage(String topic, byte[]... parts) throws Exception {
        super.onMessage(topic, parts);
        TTSRequestListener l = listener;
        if ("local_tts.speak".equals(topic) && parts.length > 1) {
            String ttsId = new String(parts[1]);
            synchronized (this) {
                // A new speak replaces any unfinished id.
                busyTtsId = ttsId;
            }
            // Published before onStart, so "busy" still comes first if the app ends synchronously
            // and calls waitIfBusy inside onStart.
            publishState("busy");
            if (l != null) {
                // parts[0] is the text and parts[1] the id.
                l.onStart(ttsId, new String(parts[0]));
            }
        } else if ("shutup".equals(topic) && takeBusy(parts.length > 0 ? new String(parts[0]) : "")) {
            // the runtime itself ends the stopped request, so no state is published
            if (l != null) {
                l.onStop();
            }
        }
    }

    @Override
    public BusClient.RPCResult onCall(String url, byte[]... args) throws Exception {
        return new BusClient.RPCResult(null, "not implement");
    }

    /**
     * Clears the running request when there is one and the id names it (null, "" and "0" name
     * any); returns whether it did.
     */
    private synchronized boolean takeBusy(String id) {
        if (busyTtsId == null || !(id == null || id.isEmpty() || id.equals("0") || id.equals(busyTtsId))) {
            return false;
        }
        busyTtsId = null;
        return true;
    }

    private void publishState(String state) {
        BusClient client = bc;
        if (client == null) {
            AILog.e(TAG, "state " + state + " lost due to null busclient");
            return;
        }
        try {
            client.publish("local_tts.state", new JSONObject().put("state", state).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

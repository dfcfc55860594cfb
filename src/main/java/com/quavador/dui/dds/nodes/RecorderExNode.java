package com.quavador.dui.dds.nodes;

import android.content.Context;

import com.quavador.dui.dds.DDSConfig;

/**
 * The recorder node of RECORDER_MODE "external": the app feeds the audio (Agent.feedPcm) instead
 * of the microphone; what is fed while the runtime asks for audio is published as the recorder's.
 */
public class RecorderExNode extends LocalRecorderNode {
    private static volatile RecorderExNode current;
    /**
     * Volatile because it is set on the bus thread and read by feedPcm on the app's thread.
     */
    private volatile boolean recording = false;

    public RecorderExNode(Context context, DDSConfig config) {
        super(context, config);
        current = this;
    }

    /**
     * 16 kHz mono 16-bit pcm from the app; dropped while the runtime is not recording.
     */
    public static void feedPcm(byte[] pcm) {
        RecorderExNode node = current;
        // Null or empty feeds are dropped, so an empty chunk never comes from here.
        if (node != null && node.recording && pcm != null && pcm.length > 0) {
            node.publishPcm(pcm);
        }
    }

    @Override
    protected void startRecording() {
        // Only the flag changes, so the parent's microphone thread never starts.
        recording = true;
    }

    @Override
    protected void stopRecording() {
        recording = false;
    }
}

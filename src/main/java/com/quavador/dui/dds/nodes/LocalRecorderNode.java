/*
 * Records the microphone on a thread of its own while a start command is in effect, and publishes
 * the audio chunk by chunk. Control arrives through onMessage or onCall, which switch
 * recordThread. The recording thread polls that field and ends itself once the field no longer
 * names it. In this class, record sends all audio out through publishPcm. Subclasses can reuse
 * publishPcm and replace start and stop with a switch of their own.
 */
package com.quavador.dui.dds.nodes;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.quavador.ailog.AILog;
import com.quavador.dui.BaseNode;
import com.quavador.dui.BusClient;
import com.quavador.dui.dds.DDSConfig;

import java.util.Arrays;

/**
 * The recorder node: while the runtime asks for it (recorder.ctrl start), records the microphone
 * (16 kHz mono 16-bit) and publishes each chunk on recorder.stream.data with its volume on
 * local_recorder.volume; recorder.ctrl stop|stopall and /local_recorder/stop_all stop it.
 */
public class LocalRecorderNode extends BaseNode {
    private static final String TAG = "LocalRecorderNode";
    private static final int SAMPLE_RATE = 16000;
    private final int audioSource;
    /**
     * Bytes read and published at a time, 100 ms of audio unless AUDIO_BUFFER_SIZE says otherwise.
     */
    private final int chunkSize;
    /**
     * Holds the running recording thread, or null. Setting it to null is the only way a stop is
     * requested, and a thread keeps recording only while this field names it.
     */
    private volatile Thread recordThread;
    /**
     * Not the node itself: BaseNode.stop holds that while the node's thread runs onExit.
     */
    private final Object recordLock = new Object();

    public LocalRecorderNode(Context context, DDSConfig config) {
        String source = config.getConfig(DDSConfig.K_AUDIO_SOURCE);
        // If AUDIO_SOURCE or AUDIO_BUFFER_SIZE is not numeric, Integer.parseInt throws here and
        // the node is not built.
        audioSource = TextUtils.isEmpty(source) ? MediaRecorder.AudioSource.MIC : Integer.parseInt(source);
        String size = config.getConfig(DDSConfig.K_AUDIO_BUFFER_SIZE);
        // 3200 bytes = 16000 samples/s × 2 bytes × 0.1 s.
        chunkSize = TextUtils.isEmpty(size) ? 3200 : Integer.parseInt(size);
    }

    @Override
    public String getName() {
        return "local_recorder";
    }

    @Override
    public void onJoin() {
        super.onJoin();
        bc.subscribe("recorder.ctrl");
    }

    @Override
    public void onExit() {
        // The stop is requested before the base class exits; the recording thread then ends on its
        // own.
        stopRecording();
        super.onExit();
    }

    @Override
    public void onMessage(String topic, byte[]... parts) throws Exception {
        super.onMessage(topic, parts);
        // Commands other than start, stop and stopall are ignored, and so are messages with no
        // parts.
        if ("recorder.ctrl".equals(topic) && parts.length > 0) {
            String cmd = new String(parts[0]);
            if ("start".equals(cmd)) {
                startRecording();
            } else if ("stop".equals(cmd) || "stopall".equals(cmd)) {
                stopRecording();
            }
        }
    }

    @Override
    public BusClient.RPCResult onCall(String url, byte[]... args) throws Exception {
        if ("/local_recorder/stop_all".equals(url)) {
            stopRecording();
            // Returns null for this url; every other url gets an RPCResult carrying "not
            // implement".
            return null;
        }
        return new BusClient.RPCResult(null, "not implement");
    }

    protected void startRecording() {
        synchronized (recordLock) {
            // A start while a thread is still named here does not start another one.
            if (recordThread == null) {
                recordThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        record();
                    }
                }, "local_recorder");
                recordThread.start();
            }
        }
    }

    protected void stopRecording() {
        // Only clears the field, without the lock or a join. The thread notices at its next check,
        // at the latest once its current read returns, and then releases the recorder itself.
        recordThread = null;
    }

    private void record() {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer holds at least two chunks: 6400 bytes for the default chunk, unless the
        // platform minimum is larger.
        AudioRecord recorder = new AudioRecord(audioSource, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, chunkSize * 2));
        AILog.d(TAG, "recording starts");
        try {
            recorder.startRecording();
            byte[] buffer = new byte[chunkSize];
            while (recordThread == Thread.currentThread()) {
                int read = recorder.read(buffer, 0, buffer.length);
                if (recordThread != Thread.currentThread()) {
                    // stopped while reading
                    break;
                }
                if (read <= 0) {
                    // no data from the microphone: an empty chunk tells the listeners so
                    AILog.e(TAG, "AudioRecord.read returned " + read);
                    publishPcm(new byte[0]);
                    // A read of 0 or an error code ends this thread after the empty chunk; a new
                    // start command is needed to record again.
                    break;
                }
                // Copied down to the bytes actually read, because buffer is overwritten by the
                // next read.
                publishPcm(Arrays.copyOf(buffer, read));
            }
        } finally {
            synchronized (recordLock) {
                // Cleared only while it still names this thread. After a stop and a new start, the
                // field names the newer thread, and the old thread's ending must not wipe it.
                if (recordThread == Thread.currentThread()) {
                    recordThread = null;
                }
            }
            recorder.stop();
            recorder.release();
            AILog.d(TAG, "recording stops");
        }
    }

    /**
     * Publishes a chunk of pcm and, for a non-empty one, its volume in dB (0 for silence).
     */
    protected void publishPcm(byte[] pcm) {
        // bc is read once, so the null check and both publishes use the same client; without a
        // client the chunk is dropped.
        BusClient client = bc;
        if (client == null) {
            return;
        }
        client.publish("recorder.stream.data", pcm);
        // A single byte holds no 16-bit sample, and the empty end-of-data chunk gets no volume.
        if (pcm.length > 1) {
            double sum = 0;
            for (int i = 0; i + 1 < pcm.length; i += 2) {
                // Little-endian: the low byte is masked to unsigned and the high byte keeps its
                // sign. An odd trailing byte is skipped, and a square of at most 32768² still fits
                // in an int.
                short sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
                sum += sample * sample;
            }
            // This is the mean square plus one, in dB. Silence gives 10·log10(1) = 0; a steady
            // sample of 1000 gives a mean square of 1,000,000 and about 60.
            client.publish("local_recorder.volume", String.valueOf((float) (10 * Math.log10(1 + sum / (pcm.length / 2)))));
        }
    }
}

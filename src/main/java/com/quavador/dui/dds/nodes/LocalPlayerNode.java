/*
 * Plays speech and prompt audio that arrives over the message bus through three speaker channels.
 * Each channel owns a priority queue, and its own thread drains that queue into a lazily created
 * 16 kHz mono AudioTrack, or into a MediaPlayer for URL items. onMessage and onCall route bus
 * traffic to the channels' enqueue methods. Zero-length chunks and the STOP, URL and ADJUST
 * markers travel through the same queues as control signals. Playback is reported as begin, end
 * and state events, and the shared updateSpeakerVolume ducks lower channels and requests or
 * abandons audio focus. Speech ids being spoken are kept in a space-separated preference string so
 * they can later be ended with speak.end.
 */
package com.quavador.dui.dds.nodes;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.quavador.ailog.AILog;
import com.quavador.dui.BaseNode;
import com.quavador.dui.BusClient;
import com.quavador.dui.dds.DDSConfig;
import com.quavador.dui.dds.utils.PrefUtil;
import com.quavador.dui.dds.utils.PriorityBlockingQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Channel 0 is the primary channel, and its activity drives the published node state. Channels 1
 * and 2 are secondary, and their playing flags decide volumes and focus. onMessage indexes into
 * channels without null checks, so the channels must have been built by onCreate before any
 * message arrives.
 */
public class LocalPlayerNode  extends BaseNode {

    /**
     * These markers are compared by content with Arrays.equals on the play thread, so a chunk
     * whose bytes equal a marker is handled as that command.
     */
    private static final byte[] stopCmd = "STOP".getBytes();
    private static final byte[] urlCmd = "URL".getBytes();
    private static final byte[] adjustCmd = "ADJUST".getBytes();
    /**
     * A zero-length chunk marks the end of an utterance in writePcm and is also the data of the
     * probe passed to acknowledge.
     */
    private static final byte[] emptyBytes = "".getBytes();
    private String state;
    /**
     * The mode is static, so it is shared by every instance. Play threads output audio only while
     * it is 1; otherwise each non-control item only sets the state to wait.
     */
    private static int mode = 1;
    /**
     * The topic whose raw chunks feed channel 0. startPlay with type pcm sets it, and stopPlay
     * sets it to null, after which onMessage never matches it.
     */
    private String pcmTopic;
    private Context context;
    private SpeakerChannel[] channels = null;
    /**
     * The stream type is used for the AudioTrack, the MediaPlayer and the focus requests alike.
     */
    private int streamType = AudioManager.STREAM_ALARM;
    private AudioManager audioManager;
    private AudioFocusController audioFocus;
    private float maxVolume=Float.parseFloat("1.0");
    /**
     * Read by updateSpeakerVolume to force channel 0 up, mute the secondary channels and request
     * exclusive transient focus.
     */
    private boolean inDialog;
    /**
     * Shared with the focus controller's timers. It is true between a published mute and the
     * matching unmute.
     */
    private boolean muted;
    /**
     * init stream type for audio manager
     */
    private int initStreamType(DDSConfig config) {
        // A missing or empty STREAM_TYPE falls back to STREAM_ALARM. Any other value must parse as
        // an int, or the constructor throws NumberFormatException.
        String tmpStreamType = config.getConfig("STREAM_TYPE");
        return TextUtils.isEmpty(tmpStreamType) ? AudioManager.STREAM_ALARM : Integer.parseInt(tmpStreamType);
    }

    /**
     * Only fields are set here. The channels stay null until onCreate builds and starts them.
     */
    public LocalPlayerNode(@NonNull Context context,
                           @NonNull DDSConfig config) {
        state = "idle";
        pcmTopic = "local_tts.pcm";
        channels = new SpeakerChannel[3];
        inDialog = false;
        muted = false;
        this.context = context;
        streamType = initStreamType(config);
        audioFocus = new AudioFocusController(streamType);
    }

    /**
     * Because mode is static, this changes playback for every instance and every channel at once.
     */
    public static void setMode(int aMode) {
        mode = aMode;
    }


    @Override
    public String getName() {
        return "local_player";
    }

    @Override
    public void onJoin() {
        // The state is reset to idle first so that the busy set by startPlay below is published as
        // a real change.
        setState("idle");
        bc.subscribe("local_tts.speak.pcm",
                "local_tts.speak.url",
                "local_player.tips",
                "shutup",
                "sys.dialog.start",
                "sys.dialog.end",
                "player.ctrl",
                "local_tts.pcm");
        // Any ids still saved in preferences are ended before new speech is tracked, and speak.end
        // is published for each one.
        stopSavedTracks();
        // Restores the default pcm topic for channel 0, which also moves the state to busy.
        startPlay("pcm", "local_tts.pcm");
        super.onJoin();
    }

    @Override
    public void onExit() {
        super.onExit();
        bc.unsubscribe("local_tts.speak.pcm",
                "local_tts.speak.url",
                "local_player.tips",
                "shutup",
                "sys.dialog.start",
                "sys.dialog.end",
                "player.ctrl",
                "local_tts.pcm");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initAudioManager();
        int len = 3;
        for (int i = 0; i < len; i++) {
            // Index 0 becomes the primary channel. start() creates each queue and play thread, and
            // enqueuePcm drops anything offered before that.
            channels[i] = new SpeakerChannel(i == 0, "speaker-" + i);
            channels[i].start();
            channels[i].setVolume(maxVolume);
        }
    }

    private void initAudioManager() {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // If the lookup returns null, it is retried on the main looper while this thread polls
        // every 10 ms, with no timeout, until the field is set.
        if (audioManager == null) {
            // init on main looper
            Handler h = new Handler(context.getMainLooper());
            h.post(new Runnable() {

                @Override
                public void run() {
                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                }
            });
            // wait finish
            while (audioManager == null) {
                SystemClock.sleep(10);
            }
        }
        AILog.d("PlayerNode" ,"initAudioManager success ");
    }

    @Override
    public void onDestroy() {
        // Channels are released before focus is abandoned with zero delay, and saved ids are ended
        // last.
        int len = 3;
        for (int i = 0; i < len; i++) {
            channels[i].release();
        }
        audioFocus.abandonFocus(0);
        stopSavedTracks();
        super.onDestroy();
    }

    @Override
    public void onMessage(String topic, byte[]... message)
            throws Exception {
        // Raw chunks on the pcm topic go to channel 0 with id 0, gain 3 and priority 2. No end
        // marker is added here, so the stream ends only when a zero-length message arrives.
        if (topic.equals(pcmTopic)) {
            channels[0].enqueueEmpty(message[0]);
        } else if (topic.equals("local_player.tips")) {
            // With one part, the chunk is queued plus an end marker, both with id 0. With two
            // parts, the second part is the id for both, and the end marker also adds that id to
            // the saved list through enqueuePcm. Any other part count is ignored.
            if (message.length > 0 && message.length == 1) {
                channels[0].enqueueEmpty(message[0]);
                channels[0].enqueueEmpty(emptyBytes);
            } else if (message.length > 0 && message.length == 2) {
                channels[0].enqueuePcmWithId(message[0], message[1]);
                channels[0].enqueuePcmWithId(emptyBytes, message[1]);
            }
        } else if ("local_tts.speak.pcm".equals(topic)) {
            // The parts are data, type, id and focus gain. Type 0 goes to channel 0 and drops the
            // gain. Types 3 and 2 go to channel 1 with priorities 0 and 1, and any other type goes
            // there with priority 2. A missing part or a non-numeric type throws out of onMessage.
            int type = Integer.parseInt(new String(message[1]));
            switch (type) {
                case 3:
                    channels[1].enqueuePcm(message[0], message[2], message[3], 0);
                    break;
                case 0:
                    channels[0].enqueuePcmWithId(message[0], message[2]);
                    break;
                case 2:
                    channels[1].enqueuePcm(message[0], message[2], message[3], 1);
                    break;
                default:
                    channels[1].enqueuePcm(message[0], message[2], message[3], 2);
                    break;
            }
        } else if ("local_tts.speak.url".equals(topic)) {
            // Routing follows the same types as pcm, but type 0 queues the URL on channel 0 with
            // the default id and gain and never reads parts 2 and 3.
            int type = Integer.parseInt(new String(message[1]));
            switch (type) {
                case 3:
                    channels[1].enqueueUrl(new String(message[0]), message[2], message[3], 0);
                    break;
                case 0:
                    channels[0].enqueueUrl(new String(message[0]), null, null, 2);
                    break;
                case 2:
                    channels[1].enqueueUrl(new String(message[0]), message[2], message[3], 1);
                    break;
                default:
                    channels[1].enqueueUrl(new String(message[0]), message[2], message[3], 2);
                    break;
            }
        } else if (topic.equals("shutup")) {
            // An empty first part stops channels 0 and 1. Clearing comes first so that the STOP
            // queued afterwards is not discarded, and then every saved id is ended. A non-empty
            // part names one id to stop, on channel 1 only.
            if (message[0].length == 0) {
                channels[0].clear();
                channels[0].enqueueEmpty(stopCmd);

                channels[1].clear();
                channels[1].enqueueEmpty(stopCmd);
                stopSavedTracks();
            } else {
                String ttsId = new String(message[0]);
                channels[1].shutup(ttsId);
            }
        } else if (topic.equals("sys.dialog.start")) {
            AILog.i("PlayerNode", "sys.dialog.start");
            inDialog = true;
            // The ADJUST marker is routed through channel 2's queue, so the volume and focus
            // update runs on that channel's play thread with the default gain 3.
            channels[2].enqueueEmpty(adjustCmd);
        } else if (topic.equals("sys.dialog.end")) {
            AILog.i("PlayerNode", "sys.dialog.end");
            inDialog = false;
            channels[2].enqueueEmpty(adjustCmd);
        } else if ("player.ctrl".equals(topic)) {
            String cmd = new String(message[0]);
            // start needs both a type part and a value part; with fewer, the call is logged and
            // ignored.
            if (cmd.equals("start")) {
                if (message.length < 3) {
                    AILog.e("PlayerNode", "invalid arg for " + topic);
                } else {
                    startPlay(new String(message[1]), new String(message[2]));
                }
            } else if (cmd.equals("stop")) {
                stopPlay();
            } else {
                AILog.i("PlayerNode", "Unsupported player ctrl");
            }
        }
    }

    private void setState(String newState) {
        // Repeated states are dropped, so listeners on local_player.state only see changes.
        // Without a bus client the field still changes, but nothing is published. Example: going
        // from idle to busy publishes {"state":"busy"}.
        if (newState.equals(state)) {
            AILog.i("PlayerNode", "state is already " + state);
            return;
        }
        state = newState;
        if (bc != null) {
            JSONObject cxt = new JSONObject();
            try {
                cxt.put("state", state);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            bc.publish("local_player.state", cxt.toString());
        }
    }

    private void startPlay(String type, String value) {
        // The state becomes busy even when the type is invalid. Type url queues one URL on channel
        // 0 with the default id and gain, while type pcm only changes which topic feeds channel 0.
        setState("busy");
        if ("url".equals(type)) {
            channels[0].enqueueUrl(value, null, null, 2);
        } else if ("pcm".equals(type)) {
            pcmTopic = value;
        } else {
            AILog.e("PlayerNode", "invalid type: " + type);
        }
    }

    private void stopPlay() {
        setState("idle");
        if (pcmTopic != null) {
            // With the topic null, onMessage stops feeding channel 0 until startPlay is called
            // with type pcm again.
            pcmTopic = null;
        }
        // The queue is cleared before STOP is queued so that STOP survives and halts the current
        // track.
        channels[0].clear();
        channels[0].enqueueEmpty(stopCmd);
    }

    @Override
    public BusClient.RPCResult onCall(String method, byte[]... args) {
        AILog.i("PlayerNode", method, args);
        // Handled methods return null. Unknown methods get an RPCResult whose second argument is
        // "not implement".
        BusClient.RPCResult res = null;
        if ("/local_player/start".equals(method)) {
            if (args.length < 2) {
                AILog.e("PlayerNode", "invalid arg for " + method);
            } else {
                startPlay(new String(args[0]), new String(args[1]));
            }
        } else if ("/local_player/stop".equals(method)) {
            stopPlay();
        } else {
            res = new BusClient.RPCResult(null, "not implement");
        }
        return res;
    }

    /**
     * One queue item: an audio chunk or control marker, the speech id it belongs to, and the focus
     * gain used when the item changes volumes.
     */
    private class TtsPcm {
        byte[] pcmData;
        String ttsId;
        int focusGain;

        /**
         * 用于从队列中匹配数据: pcmData为null时只比较ttsId;
         * 本对象ttsId为-1时只比较pcmData; 否则ttsId和pcmData都须相同.
         */

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof TtsPcm)) {
                AILog.d("PlayerNode", "TtsPcm: Invalid parameter");
                return false;
            }
            TtsPcm that = (TtsPcm) obj;
            if (pcmData == null && ttsId.equals(that.ttsId)) {
                return true;
            }
            // When equals is called on the probe TtsPcm(emptyBytes, "-1"), it matches any item
            // with zero-length data, whatever that item's id is.
            if (ttsId.equals("-1") && Arrays.equals(pcmData, that.pcmData)) {
                return true;
            }
            if (ttsId.equals(that.ttsId) && Arrays.equals(pcmData, that.pcmData)) {
                return true;
            }
            return false;
        }

        public TtsPcm(byte[] data, String ttsId) {
            this.ttsId = "0";
            focusGain = 3;
            pcmData = data;
            this.ttsId = ttsId;
        }

        public TtsPcm(byte[] data, byte[] ttsId, byte[] focusGain) {
            this.ttsId = "0";
            this.focusGain = 3;
            pcmData = data;
            // Empty id or focusGain bytes keep the defaults "0" and 3.
            if (ttsId.length > 0) this.ttsId = new String(ttsId);
            // A non-numeric gain throws NumberFormatException into the caller that enqueued the
            // item.
            if (focusGain.length > 0) this.focusGain = Integer.parseInt(new String(focusGain));
        }

        public int getLength() {
            // Null data, as in id-only removal probes, counts as length zero instead of failing.
            if (pcmData == null) return 0;
            return pcmData.length;
        }
    }

    /**
     * One output lane. Producers call the enqueue methods from any thread, and the single play
     * thread started by start() consumes the queue. shutup, the emergency provider and
     * updateSpeakerVolume also act on audioTrack, curTtsId and playing from their callers'
     * threads.
     */
    private class SpeakerChannel {
        private PriorityBlockingQueue<TtsPcm> queue;
        /**
         * When the queue calls provide, the current id is ended with status 1, the zero-length
         * "-1" probe is passed to acknowledge, and buffered audio is flushed. A zero-length "-1"
         * item is then returned to the queue.
         */
        private PriorityBlockingQueue.EmergencyProvider<TtsPcm> emergencyCallback = new PriorityBlockingQueue.EmergencyProvider<LocalPlayerNode.TtsPcm>() {

            @Override
            public TtsPcm provide() {
                AILog.d("PlayerNode", "Emergency pcm enqueue, break and speak");
                publishTtsEnd(curTtsId, 1);
                queue.acknowledge(new TtsPcm(emptyBytes, "-1"));
                resetTrack();
                return new TtsPcm(emptyBytes, "-1");
            }

        };
        private Thread playThread;
        private boolean isPrimary;
        /**
         * Volatile because updateSpeakerVolume reads it from other threads to decide ducking and
         * focus.
         */
        private volatile boolean playing;
        private AudioTrack audioTrack;
        /**
         * Counts bytes written since playback began. The end marker and STOP reset it, and
         * sleepForSync turns it into play time.
         */
        private int writtenBytes;
        private String name;
        private long startTime;
        /**
         * Holds "-1" while no utterance is current. It is set from written chunks and URL markers,
         * and publishTtsEnd reports it when playback is cut off.
         */
        private String curTtsId;
        private MediaPlayer mediaPlayer;
        /**
         * The head entry is the URL playing or about to play, and the rest are waiting. The list
         * is guarded by lock.
         */
        private ArrayList<String> urlQueue;

        public boolean isPlaying() {
            return playing;
        }

        public void setVolume(float volume) {
            // Does nothing until writePcm has created the track, and it never changes a
            // MediaPlayer's volume.
            if (audioTrack != null) audioTrack.setStereoVolume(volume, volume);
        }

        private void playUrl() {
            AILog.d("PlayerNode", "mediaplayer start");
            // A new player is made for each URL. prepare blocks the play thread until the source
            // is ready, then start returns and the thread goes back to its queue while audio
            // continues.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(streamType);
            // On completion the URL's end is published like a pcm end (volumes and focus updated
            // off the primary channel) and the finished URL is removed. If more remain, a URL marker
            // is queued so the play thread starts the next one. The same steps run when prepare or
            // start fails (the end with status 1), so one bad URL does not stall the rest.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    AILog.d("PlayerNode", "mediaplayer stop");
                    playing = false;
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    synchronized (lock) {
                        playing = false;
                        publishTtsEnd(curTtsId, 0);
                        if (isPrimary) {
                            setState("wait");
                        } else {
                            updateSpeakerVolume(audioFocus.getActiveType());
                        }
                        if (!urlQueue.isEmpty()) {
                            urlQueue.remove(0);
                        }
                        if (!urlQueue.isEmpty()) {
                            AILog.d("PlayerNode", "URL continue");
                            enqueueEmpty(urlCmd);
                        }
                    }
                }
            });
            try {
                AILog.e("PlayerNode", "prepare");
                mediaPlayer.setDataSource(urlQueue.get(0));
                mediaPlayer.prepare();
                AILog.e("PlayerNode", "mediaplayer start");
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                synchronized (lock) {
                    playing = false;
                    publishTtsEnd(curTtsId, 1);
                    if (isPrimary) {
                        setState("wait");
                    } else {
                        updateSpeakerVolume(audioFocus.getActiveType());
                    }
                    if (!urlQueue.isEmpty()) {
                        urlQueue.remove(0);
                    }
                    if (!urlQueue.isEmpty()) {
                        AILog.d("PlayerNode", "URL continue");
                        enqueueEmpty(urlCmd);
                    }
                }
            }
        }

        private void writePcm(TtsPcm data) throws Exception {
            if (audioTrack == null) {
                // The track is created on first use, and again after the play thread's error
                // handler has released it. Its buffer is the platform minimum for 16 kHz mono
                // 16-bit.
                int bufsize = AudioTrack.getMinBufferSize(16000,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                audioTrack = new AudioTrack(streamType, 16000,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        bufsize, AudioTrack.MODE_STREAM);
                audioTrack.play();
            }
            // STOP leaves the track stopped, so it is started again before the next write.
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.play();
            }
            // A zero-length chunk ends the utterance: the track is stopped and flushed, the byte
            // count is reset, and end is published with status 0.
            if (Arrays.equals(data.pcmData, emptyBytes)) {
                playing = false;
                // should let track finish
                sleepForSync();
                audioTrack.stop();
                audioTrack.flush();
                writtenBytes = 0;
                publishTtsEnd(data.ttsId, 0);
                // Primary speech returns the node to wait. Tips on the primary channel, and all
                // secondary speech, instead untrack the id and recompute volumes and focus with
                // the item's gain.
                if (isPrimary && !data.ttsId.equals("tips")) {
                    setState("wait");
                } else {
                    stopTtsTrack(data.ttsId);
                    updateSpeakerVolume(data.focusGain);
                }
            } else {
                writtenBytes += data.getLength();
                if (!curTtsId.equals(data.ttsId)) curTtsId = data.ttsId;
                // On a stream track this write blocks, so the play thread is paced by audio output
                // here.
                audioTrack.write(data.pcmData, 0, data.getLength());
            }
        }

        public void start() {
            queue = new PriorityBlockingQueue<TtsPcm>(emergencyCallback);
            playThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // The outer loop survives exceptions, because the catch cleans up and the loop
                    // restarts. Only a null result from poll2 leaves it for good.
                    outloop:
                    while (true) {
                        try {
                            TtsPcm data;
                            while (true) {
                                data = queue.poll2(Integer.MAX_VALUE, TimeUnit.SECONDS);
                                if (data == null) {
                                    AILog.e("PlayerNode", "interrupt, break loop");
                                    break outloop;
                                }
                                // STOP publishes end with status 1 only when something was
                                // playing. It also stops any URL player, drops pending URLs and
                                // rewinds the track, without publishing begin.
                                if (Arrays.equals(data.pcmData, stopCmd)) {
                                    if (playing) {
                                        writtenBytes = 0;
                                        publishTtsEnd(curTtsId, 1);
                                    }
                                    playing = false;
                                    if (mediaPlayer != null) {
                                        mediaPlayer.stop();
                                        mediaPlayer.release();
                                        mediaPlayer = null;
                                        synchronized (lock) {
                                            urlQueue.clear();
                                        }
                                    }
                                    if (audioTrack != null) {
                                        audioTrack.stop();
                                        audioTrack.setPlaybackHeadPosition(0);
                                    }
                                    continue;
                                }

                                // ADJUST only recomputes volumes and focus and never counts as the
                                // start of playback.
                                if (data.pcmData.equals(adjustCmd)) {
                                    updateSpeakerVolume(data.focusGain);
                                    continue;
                                }

                                // The first item after idle marks the channel as playing. The
                                // primary channel reports busy, and secondary channels recompute
                                // volumes with the item's gain. The start time for sleepForSync is
                                // taken here, and begin is published with this first item's id.
                                if (!playing) {
                                    playing = true;
                                    if (isPrimary) {
                                        setState("busy");
                                    } else {
                                        updateSpeakerVolume(data.focusGain);
                                    }
                                    startTime = System.currentTimeMillis();
                                    publishTtsBegin(data.ttsId);
                                }
                                if (mode == 1) {
                                    if (Arrays.equals(data.pcmData, urlCmd)) {
                                        curTtsId = data.ttsId;
                                        playUrl();
                                    } else {
                                        writePcm(data);
                                    }
                                } else {
                                    // Outside mode 1 nothing is played, but the state is still set
                                    // to wait for each item.
                                    setState("wait");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any playback exception publishes sys.player.error. The track is
                            // released and set to null so that writePcm builds a new one, and
                            // after a 300 ms pause the loop resumes.
                            if (bc != null) bc.publish("sys.player.error");
                            if (audioTrack != null) {
                                try {
                                    audioTrack.stop();
                                    audioTrack.setPlaybackHeadPosition(0);
                                    audioTrack.release();
                                } catch (Exception e2) {
                                    // audio might has been released, ignore
                                } finally {
                                    audioTrack = null;
                                }
                            }
                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e1) {
                            }
                        }
                    }
                }
            }, "PlayNodeAudioTrackThread");
            playThread.start();
        }

        private void publishTtsBegin(String ttsId) {
            JSONObject cxt = new JSONObject();
            try {
                cxt.put("ttsId", ttsId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The payload is {"ttsId": id}, and it is sent only when a bus client exists.
            if (bc != null) bc.publish("sys.player.begin", cxt.toString());
        }

        /**
         * Status 0 comes from end markers and URL completion. Status 1 comes from STOP, the
         * emergency provider and URL start failures.
         */
        private void publishTtsEnd(String ttsId, int ret) {
            AILog.i("PlayerNode", name + ", ttsId #" +
                    ttsId + ", remainning size #" + queue.describe());
            JSONObject cxt = new JSONObject();
            try {
                cxt.put("ttsId", ttsId);
                cxt.put("status", ret);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (bc != null) bc.publish("sys.player.end", cxt.toString());
        }

        private void resetTrack() {
            // clear audio track
            if (audioTrack != null) {
                // Pausing, flushing and playing again drops buffered audio that has not yet played
                // and leaves the track running for later writes.
                audioTrack.pause();
                audioTrack.flush();
                audioTrack.play();
            }
        }

        public void clear() {
            // Drops queued items and pending URLs but does not stop what is already playing.
            // Callers queue STOP afterwards for that.
            if (queue != null) queue.clear2();
            synchronized (lock) {
                if (urlQueue != null) urlQueue.clear();
            }
        }

        public void enqueueUrl(String url, byte[] ttsId, byte[] focusGain, int priority) {
            // Only the first URL queues a URL marker, and later ones wait in urlQueue for the
            // completion listener. Example: A then B gives one marker; when A ends, it is removed
            // and a new marker with id 0 and gain 3 starts B.
            if (ttsId == null) ttsId = "0".getBytes();
            if (focusGain == null) focusGain = "3".getBytes();
            synchronized (lock) {
                if (urlQueue.isEmpty()) {
                    AILog.d("PlayerNode", "new URL");
                    urlQueue.add(url);
                    enqueuePcm(urlCmd, ttsId, focusGain, priority);
                } else {
                    AILog.d("PlayerNode", "one more URL");
                    urlQueue.add(url);
                }
            }
        }

        public void enqueueEmpty(byte[] message) {
            // Despite the name, the given bytes are queued as they are, with id 0, gain 3 and
            // priority 2. This serves both for markers and for raw chunks.
            enqueuePcm(message, "0".getBytes(), "3".getBytes(), 2);
        }

        public void enqueuePcmWithId(byte[] message, byte[] ttsid) {
            byte[] idBytes = "0".getBytes();
            // A null or empty id falls back to "0", which startTtsTrack and stopTtsTrack ignore.
            if (ttsid != null && ttsid.length > 0) idBytes = ttsid;
            enqueuePcm(message, idBytes, "3".getBytes(), 2);
        }

        public void enqueuePcm(byte[] data, byte[] ttsId, byte[] focusGain, int priority) {
            // byte[] has limitation, split to smaller pcm
            // for performance
            TtsPcm ttsPcm = null;
            // Before start() the queue is null, and the data is silently dropped.
            if (queue != null) {
                // Chunks over 3200 bytes, which is 100 ms at 16 kHz mono 16-bit, are split.
                // Example: 7000 bytes become pieces of 3200, 3200 and 600, offered in order with
                // the same id, gain and priority.
                if (data.length > 3200) {
                    for (int i = 0; i < data.length; i += 3200) {
                        int end = 3200 + i;
                        if (end >= data.length) end = data.length;
                        byte[] item = Arrays.copyOfRange(data, i, end);
                        ttsPcm = new TtsPcm(item, ttsId, focusGain);
                        queue.offer2(ttsPcm, priority);
                    }
                } else {
                    ttsPcm = new TtsPcm(data, ttsId, focusGain);
                    queue.offer2(ttsPcm, priority);
                }
                // Only a zero-length item, an end marker, adds its id to the saved list, because
                // split data never ends with an empty piece.
                if (!ttsPcm.ttsId.equals("") && ttsPcm.getLength() == 0) {
                    startTtsTrack(ttsPcm.ttsId);
                }
            }
        }

        public void release() {
            // Clearing and signalling, followed by a join of up to 100 ms, give the play thread a
            // chance to leave its loop. It is interrupted in any case, and start() must have run,
            // or the queue is null.
            queue.clear2();
            queue.signal();
            try {
                playThread.join(100);
                playThread.interrupt();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        private void sleepForSync() throws InterruptedException {
            long t = System.currentTimeMillis() - startTime;
            // play time of written bytes: 16k mono 16bit is 32 bytes per ms
            long total = writtenBytes / 32;
            // Example: 64000 bytes written is 2000 ms of audio. If 1500 ms have passed since
            // startTime, the thread sleeps 500 ms, and a negative result sleeps 0.
            long time2sleep = total - t;
            AILog.e("PlayerNode", "sleep " + time2sleep + " ms for sync with onComplete");
            Thread.sleep(time2sleep > 0 ? time2sleep : 0);
        }

        public SpeakerChannel(boolean isPrimary, String name) {
            // Only fields are set here. start() creates the queue and thread and must run before
            // enqueueing, shutup or release.
            this.isPrimary = false;
            this.writtenBytes = 0;
            this.curTtsId = "-1";
            this.mediaPlayer = null;
            urlQueue = new ArrayList<String>();
            this.isPrimary = isPrimary;
            this.name = name;
        }

        /**
         * Guards urlQueue between enqueuing callers, the play thread's STOP handling, and the
         * completion and failure paths in playUrl.
         */
        private final Object lock = new Object();

        /**
         * 停止一个特定的ID, 如果是0的话, 停止当前ID.
         */
        public void shutup(String ttsId) {
            AILog.e("PlayerNode", "shutup, ttsId:" + ttsId
                    + ", mCurTtsId:" + curTtsId + ", " + queue.describe());
            // Cutting the current utterance leaves queued items in place. Its id is untracked, the
            // acknowledge probe is sent, the track is flushed and volumes are recomputed. Unlike
            // STOP, this publishes no sys.player.end.
            if (ttsId.equals("0")) {
                stopTtsTrack(curTtsId);
                // reset current play ttsId
                queue.acknowledge(new TtsPcm(emptyBytes, "-1"));
                curTtsId = "-1";
                resetTrack();
                playing = false;
                updateSpeakerVolume(audioFocus.getActiveType());
            } else {
                // remove queued ttsId
                stopTtsTrack(ttsId);
                // A probe with null data matches by id alone, so every queued chunk of that id is
                // removed.
                queue.removeItem(new TtsPcm(null, ttsId));
                if (ttsId.equals(curTtsId)) {
                    curTtsId = "-1";
                    resetTrack();
                    playing = false;
                    updateSpeakerVolume(audioFocus.getActiveType());
                }
            }
        }
    }


    /**
     * Focus changes are deferred onto bus timers, and both timers are killed before a new one is
     * set, so only the latest request or abandon runs. activeType takes the requested type when
     * the request timer fires and becomes 0 as soon as abandon is called.
     */
    private class AudioFocusController {

        /**
         * Holds the stream type. It is passed to requestAudioFocus and sent as the payload of the
         * mute and unmute messages.
         */
        private int focusType = AudioManager.STREAM_ALARM;
        private long requestTimer = -1;
        private long abandonTimer = -1;
        private int activeType = 0;

        /**
         * Focus changes from the system are only logged and never alter playback.
         */
        private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    default:
                        AILog.d("PlayerNode", "aios audio - audio focus type: " + focusType + ", change: " + focusChange);
                        break;
                }
            }
        };

        public AudioFocusController(int focusType) {
            this.focusType = focusType;
        }

        public int getActiveType() {
            return activeType;
        }

        public boolean requestFocus(final int type) {
            AILog.e("PlayerNode","<request><><>---"+type);
            // A request for the type already active is skipped. The new type becomes active only
            // when the zero-delay timer runs, so repeated calls before then reschedule it. True is
            // returned in every case.
            if (activeType != type) {
                if (bc != null) {
                    bc.killTimer(requestTimer);
                    bc.killTimer(abandonTimer);
                    requestTimer = bc.setTimer(new Runnable() {

                        @Override
                        public void run() {
                            if (!muted || activeType != type) {
                                activeType = type;
                                muted = true;
                                //mute dds
                                AILog.i("PlayerNode", "mute stream, send com.quavador.dds.mute");
                                bc.publish("com.quavador.dds.mute", "" + focusType);
                                audioManager.requestAudioFocus(focusListener, focusType, type);
                            }
                            AILog.e("PlayerNode","<><><>---0:"+channels[0].isPlaying()+"1:"+channels[1].isPlaying()+"2:"+channels[2].isPlaying());
                        }
                    }, 0);
                }
            }
            return true;
        }

        public boolean abandonFocus(int delay) {
            AILog.e("PlayerNode", "<abandon><><>---" + activeType);
            // activeType is reset at once so that a following request for any nonzero type goes
            // through. Unmute and abandon happen only after delay ms, and only if a mute was sent.
            if (activeType != 0) {
                activeType = 0;
                if (bc != null) {
                    bc.killTimer(requestTimer);
                    bc.killTimer(abandonTimer);
                    AILog.d("PlayerNode", "aios audio - set abandon timer " + System.currentTimeMillis() + ", delay: " + delay);
                    abandonTimer = bc.setTimer(new Runnable() {

                        @Override
                        public void run() {
                            AILog.d("PlayerNode", "aios audio - run abandon timer " + System.currentTimeMillis());
                            if (muted) {
                                muted = false;
                                //notify dds to unmute
                                AILog.i("PlayerNode", "unmute stream, send com.quavador.dds.unmute");
                                bc.publish("com.quavador.dds.unmute", "" + focusType);
                                audioManager.abandonAudioFocus(focusListener);
                            }
                        }
                    }, delay);
                }
            }
            return true;
        }
    }

    private void updateSpeakerVolume(int focusGain) {
        boolean incomming = false;
        boolean dialogActive = inDialog;
        // Walks channels 2 and then 1. A channel is at full volume only while no dialog is active
        // and no higher channel is playing. Example: with no dialog and both playing, channel 2
        // gets maxVolume, then channel 1 gets 0.
        for (int i = channels.length - 1; i > 0; i--) {
            if (!dialogActive && !incomming){
                channels[i].setVolume(maxVolume);
            } else{
                channels[i].setVolume(0);
            }
            if (channels[i].isPlaying()){
                incomming = true;
            }
        }
        // Channel 0's volume is only changed here during a dialog.
        if (dialogActive){
            channels[0].setVolume(maxVolume);
        }
        AudioFocusController focus;
        if (dialogActive){
            // During a dialog the focus request type is forced to AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
            // no matter what focusGain was passed in.
            focusGain = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
            focus = audioFocus;
        }
        else if (incomming){
            focus = audioFocus;
        }
        else{
            focus = null;
            focusGain = 0;
        }
        if (audioFocus == focus){
            audioFocus.requestFocus(focusGain);
        }
        else{
            audioFocus.abandonFocus(200);
        }
        AILog.d("PlayerNode", "aios audio - speaking: " + incomming
                + ", incoming:" + ", music: " + audioFocus.getActiveType() + " isInDialog: " + inDialog);
    }


    private synchronized void startTtsTrack(String ttsId) {
        // Synchronized on the node, together with stopTtsTrack, so read-modify-write cycles on the
        // preference do not interleave.
        if (ttsId.equals("0") || ttsId.equals("-1")) {
            AILog.d("PlayerNode", "[startTtsTrack] ttsId:" + ttsId + " invalid");
            return;
        }

        String savedIds = PrefUtil.getString(context, "speaking_ttsid");
        // Ids are stored space-terminated in one preference string and matched with a space on
        // both sides, so "12 " does not match inside "112 ". Duplicates are skipped.
        if (!(" " + savedIds).contains(" " + ttsId + " ")) {
            // Example: a saved value of "12 " plus id 34 becomes "12 34 ".
            savedIds += ttsId + " ";
        } else {
            AILog.i("PlayerNode", "[startTtsTrack] ttsId:" + ttsId + "is already on track");
            return;
        }
        PrefUtil.setString(context, "speaking_ttsid", savedIds);

    }

    private synchronized void stopTtsTrack(String ttsId) {

        if (ttsId.equals("0") || ttsId.equals("-1")) {
            AILog.d("PlayerNode", "[stopTtsTrack] ttsId:" + ttsId + " invalid");
            return;
        }
        String savedIds = PrefUtil.getString(context, "speaking_ttsid");
        // Ids are matched with a space on both sides, so only an exact "id " entry passes here and
        // is removed below.
        if (savedIds.length() == 0 || !(" " + savedIds).contains(" " + ttsId + " ")) {
            AILog.i("PlayerNode", "[stopTtsTrack] ttsId:" + ttsId + "is not on track");
            return;
        }

        AILog.i("PlayerNode", "[stopTtsTrack] ttsId:" + ttsId + " un-track and notify");
        // Example: a saved value of "12 34 " with id 12 becomes " 34 " after replace and "34 "
        // once the leading space is dropped.
        savedIds = (" " + savedIds).replace(" " + ttsId + " ", " ").substring(1);
        PrefUtil.setString(context, "speaking_ttsid", savedIds);
        // speak.end is published only for ids that were actually tracked.
        if (bc != null) {
            bc.publish("speak.end", ttsId);
        }
    }

    private void stopSavedTracks() {
        String savedIds = PrefUtil.getString(context, "speaking_ttsid");

        if (savedIds.length() == 0) {
            return;
        }

        // Each id goes through stopTtsTrack, which rewrites the preference and publishes speak.end
        // one id at a time.
        String[] ids = savedIds.split(" ");
        for (String id : ids) {
            stopTtsTrack(id);
        }
    }
}

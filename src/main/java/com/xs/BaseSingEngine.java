/*
 * Runs one native evaluation session at a time. begin() ends any earlier recording, waits for its
 * worker, renews the engine when an error flagged it, and starts a session with mStartCfg. A
 * worker thread then feeds audio from the microphone (record) or from a file (startWithPCM) and
 * ends the session. The caller must prepare the configs first: setNewCfg before createEngine, and
 * setStartCfg with a request object before start. Callers and the worker share the recording state
 * only through StreamAudioRecorder, whose flag stop and cancel clear.
 */
package com.xs;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.constraint.AudioTypeEnum;
import com.constraint.CoreProvideTypeEnum;
import com.constraint.OffLineSourceEnum;
import com.tt.SSound;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 评测引擎基类: builds the init and start configs, records the microphone (16 kHz mono 16-bit) into a
 * WAV while feeding the native layer (SSound), plays recordings back, and hands every JSON string of the
 * native layer to ssoundCallBack.
 */
public abstract class BaseSingEngine {

    private static final String TAG = "BaseSingEngine";
    private static final int SAMPLE_RATE = 16000;
    /**
     * 32000 bytes per second of 16-bit mono audio, which makes CHUNK 3200 bytes.
     */
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;
    /** 100 ms of audio, the size of each read from the microphone and each feed */
    private static final int CHUNK = BYTES_PER_SECOND / 10;

    private final Context mContext;
    protected JSONObject mStartCfg;
    /**
     * Init config given to ssound_new; it is kept so that an engine flagged by an error can be
     * recreated from it.
     */
    private JSONObject mNewCfg;
    protected StreamAudioRecorder mStreamAudioRecorder = new StreamAudioRecorder();
    protected ResultListener mResultListener;
    /** the server type's value, "cloud" or "native" */
    protected String mResultTag = CoreProvideTypeEnum.CLOUD.getValue();
    /** handle of the native engine, 0 before createEngine */
    protected long mEngineState;

    private boolean mOpenVad;
    private String mVadRes;
    private int mFrontVadTime;
    private int mBackVadTime;
    private String mNativeRes;
    private AudioTypeEnum mAudioType = AudioTypeEnum.WAV;
    private int mLogLevel;
    /**
     * Set by updateWssUrl and cleared by createEngine; the next begin() reads it to delete and
     * recreate the engine.
     */
    private volatile boolean mRenewEngine;
    /**
     * The last worker started; begin() joins it, so a new session does not start while the old
     * worker still feeds the engine.
     */
    private Thread mWorker;
    /**
     * One callback object, passed to every session that begin() starts.
     */
    private final SSound.Callback mCallback = this::ssoundCallBack;

    protected BaseSingEngine(Context context) {
        mContext = context;
    }

    /**
     * 评测底层反馈回调
     */
    protected abstract void ssoundCallBack(String result);

    /**
     * An error drops the cloud link: the next start opens the engine again from the init config.
     */
    protected void updateWssUrl(String result) {
        Log.w(TAG, "updateWssUrl: " + result);
        mRenewEngine = true;
    }

    /**
     * Ends the session with the errId and error of a native error result.
     */
    protected void buildEndResult(String result) {
        try {
            JSONObject error = new JSONObject(result);
            // When a key is absent, optInt gives 0 and optString gives an empty string.
            buildEndResult(error.optInt("errId"), error.optString("error"));
        } catch (JSONException e) {
            // A result that is not JSON ends the session with code 70001.
            buildEndResult(70001, "server result string error");
        }
    }

    protected void buildEndResult(int code, String msg) {
        if (mResultListener != null) {
            mResultListener.onEnd(code, msg);
        }
    }

    public void setListener(ResultListener listener) {
        mResultListener = listener;
    }

    public void setServerType(CoreProvideTypeEnum type) {
        mResultTag = type.getValue();
    }

    /**
     * @param vadRes the VAD resource file in the assets
     */
    public void setOpenVad(boolean open, String vadRes) {
        mOpenVad = open;
        mVadRes = vadRes;
    }

    /** 前端静音检测时间(ms): no speech for this long gives onFrontVadTimeOut */
    public void setFrontVadTime(int ms) {
        mFrontVadTime = ms;
    }

    /** 后端静音检测时间(ms): silence this long after speech stops the recording */
    public void setBackVadTime(int ms) {
        mBackVadTime = ms;
    }

    /**
     * Unzips the native resource zip from the assets (once, checked by MD5) for the native server type.
     */
    public void setNativeZip(String zipName) {
        // The unzipped directory's path is later written as the "native" key by buildInitJson.
        File dir = new ZipMD5Manager(mContext).unzipResourceFile(zipName, OffLineSourceEnum.SOURCE_BOTH,
                () -> Log.e(TAG, "setNativeZip: cannot unzip " + zipName));
        mNativeRes = dir.getAbsolutePath();
    }

    public JSONObject buildInitJson(String appKey, String secretKey) throws JSONException {
        // Front and back times go in as set, 0 when never set. org.json drops "res" when mVadRes
        // is null.
        JSONObject cfg = new JSONObject()
                .put("appKey", appKey)
                .put("secretKey", secretKey)
                .put("coreProvideType", mResultTag)
                .put("vad", new JSONObject()
                        .put("enable", mOpenVad ? 1 : 0)
                        .put("res", mVadRes)
                        .put("frontTime", mFrontVadTime)
                        .put("backTime", mBackVadTime));
        // The native key appears only after setNativeZip has been called.
        if (mNativeRes != null) {
            cfg.put("native", mNativeRes);
        }
        return cfg;
    }

    public void setNewCfg(JSONObject cfg) {
        mNewCfg = cfg;
    }

    public void setAudioType(AudioTypeEnum type) {
        mAudioType = type;
    }

    public void setLogLevel(int level) {
        mLogLevel = level;
    }

    public void createEngine() throws JSONException {
        // Writes logLevel into the caller's config object itself, so setLogLevel only takes effect
        // if it is called before this.
        mNewCfg.put("logLevel", mLogLevel);
        // Replaces the handle without deleting an earlier engine; begin() deletes the old one
        // before it calls this.
        mEngineState = SSound.ssound_new(mNewCfg.toString(), mContext);
        mRenewEngine = false;
    }

    public JSONObject buildStartJson(String userId, JSONObject request) throws JSONException {
        // The audio block states the format that record() and startWithPCM feed: 16000 Hz, one
        // channel, two bytes per sample. audioType follows setAudioType and is WAV by default.
        return new JSONObject()
                .put("app", new JSONObject().put("userId", userId))
                .put("audio", new JSONObject()
                        .put("audioType", mAudioType.getValue())
                        .put("sampleRate", SAMPLE_RATE)
                        .put("channel", 1)
                        .put("sampleBytes", 2))
                .put("request", request);
    }

    public void setStartCfg(JSONObject cfg) {
        mStartCfg = cfg;
    }

    /**
     * Records the microphone and evaluates it; a recording in progress is cancelled first.
     */
    public void start() throws JSONException {
        if (!begin()) {
            return;
        }
        // Example: refText "hi" gives 4400 ms, so 4400 × 32000 / 1000 = 140800 bytes.
        long maxBytes = maxRecordMs() * BYTES_PER_SECOND / 1000;
        // Reset before the flag is set, so a cancel of the previous recording does not drop this
        // one's result.
        mStreamAudioRecorder.mCancelled = false;
        mStreamAudioRecorder.mIsRecording.set(true);
        mWorker = new Thread(() -> record(maxBytes), "SingEngine-record");
        mWorker.start();
    }

    /**
     * Evaluates a recorded file instead of the microphone: a WAV, or raw 16 kHz mono 16-bit PCM.
     */
    public void startWithPCM(String path) throws JSONException {
        if (!begin()) {
            return;
        }
        // mIsRecording is never set here, so stop() and cancel() have no effect on a file feed.
        mWorker = new Thread(() -> {
            try {
                byte[] pcm = Files.readAllBytes(new File(path).toPath());
                // Starts past the 44-byte header of a WAV and feeds 3200-byte chunks; the last
                // chunk may be shorter.
                for (int at = headerSize(pcm); at < pcm.length; at += CHUNK) {
                    byte[] chunk = Arrays.copyOfRange(pcm, at, Math.min(pcm.length, at + CHUNK));
                    SSound.ssound_feed(mEngineState, chunk, chunk.length);
                }
            } catch (Exception e) {
                Log.e(TAG, "startWithPCM: " + path, e);
            }
            // Runs even after a read failure, so the native session started in begin() is still
            // ended.
            SSound.ssound_stop(mEngineState);
        }, "SingEngine-pcm");
        mWorker.start();
    }

    /** Ends what still runs, renews the engine after an error and starts a native session. */
    private boolean begin() throws JSONException {
        // cancel() only acts on a microphone recording; the join below then waits for any worker,
        // including a file feed, to finish.
        cancel();
        Thread worker = mWorker;
        // A worker joining itself would wait forever, so a begin called on that thread skips the
        // join.
        if (worker != null && worker != Thread.currentThread()) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; the flag is restored and the session begins
                // anyway.
                Thread.currentThread().interrupt();
            }
        }
        // Without mNewCfg, a flagged engine is kept as it is.
        if (mRenewEngine && mNewCfg != null) {
            SSound.ssound_delete(mEngineState);
            createEngine();
        }
        // String.valueOf sends "null" when no start config was set. Any non-zero code aborts the
        // start without onBegin.
        if (SSound.ssound_start(mEngineState, String.valueOf(mStartCfg), mCallback) != 0) {
            return false;
        }
        if (mResultListener != null) {
            mResultListener.onBegin();
        }
        return true;
    }

    /** 最长录音时间: 4 s, and 0.2 s more for each character of the reference text (or longest option). */
    private long maxRecordMs() {
        // Needs a request object in mStartCfg; a missing refText counts as 0 characters.
        JSONObject request = mStartCfg.optJSONObject("request");
        int chars = request.optString("refText").length();
        JSONArray im = request.optJSONArray("im");
        // For choices in im, the longest text sets the length. Example: refText "hello" with im
        // texts "hi" and "good morning" counts 12, giving 6400 ms.
        for (int i = 0; im != null && i < im.length(); i++) {
            chars = Math.max(chars, im.optJSONObject(i).optString("text").length());
        }
        return 4000 + 200L * chars;
    }

    private void record(long maxBytes) {
        AudioRecord recorder = null;
        long bytes = 0;
        try (RandomAccessFile wav = new RandomAccessFile(getWavPath(), "rw")) {
            // Truncated first, so bytes of a longer earlier recording do not stay behind the new
            // data.
            wav.setLength(0);
            // A header with size 0 holds the place; the real sizes are written over it at the end.
            wav.write(wavHeader(0));
            // The buffer holds at least two chunks, 6400 bytes, unless the platform minimum is
            // larger.
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(CHUNK * 2, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
            recorder.startRecording();
            if (mResultListener != null) {
                mResultListener.onReady();
            }
            byte[] buffer = new byte[CHUNK];
            while (mStreamAudioRecorder.mIsRecording.get()) {
                int n = recorder.read(buffer, 0, buffer.length);
                // A read of 0 is not an error: nothing is written and the loop goes on. A negative
                // code ends the recording as a normal stop.
                if (n < 0) {
                    Log.e(TAG, "record: AudioRecord.read " + n);
                    break;
                }
                wav.write(buffer, 0, n);
                bytes += n;
                if (mResultListener != null) {
                    // The buffer is handed out as it is and overwritten by the next read; only its
                    // first n bytes are new.
                    mResultListener.onRecordingBuffer(buffer, n);
                }
                SSound.ssound_feed(mEngineState, buffer, n);
                // The chunk that crosses the limit is still fed. compareAndSet then clears the
                // flag and reports the timeout just once. If stop or cancel cleared the flag
                // first, no timeout is reported.
                if (bytes >= maxBytes && mStreamAudioRecorder.mIsRecording.compareAndSet(true, false)
                        && mResultListener != null) {
                    mResultListener.onRecordLengthOut();
                }
            }
            wav.seek(0);
            // The real data size replaces the placeholder. Example: 6.2 s of audio gives 198400
            // data bytes and a RIFF size of 198436.
            wav.write(wavHeader((int) bytes));
        } catch (Exception e) {
            Log.e(TAG, "record", e);
        } finally {
            // Cleared in every case, so cancel() and a later begin() see no recording in progress.
            mStreamAudioRecorder.mIsRecording.set(false);
            if (recorder != null) {
                recorder.release();
            }
        }
        // Also reached after a caught exception, so the native session still ends: by cancel when
        // cancel() set mCancelled, and by stop otherwise.
        if (mStreamAudioRecorder.mCancelled) {
            SSound.ssound_cancel(mEngineState);
        } else {
            SSound.ssound_stop(mEngineState);
        }
        if (mResultListener != null) {
            // onRecordStop comes after the native stop or cancel in either case.
            mResultListener.onRecordStop();
        }
    }

    /** 停止录音并评测 */
    public void stop() {
        // Only clears the flag and waits for nothing. The worker finishes its current read, feeds
        // it, and then stops the session.
        mStreamAudioRecorder.mIsRecording.set(false);
    }

    /** 取消录音, no result */
    public void cancel() {
        // There is nothing to cancel unless the microphone is recording.
        if (mStreamAudioRecorder.mIsRecording.get()) {
            // mCancelled is written before the flag clears, so the worker that sees the loop end
            // also sees the cancel.
            mStreamAudioRecorder.mCancelled = true;
            mStreamAudioRecorder.mIsRecording.set(false);
        }
    }

    /** 释放引擎 */
    public void delete() {
        cancel();
        // Does not wait for the worker; a handle of 0 afterwards marks that there is no engine.
        SSound.ssound_delete(mEngineState);
        mEngineState = 0;
    }

    /** The WAV of the last recording. */
    public String getWavPath() {
        // Every recording overwrites this single file in the app's internal files dir.
        return new File(mContext.getFilesDir(), "record.wav").getAbsolutePath();
    }

    public void playback() {
        playback(getWavPath());
    }

    /**
     * Plays a WAV or raw 16 kHz mono 16-bit PCM file, then calls onPlayCompeleted.
     */
    public void playback(String path) {
        // Each call starts a thread of its own, so calls made close together play at the same
        // time.
        new Thread(() -> {
            AudioTrack track = null;
            try {
                byte[] pcm = Files.readAllBytes(new File(path).toPath());
                track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(CHUNK * 2, AudioTrack.getMinBufferSize(SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)), AudioTrack.MODE_STREAM);
                track.play();
                int from = headerSize(pcm);
                // In stream mode, write blocks until the data is queued, and stop() then lets what
                // was written finish playing.
                track.write(pcm, from, pcm.length - from);
                track.stop();
            } catch (Exception e) {
                Log.e(TAG, "playback: " + path, e);
            } finally {
                if (track != null) {
                    track.release();
                }
            }
            // Also called after a failed playback, so the listener hears its end as well.
            if (mResultListener != null) {
                mResultListener.onPlayCompeleted();
            }
        }, "SingEngine-play").start();
    }

    private static int headerSize(byte[] file) {
        // Only a 44-byte WAV header is skipped. A file that starts with RIFF is taken to have
        // exactly that layout; any other file is played or fed from byte 0 as raw PCM.
        return file.length >= 44 && new String(file, 0, 4).equals("RIFF") ? 44 : 0;
    }

    private static byte[] wavHeader(int dataBytes) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 + data. The fmt chunk is 16 bytes: format 1 (PCM), 1 channel, 16000 Hz,
        // 32000 bytes/s, block align 2, 16 bits. One second of audio gives a data size of 32000
        // and a RIFF size of 32036.
        b.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(BYTES_PER_SECOND)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataBytes);
        return b.array();
    }

    /**
     * The recording's state: the worker reads the microphone while mIsRecording holds; mCancelled drops
     * the result.
     */
    public static class StreamAudioRecorder {
        /**
         * Atomic, so the length check in record() clears it only if no one else has.
         */
        public final AtomicBoolean mIsRecording = new AtomicBoolean();
        /**
         * Set by cancel() and reset by start().
         */
        volatile boolean mCancelled;
    }

    public interface ResultListener {
        void onBegin();

        void onReady();

        void onResult(JSONObject result);

        /** 实时反馈模式下的中间结果 (and the final one) */
        void onRealTimeEval(JSONObject result);

        void onEnd(int code, String msg);

        void onUpdateVolume(int volume);

        void onFrontVadTimeOut();

        void onBackVadTimeOut();

        void onRecordingBuffer(byte[] data, int size);

        void onRecordStop();

        void onRecordLengthOut();

        void onPlayCompeleted();
    }
}

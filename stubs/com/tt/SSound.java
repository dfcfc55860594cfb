// Stand-in for com.tt.SSound, the evaluation engine's native library and cloud service, which can't be
// had here. It takes the init config, the start config and the audio (16 kHz mono 16-bit PCM), runs a
// plain energy VAD (frame length and level from the VAD file in the assets) and scores what it heard:
// "overall" from the share of voiced frames in the speech and how well the speech's length fits the
// reference text; for the choice core types "index" is the option whose length fits best. It answers
// through the callback with the JSON that SingEngine parses: {"vad_status","sound_intensity"} while audio
// comes, {"errId","error"} on a bad config or request, {"eof":0|1,"result":{..}} for results (partials,
// one a second of audio, only when the request has "feedback").
package com.tt;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class SSound {

    public interface Callback {
        void run(String json);
    }

    private static final int BYTES_PER_SECOND = 32000;
    private static final Map<Long, SSound> ENGINES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    private final JSONObject cfg;
    private final Context context;
    /** the cloud's answers come on their own thread, in order */
    private final ExecutorService cloud = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "SSound-cloud");
        t.setDaemon(true);
        return t;
    });

    // the session between start and stop/cancel
    private Callback cb;
    private JSONObject request;
    private boolean active;
    private boolean vad;
    private int frameBytes, threshold, frontMs, backMs;
    private byte[] pending = new byte[0];
    private long fed, frames, voiced, first, last;
    private boolean frontSent, backSent;

    private SSound(JSONObject cfg, Context context) {
        this.cfg = cfg;
        this.context = context;
    }

    /** Opens an engine for the init config; returns its handle, 0 when the config is no JSON. */
    public static long ssound_new(String initCfg, Context context) {
        try {
            long id = NEXT.getAndIncrement();
            ENGINES.put(id, new SSound(new JSONObject(initCfg), context));
            return id;
        } catch (JSONException e) {
            return 0;
        }
    }

    /** Starts a session; 0, or the errId it also reported through cb. */
    public static int ssound_start(long engine, String startCfg, Callback cb) {
        SSound s = ENGINES.get(engine);
        if (s == null) {
            return error(cb, 40000, "no such engine");
        }
        return s.start(startCfg, cb);
    }

    public static int ssound_feed(long engine, byte[] data, int size) {
        SSound s = ENGINES.get(engine);
        return s == null ? -1 : s.feed(data, size);
    }

    public static int ssound_stop(long engine) {
        SSound s = ENGINES.get(engine);
        return s == null ? -1 : s.stop();
    }

    public static int ssound_cancel(long engine) {
        SSound s = ENGINES.get(engine);
        if (s == null) {
            return -1;
        }
        synchronized (s) {
            s.active = false;
        }
        return 0;
    }

    public static int ssound_delete(long engine) {
        SSound s = ENGINES.remove(engine);
        if (s != null) {
            s.cloud.shutdown();
        }
        return s == null ? -1 : 0;
    }

    public static int ssound_log(long engine, String text) {
        Log.i("SSound", engine + ": " + text);
        return 0;
    }

    private static int error(Callback cb, int errId, String error) {
        try {
            cb.run(new JSONObject().put("errId", errId).put("error", error).toString());
        } catch (JSONException ignored) {
        }
        return errId;
    }

    private synchronized int start(String startCfg, Callback callback) {
        cb = callback;
        JSONObject vadCfg = cfg.optJSONObject("vad");
        try {
            request = new JSONObject(startCfg).getJSONObject("request");
        } catch (JSONException e) {
            return error(cb, 40001, "start config without request");
        }
        String core = request.optString("coreType");
        if (!core.matches("(en|cn)\\.(word|sent|pred|choc)\\.score")) {
            return error(cb, 40002, "unknown coreType: " + core);
        }
        if (cfg.optString("appKey").isEmpty() || cfg.optString("secretKey").isEmpty()) {
            return error(cb, 40003, "appKey or secretKey missing");
        }
        for (String text : texts()) {
            if (text.trim().isEmpty()) {
                return error(cb, 40004, "empty reference text");
            }
        }
        if ("native".equals(cfg.optString("coreProvideType"))
                && !new File(cfg.optString("native"), "eval/" + core.substring(0, 2) + ".res").isFile()) {
            return error(cb, 40005, "native resource missing for " + core);
        }
        vad = vadCfg != null && vadCfg.optInt("enable") == 1;
        Properties p = new Properties();
        if (vad) {
            try (InputStream in = context.getAssets().open(vadCfg.optString("res"))) {
                p.load(in);
            } catch (Exception e) {
                return error(cb, 40006, "vad resource missing");
            }
        }
        frameBytes = BYTES_PER_SECOND * Integer.parseInt(p.getProperty("frame_ms", "20")) / 1000;
        threshold = Integer.parseInt(p.getProperty("threshold", "600"));
        frontMs = vad ? vadCfg.optInt("frontTime") : 0;
        backMs = vad ? vadCfg.optInt("backTime") : 0;
        pending = new byte[0];
        fed = frames = voiced = 0;
        first = last = -1;
        frontSent = backSent = false;
        active = true;
        return 0;
    }

    private synchronized int feed(byte[] data, int size) {
        if (!active) {
            return -1;
        }
        byte[] all = new byte[pending.length + size];
        System.arraycopy(pending, 0, all, 0, pending.length);
        System.arraycopy(data, 0, all, pending.length, size);
        int status = -1;
        int at = 0;
        for (; at + frameBytes <= all.length; at += frameBytes) {
            if (rms(all, at, frameBytes) >= threshold) {
                voiced++;
                first = first < 0 ? frames : first;
                last = frames;
            }
            frames++;
            long ms = frames * frameBytes * 1000 / BYTES_PER_SECOND;
            long silentMs = (frames - 1 - last) * frameBytes * 1000 / BYTES_PER_SECOND;
            if (first < 0 && frontMs > 0 && ms >= frontMs && !frontSent) {
                frontSent = true;
                status = 3;
            } else if (first >= 0 && backMs > 0 && silentMs >= backMs && !backSent) {
                backSent = true;
                status = 2;
            }
        }
        pending = Arrays.copyOfRange(all, at, all.length);
        long before = fed;
        fed += size;
        try {
            JSONObject answer = new JSONObject()
                    .put("sound_intensity", Math.round(20 * Math.log10(Math.max(1, rms(data, 0, size)))));
            if (vad) {
                answer.put("vad_status", status >= 0 ? status : first >= 0 ? 1 : 0);
            }
            cb.run(answer.toString());
            if (active && request.has("feedback") && fed / BYTES_PER_SECOND > before / BYTES_PER_SECOND) {
                post(0);
            }
        } catch (JSONException ignored) {
        }
        return 0;
    }

    private synchronized int stop() {
        if (!active) {
            return -1;
        }
        active = false;
        if (fed == 0) {
            Callback c = cb;
            cloud.execute(() -> error(c, 40007, "no audio"));
        } else {
            post(1);
        }
        return 0;
    }

    /** Scores the audio so far and sends it from the cloud thread. */
    private void post(int eof) {
        String answer;
        try {
            answer = new JSONObject().put("eof", eof).put("result", score()).toString();
        } catch (JSONException e) {
            return;
        }
        Callback c = cb;
        cloud.execute(() -> c.run(answer));
    }

    private JSONObject score() throws JSONException {
        int rank = request.optInt("rank", 100);
        long span = first < 0 ? 0 : last - first + 1;
        double share = span == 0 ? 0 : (double) voiced / span;
        long spokenMs = span * frameBytes * 1000 / BYTES_PER_SECOND;
        String[] texts = texts();
        int best = -1;
        double bestFit = 0;
        for (int i = 0; i < texts.length && spokenMs > 0; i++) {
            double fit = fit(spokenMs, texts[i]);
            if (best < 0 || fit > bestFit) {
                best = i;
                bestFit = fit;
            }
        }
        JSONObject result = new JSONObject()
                .put("overall", Math.round(rank * share * bestFit))
                .put("duration", fed * 1000 / BYTES_PER_SECOND);
        return request.has("im") ? result.put("index", best) : result;
    }

    /** 1 when the speech takes as long as reading the text would (0.4 s an English word, 0.3 s a Chinese character). */
    private double fit(long spokenMs, String text) {
        boolean en = request.optString("coreType").startsWith("en");
        long units = en ? text.trim().split("\\s+").length : text.replaceAll("\\s", "").length();
        long expectedMs = units * (en ? 400 : 300);
        return (double) Math.min(spokenMs, expectedMs) / Math.max(spokenMs, expectedMs);
    }

    /** The reference text, or the texts of the options ("im") for the choice core types. */
    private String[] texts() {
        JSONArray im = request.optJSONArray("im");
        if (im == null) {
            return new String[]{request.optString("refText")};
        }
        String[] texts = new String[im.length()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = im.optJSONObject(i) == null ? "" : im.optJSONObject(i).optString("text");
        }
        return texts;
    }

    private static double rms(byte[] pcm, int from, int length) {
        double sum = 0;
        int n = length / 2;
        for (int i = 0; i < n; i++) {
            int sample = (short) ((pcm[from + 2 * i] & 0xff) | (pcm[from + 2 * i + 1] << 8));
            sum += (double) sample * sample;
        }
        return n == 0 ? 0 : Math.sqrt(sum / n);
    }
}

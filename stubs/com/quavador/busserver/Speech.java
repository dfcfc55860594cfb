// Stand-in for the voice-assistant runtime's speech services (native and cloud in the real SDK):
// TTS (synthesises a plain tone per character as 16 kHz mono 16-bit PCM for LocalPlayerNode, or hands
// the request to LocalTtsNode in external mode), the energy VAD (/local_vad/*), ASR over the recorder
// node's audio (text made from the voiced stretches it heard, utterance PCM saved in CACHE_PATH) and
// the dialog (sys.dialog.start/end, context.input.text). Runs on the bus server's service thread;
// prompts are spoken one after another on a TTS thread of its own.
package com.quavador.busserver;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class Speech {
    private static final int FRAME = 640;          // 20 ms of 16 kHz mono 16-bit
    private static final double VOICED_RMS = 600;  // about -35 dBFS
    private static final int WORD_GAP_MS = 100;

    private final BusServer bus;
    private final boolean externalTts;
    private final long vadTimeout;
    private final String cachePath;

    // TTS settings
    private volatile String speaker = "default";
    private volatile float speed = 1f;
    private volatile int volume = 50;
    private String ttsMode = "local";
    // TTS requests [text, type, ttsId, delay], spoken one after another by the TTS thread; all
    // guarded by ttsQueue
    private final ArrayDeque<String[]> ttsQueue = new ArrayDeque<>();
    private String speaking;
    private boolean spoken, stopped;

    // VAD settings
    private long pauseTime = 500;
    private boolean vadEnabled = true;

    // ASR state of the current utterance
    private boolean listening, speech, recorderOn;
    private long heardMs, silenceMs;
    private int voicedRun, wordMs, gapMs;
    private final List<Integer> words = new ArrayList<>();
    private final ArrayDeque<byte[]> preroll = new ArrayDeque<>();
    private final ByteArrayOutputStream utterance = new ByteArrayOutputStream();
    private byte[] carry = new byte[0];

    // dialog
    private boolean inDialog;
    private String greetingId;

    Speech(BusServer bus, Map<String, String> conf) {
        this.bus = bus;
        externalTts = "external".equals(conf.get("TTS_MODE"));
        String t = conf.get("VAD_TIMEOUT");
        vadTimeout = t != null && t.matches("\\d+") ? Long.parseLong(t) : 10000;
        cachePath = conf.get("CACHE_PATH");
        Thread tts = new Thread(this::ttsLoop, "bus-tts");
        tts.setDaemon(true);
        tts.start();
    }

    byte[][] call(String path, String arg) throws Exception {
        String v = null;
        switch (path) {
            case "/local_tts/getspeaker": v = speaker; break;
            case "/local_tts/getspeed": v = String.valueOf(speed); break;
            case "/local_tts/getvolume": v = String.valueOf(volume); break;
            case "/local_vad/getpausetime": v = String.valueOf(pauseTime); break;
            case "/local_vad/getversion": v = "energy-vad 1.0"; break;
            case "/local_vad/enable": vadEnabled = true; return new byte[0][];
            case "/local_vad/disable": vadEnabled = false; return new byte[0][];
            case "/local_vad/dump":
                v = new JSONObject().put("enabled", vadEnabled).put("pauseTime", pauseTime).put("timeout", vadTimeout)
                        .put("threshold", VOICED_RMS).put("listening", listening).put("speech", speech)
                        .put("heardMs", heardMs).toString();
                break;
            case "/local_vad/setpausetime":
                if (!arg.matches("\\d+")) return new byte[][]{new byte[0], ("bad pause time: " + arg).getBytes()};
                pauseTime = Long.parseLong(arg);
                return new byte[0][];
            default:
                return new byte[][]{new byte[0], ("not implement: " + path).getBytes()};
        }
        return new byte[][]{v.getBytes()};
    }

    void onPublish(String topic, byte[][] parts) throws Exception {
        String[] s = new String[parts.length];
        for (int i = 0; i < parts.length; i++) s[i] = new String(parts[i]);
        String p0 = s.length > 0 ? s[0] : "";
        switch (topic) {
            case "speak":
                String id = s.length > 2 && !s[2].isEmpty() ? s[2] : s.length > 1 ? s[1] : "0";
                int type = s.length > 1 && s[1].matches("[0-3]") ? Integer.parseInt(s[1]) : 1;
                speak(p0, type, id, s.length > 3 && !s[3].isEmpty() ? s[3] : "3");
                break;
            case "shutup": shutup(p0); break;
            case "local_tts.state":
                if (!"busy".equals(new JSONObject(p0).optString("state"))) {
                    String was;
                    synchronized (ttsQueue) {
                        was = speaking;
                    }
                    spoken(null);
                    if (was != null && was.equals(greetingId)) greetingDone();
                }
                break;
            case "sys.player.end":
                String ended = new JSONObject(p0).optString("ttsId");
                spoken(ended);
                if (ended.equals(greetingId)) greetingDone();
                break;
            case "command://sys.tts.setspeaker": speaker = new JSONObject(p0).optString("value", speaker); break;
            case "command://sys.tts.setspeed": speed = (float) new JSONObject(p0).optDouble("value", speed); break;
            case "command://sys.tts.setvolume": volume = new JSONObject(p0).optInt("value", volume); break;
            case "command://sys.tts.setmode": // only a cloud would switch; recorded
                ttsMode = new JSONObject(p0).optString("value", ttsMode);
                android.util.Log.i("BusSpeech", "tts mode " + ttsMode);
                break;
            case "asr.ctrl":
                if (p0.equals("start")) listen();
                else if (p0.equals("stop") && listening) end(false);
                else if (p0.equals("cancel") && listening) cancel();
                break;
            case "recorder.ctrl": if (p0.equals("stopall")) recorderOn = false; break;
            case "recorder.stream.data": if (listening && parts.length > 0) feed(parts[0]); break;
            case "dialog.ctrl":
                if (p0.equals("start")) openDialog(true);
                else if (p0.equals("close")) closeDialog();
                break;
            case "input.text": if (inDialog) inputText(p0); break;
            case "ui.avatar.click":
                if (p0.equals("press")) openDialog(true);
                else if (p0.equals("release")) { if (listening) end(false); }
                else if (s.length > 1 && !s[1].isEmpty()) {
                    openDialog(false);
                    greetingId = "avatar.click";
                    speak(s[1], 0, greetingId, "3");
                } else if (inDialog) closeDialog();
                else openDialog(true);
                break;
            default:
        }
    }

    // ---- TTS ----

    private void speak(String text, int type, String ttsId, String delay) {
        synchronized (ttsQueue) {
            ttsQueue.add(new String[]{text, String.valueOf(type), ttsId, delay});
            ttsQueue.notifyAll();
        }
    }

    /**
     * Speaks the queued requests in turn: internal mode streams the PCM to LocalPlayerNode at the
     * pace it plays and goes on once the player ended it; external mode hands the text to
     * LocalTtsNode and goes on once that node is no longer busy.
     */
    private void ttsLoop() {
        while (bus.isRunning()) {
            String[] r;
            synchronized (ttsQueue) {
                r = ttsQueue.poll();
                if (r == null) {
                    waitTts(200);
                    continue;
                }
                speaking = r[2];
                spoken = stopped = false;
            }
            try {
                bus.publish("sys.tts.begin", new JSONObject().put("ttsId", r[2]).toString());
                if (externalTts) {
                    bus.publish("local_tts.speak", r[0], r[2]);
                    synchronized (ttsQueue) {
                        while (!spoken && !stopped && bus.isRunning()) waitTts(200);
                    }
                    bus.publish("sys.tts.end", new JSONObject().put("ttsId", r[2]).put("status", stopped ? 1 : 0).toString());
                } else {
                    stream(r);
                }
            } catch (Exception e) {
                android.util.Log.w("BusSpeech", "tts " + e);
            }
            synchronized (ttsQueue) {
                speaking = null;
            }
        }
    }

    private void stream(String[] r) {
        byte[] pcm = synthesize(r[0]);
        byte[][] tail = {r[1].getBytes(), r[2].getBytes(), r[3].getBytes()};
        long start = System.currentTimeMillis();
        // 3200 bytes are 100 ms; each chunk is sent 100 ms before it is due to play
        for (int i = 0; i <= pcm.length; i += 3200) {
            synchronized (ttsQueue) {
                long due = start + i / 32 - 100;
                while (!stopped && System.currentTimeMillis() < due) waitTts(due - System.currentTimeMillis());
                if (stopped) return;
            }
            byte[] chunk = Arrays.copyOfRange(pcm, i, Math.min(pcm.length, i + 3200));
            bus.publish("local_tts.speak.pcm", chunk, tail[0], tail[1], tail[2]);
            if (i + 3200 > pcm.length && chunk.length > 0) {
                bus.publish("local_tts.speak.pcm", new byte[0], tail[0], tail[1], tail[2]);
            }
        }
        // a silent player (DDS mode 0) never ends it; go on a second after it would have
        synchronized (ttsQueue) {
            long until = start + pcm.length / 32 + 1000;
            while (!spoken && !stopped && System.currentTimeMillis() < until) waitTts(until - System.currentTimeMillis());
        }
    }

    private void waitTts(long ms) {
        try {
            ttsQueue.wait(Math.max(1, ms));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The player, or LocalTtsNode (ttsId null), ended what it was given. */
    private void spoken(String ttsId) {
        synchronized (ttsQueue) {
            if (speaking != null && (ttsId == null || ttsId.equals(speaking))) {
                spoken = true;
                ttsQueue.notifyAll();
            }
        }
    }

    /** A short tone per letter or digit (pitch from the character and speaker), a pause otherwise. */
    private byte[] synthesize(String text) {
        int samples = Math.round(16 * 150 / (speed > 0 ? speed : 1));
        double amp = 12000.0 * Math.max(0, Math.min(100, volume)) / 100;
        int base = 120 + Math.abs(speaker.hashCode() % 80);
        int[] cps = text.codePoints().toArray();
        byte[] pcm = new byte[cps.length * samples * 2];
        for (int c = 0; c < cps.length; c++) {
            if (!Character.isLetterOrDigit(cps[c])) continue;
            double f = base + (cps[c] % 12) * 15;
            for (int i = 0; i < samples; i++) {
                double fade = Math.min(1, Math.min(i, samples - i) / 80.0);
                int v = (int) (amp * fade * Math.sin(2 * Math.PI * f * i / 16000));
                int at = (c * samples + i) * 2;
                pcm[at] = (byte) v;
                pcm[at + 1] = (byte) (v >> 8);
            }
        }
        return pcm;
    }

    /** "" stops all, "0" the request being spoken, else the one with that id. */
    private void shutup(String id) {
        synchronized (ttsQueue) {
            ttsQueue.removeIf(r -> id.isEmpty() || r[2].equals(id));
            if (speaking != null && (id.isEmpty() || id.equals("0") || id.equals(speaking))) {
                stopped = true;
                ttsQueue.notifyAll();
            }
        }
    }

    // ---- ASR ----

    private void recorder(boolean on) {
        if (recorderOn != on) bus.publish("recorder.ctrl", on ? "start" : "stop");
        recorderOn = on;
    }

    private void listen() {
        recorder(true);
        listening = true;
        speech = false;
        heardMs = silenceMs = 0;
        voicedRun = wordMs = gapMs = 0;
        words.clear();
        preroll.clear();
        utterance.reset();
        carry = new byte[0];
    }

    private void feed(byte[] pcm) throws Exception {
        byte[] all = new byte[carry.length + pcm.length];
        System.arraycopy(carry, 0, all, 0, carry.length);
        System.arraycopy(pcm, 0, all, carry.length, pcm.length);
        int off = 0;
        for (; off + FRAME <= all.length && listening; off += FRAME) {
            frame(Arrays.copyOfRange(all, off, off + FRAME));
        }
        carry = listening ? Arrays.copyOfRange(all, off, all.length) : new byte[0];
    }

    private void frame(byte[] f) throws Exception {
        double sum = 0;
        for (int i = 0; i + 1 < f.length; i += 2) {
            int v = (short) ((f[i] & 0xff) | (f[i + 1] << 8));
            sum += (double) v * v;
        }
        boolean voiced = Math.sqrt(sum / (f.length / 2)) >= VOICED_RMS;
        heardMs += 20;
        if (!speech) {
            preroll.add(f);
            if (preroll.size() > 15) preroll.poll();
            voicedRun = voiced ? voicedRun + 1 : 0;
            if (voicedRun >= 3) {
                speech = true;
                wordMs = 60;
                for (byte[] p : preroll) utterance.write(p);
                preroll.clear();
                if (vadEnabled) bus.publish("sys.vad.begin", new String[0]);
            } else if (vadEnabled && heardMs >= vadTimeout) {
                timeout();
            }
            return;
        }
        utterance.write(f);
        if (voiced) {
            if (gapMs >= WORD_GAP_MS) {
                words.add(wordMs);
                wordMs = 0;
            } else {
                wordMs += gapMs;
            }
            wordMs += 20;
            gapMs = 0;
            silenceMs = 0;
        } else {
            gapMs += 20;
            silenceMs += 20;
            if (vadEnabled && silenceMs >= pauseTime) end(true);
        }
    }

    /** Ends the utterance with a result; vadEnded when the VAD saw its end. */
    private void end(boolean vadEnded) throws Exception {
        if (speech && wordMs > 0) words.add(wordMs);
        StringBuilder text = new StringBuilder();
        for (int ms : words) {
            if (text.length() > 0) text.append(' ');
            for (int i = 0; i < Math.max(1, Math.round(ms / 200f)); i++) text.append("la");
        }
        if (speech && vadEnded) bus.publish("sys.vad.end", new String[0]);
        finish();
        bus.publish("asr.speech.result", new JSONObject().put("text", text.toString()).toString());
        if (inDialog) {
            if (text.length() > 0) inputText(text.toString());
            listen();
        }
    }

    private void timeout() throws Exception {
        finish();
        bus.publish("local_vad.timeout", new String[0]);
        if (inDialog) closeDialog();
    }

    private void cancel() {
        listening = false;
        recorder(false);
    }

    /** Stops listening and keeps the utterance's audio as the newest file in CACHE_PATH. */
    private void finish() throws Exception {
        listening = false;
        if (!inDialog) recorder(false);
        if (!speech) for (byte[] p : preroll) utterance.write(p);
        if (cachePath == null || cachePath.isEmpty()) return;
        File dir = new File(cachePath);
        dir.mkdirs();
        File[] old = dir.listFiles((d, n) -> n.startsWith("asr_") && n.endsWith(".pcm"));
        if (old != null) for (File o : old) o.delete();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "asr_" + System.currentTimeMillis() + ".pcm"))) {
            utterance.writeTo(out);
        }
    }

    // ---- dialog ----

    private void openDialog(boolean listenNow) {
        if (!inDialog) {
            inDialog = true;
            bus.publish("sys.dialog.start", "{}");
        }
        if (listenNow) listen();
    }

    private void closeDialog() {
        if (!inDialog) return;
        inDialog = false;
        greetingId = null;
        cancel();
        bus.publish("sys.dialog.end", "{}");
    }

    private void greetingDone() {
        greetingId = null;
        if (inDialog) listen();
    }

    private void inputText(String text) throws Exception {
        bus.publish("context.input.text", new JSONObject().put("text", text).toString());
    }
}

package com.quavador.dui.dds.agent;

import com.quavador.dui.BaseNode;
import com.quavador.dui.BusClient;
import com.quavador.dui.dds.DDS;
import com.quavador.dui.dds.DDSTestBase;

import example.UnityHost;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class ASREngineTest extends DDSTestBase {

    private final ASREngine.Callback callback = new ASREngine.Callback() {
        // bufferReceived and rmsChanged fire for every chunk, so each records its event only once.
        @Override
        public void bufferReceived(byte[] buffer) {
            once("buffer");
        }

        @Override
        public void partialResults(String result) {
            events.add("partial " + result);
        }

        @Override
        public void finalResults(String result) {
            events.add("final " + result);
        }

        @Override
        public void beginningOfSpeech() {
            events.add("begin");
        }

        @Override
        public void endOfSpeech() {
            events.add("end");
        }

        @Override
        public void error(String error) {
            events.add("error " + error);
        }

        @Override
        public void rmsChanged(float rmsdB) {
            // 50 dB splits the levels: silence reports "quiet" and the tone reports "loud".
            once(rmsdB > 50 ? "loud" : "quiet");
        }
    };

    private void once(String event) {
        if (!events.contains(event)) {
            events.add(event);
        }
    }

    private ASREngine asr(int vadTimeout) {
        // Events from init and sign-in are cleared, so only the engine's events are counted.
        ASREngine asr = boot(config().addConfig("VAD_TIMEOUT", vadTimeout)).getASREngine();
        events.clear();
        return asr;
    }

    private String finalText() throws Exception {
        await("final result", () -> events.stream().anyMatch(e -> e.startsWith("final ")), 8000);
        String result = events.stream().filter(e -> e.startsWith("final ")).findFirst().get();
        // substring(6) strips "final " and leaves the result JSON.
        return new JSONObject(result.substring(6)).optString("text");
    }

    @Test
    public void spokenInputGivesOneResultAndItsAudioFile() throws Exception {
        // The mic plays 300 ms of silence, then 600 ms of tone, and nothing after.
        UnityHost.mic(speech(activity.getCacheDir(), 300, 600, 0));
        ASREngine asr = asr(15000);
        asr.startListening(callback);
        assertFalse(finalText().isEmpty());
        for (String e : new String[]{"buffer", "quiet", "loud", "begin", "end"}) {
            assertTrue(e + " in " + events, events.contains(e));
        }
        assertTrue(events.toString(), events.indexOf("begin") < events.indexOf("end"));
        // what XianShengSDK.getDiskCacheDir picks: the last file in the external cache dir
        File[] files = activity.getExternalCacheDir().listFiles();
        // Exactly one file is expected, the audio of this utterance.
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().startsWith("asr_") && files[0].length() > 0);
        // After a further 300 ms there is still only one final result.
        UnityHost.waitMs(300);
        assertEquals(events.toString(), 1, events.stream().filter(e -> e.startsWith("final ")).count());
    }

    @Test
    public void silenceTimesOutAndAnEmptyResultIsAnError() throws Exception {
        // With no mic input, an 800 ms VAD timeout ends listening with error 072101.
        ASREngine asr = asr(800);
        asr.startListening(callback);
        awaitEvent("error 072101");

        events.clear();
        asr.startListening(callback);
        // Stopping right after starting gives 072102; the 1 s wait checks that no second error
        // follows.
        asr.stopListening();
        awaitEvent("error 072102");
        UnityHost.waitMs(1000);
        assertEquals(events.toString(), 1, events.stream().filter(e -> e.startsWith("error")).count());
    }

    @Test
    public void stopEndsTheUtteranceEarlyAndCancelDropsTheCallback() throws Exception {
        // A 5 s tone keeps speech going, so the stop comes before speech ends.
        UnityHost.mic(speech(activity.getCacheDir(), 0, 5000, 0));
        ASREngine asr = asr(15000);
        asr.startListening(callback);
        awaitEvent("begin");
        asr.stopListening();
        assertFalse(finalText().isEmpty());

        events.clear();
        asr.startListening(callback);
        awaitEvent("begin");
        asr.cancel();
        // After cancel, the event count must stay the same for 1 s.
        int seen = events.size();
        UnityHost.waitMs(1000);
        assertEquals(events.toString(), seen, events.size());
    }

    @Test
    public void aResultKillsTheTimeoutOfEveryEmptyChunk() throws Exception {
        ASREngine asr = asr(15000);
        asr.startListening(callback);
        BusClient bus = DDS.getInstance().getAgent().getBusClient();
        // Two empty chunks come before the result; the loop below checks that neither leaves a
        // timer behind.
        bus.publish("recorder.stream.data", new byte[0]);
        bus.publish("recorder.stream.data", new byte[0]);
        bus.publish("asr.speech.result", "{\"text\":\"hi\"}");
        awaitEvent("final {\"text\":\"hi\"}");
        // no 072103 timer of the engine is left to fire later
        BusClient asrBus = ReflectionHelpers.<BaseNode>getField(asr, "busNode").getBusClient();
        synchronized (asrBus) {
            for (Object timer : ReflectionHelpers.<List<?>>getField(asrBus, "timerItems")) {
                String owner = ReflectionHelpers.getField(timer, "runnable").getClass().getName();
                // The prefix also matches ASREngine's nested and anonymous classes, such as
                // ASREngine$1.
                assertFalse(owner, owner.startsWith(ASREngine.class.getName()));
            }
        }
    }

    @Test
    public void vadSettingsActOnTheRuntime() throws Exception {
        ASREngine asr = asr(15000);
        // 300 is accepted and read back; -5 is rejected.
        assertTrue(asr.setVadPauseTime(300));
        assertEquals(300, asr.getVadPauseTime());
        assertFalse(asr.setVadPauseTime(-5));
        assertFalse(asr.getVadVersion().isEmpty());
        String enabled = asr.getVadDump();
        assertTrue(asr.disableVad());
        // Disabling changes the dump, and enabling brings back the exact earlier text.
        assertNotEquals(enabled, asr.getVadDump());
        assertTrue(asr.enableVad());
        assertEquals(enabled, asr.getVadDump());
    }

    @Test
    public void recorderRecordsWhileAskedAndStopsOnStopAll() throws Exception {
        ASREngine asr = asr(15000);
        // With VAD off, only the recorder controls below stop the buffers.
        asr.disableVad();
        asr.startListening(callback);
        awaitEvent("buffer");
        DDS.getInstance().getAgent().getBusClient().publish("recorder.ctrl", "stopall");
        // The 300 ms lets buffers already on their way arrive before the clear; then 400 ms must
        // pass with none.
        UnityHost.waitMs(300);
        events.clear();
        UnityHost.waitMs(400);
        assertFalse(events.toString(), events.contains("buffer"));

        DDS.getInstance().getAgent().getBusClient().publish("recorder.ctrl", "start");
        awaitEvent("buffer");
        // The same stop through the call path rather than a publish.
        DDS.getInstance().getAgent().getBusClient().call("/local_recorder/stop_all");
        UnityHost.waitMs(300);
        events.clear();
        UnityHost.waitMs(400);
        assertFalse(events.toString(), events.contains("buffer"));
    }

    @Test
    public void externalRecorderTakesTheFedAudio() throws Exception {
        ASREngine asr = boot(config().addConfig("RECORDER_MODE", "external")).getASREngine();
        Agent agent = DDS.getInstance().getAgent();
        // 100 ms at 16 kHz is 1600 samples, 3200 bytes of raw PCM taken after the 44-byte header.
        byte[] tone = java.util.Arrays.copyOfRange(java.nio.file.Files.readAllBytes(
                speech(activity.getCacheDir(), 0, 100, 0).toPath()), 44, 44 + 3200);
        events.clear();
        agent.feedPcm(tone);
        UnityHost.waitMs(200);
        asr.startListening(callback);
        // A chunk fed before startListening must not reach the callback.
        assertFalse(events.toString(), events.contains("buffer"));
        // Ten more chunks, 100 ms apart, give about 1 s of tone.
        for (int i = 0; i < 10; i++) {
            agent.feedPcm(tone);
            UnityHost.waitMs(100);
        }
        awaitEvent("begin");
        assertTrue(events.toString(), events.contains("buffer") && events.contains("loud"));
        asr.stopListening();
        assertFalse(finalText().isEmpty());
    }
}

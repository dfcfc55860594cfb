/*
 * Drives the speech evaluation engine in cloud and native setups, taking audio from a WAV file
 * either fed as the microphone or passed as a PCM path. The listener turns callbacks into short
 * strings in events, and the tests check which ones appear and their order by index. Each test
 * creates the engine through setServerType, an init config and createEngine, then sets a start
 * config before starting. Voice detection is on with a 300 ms front timeout and a 500 ms back
 * timeout from setUp.
 */
package com.xs;

import com.constraint.CoreProvideTypeEnum;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import example.UnityHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SingEngineTest {

    private static final String SPEECH = "example/hello.wav";
    /**
     * Copy-on-write lets the test thread read the list while callbacks add to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private SingEngine engine;

    @Before
    public void setUp() throws Exception {
        UnityHost.start();
        engine = SingEngine.newInstance(UnityPlayer.currentActivity);
        engine.setListener(new BaseSingEngine.ResultListener() {
            public void onBegin() { }
            public void onReady() { }
            // Keeps only the overall score inside the result object, for score() to read back.
            public void onResult(JSONObject r) { events.add("result " + r.optJSONObject("result").optInt("overall")); }
            public void onRealTimeEval(JSONObject r) { events.add("eval " + r.optInt("eof")); }
            public void onEnd(int code, String msg) { events.add("end " + code); }
            // Volume is reduced to three words: 60 or more is loud, 0 is silent and anything else
            // is volume, so 30 records "volume".
            public void onUpdateVolume(int v) { events.add(v >= 60 ? "loud" : v == 0 ? "silent" : "volume"); }
            public void onFrontVadTimeOut() { events.add("front"); }
            public void onBackVadTimeOut() { events.add("back"); }
            public void onRecordingBuffer(byte[] b, int n) { }
            public void onRecordStop() { events.add("stop"); }
            public void onRecordLengthOut() { events.add("lengthOut"); }
            public void onPlayCompeleted() { events.add("played"); }
        });
        engine.setOpenVad(true, "vad.0.1.bin");
        engine.setFrontVadTime(300);
        engine.setBackVadTime(500);
    }

    private void create(CoreProvideTypeEnum type) throws Exception {
        engine.setServerType(type);
        // The init config is built and set on each call, so create can run again with another
        // server type, as the native test does.
        engine.setNewCfg(engine.buildInitJson("key", "secret"));
        engine.createEngine();
    }

    private void request(String refText) throws Exception {
        // refText is the sentence scored by en.sent.score, with rank 100.
        engine.setStartCfg(engine.buildStartJson("guest",
                new JSONObject().put("coreType", "en.sent.score").put("refText", refText).put("rank", 100)));
    }

    private void awaitEvent(String event) throws InterruptedException {
        // Up to 800 waits of 10 ms, about 8 s, letting the main looper run between checks.
        for (int i = 0; i < 800 && !events.contains(event); i++) {
            UnityHost.waitMs(10);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    private int score() {
        // Takes the first result event; with none it gives -1, so a missing result shows up as a
        // failed score comparison.
        String result = events.stream().filter(e -> e.startsWith("result ")).findFirst().orElse("result -1");
        // 7 is the length of "result ".
        return Integer.parseInt(result.substring(7));
    }

    @Test
    public void speechThenSilenceStopsOnBackVadWithPartialsBeforeTheResult() throws Exception {
        create(CoreProvideTypeEnum.CLOUD);
        UnityHost.mic(new File(SPEECH));
        request("hello world");
        engine.enableRealTimeMode();
        engine.start();
        awaitEvent("end 0");
        int back = events.indexOf("back");
        // Every silent volume report and the first loud one must come before the back timeout.
        assertTrue(events.toString(), events.indexOf("loud") < back && events.lastIndexOf("silent") < back);
        // Recording stops after the back timeout, and speech at the start means the front timeout
        // never fires.
        assertTrue(events.toString(), back < events.indexOf("stop") && !events.contains("front"));
        // A partial with eof 0 comes before the last one with eof 1, and the final result follows
        // that.
        assertTrue(events.toString(), events.indexOf("eval 0") < events.indexOf("eval 1"));
        assertTrue(events.toString(), events.indexOf("eval 1") < events.indexOf("result " + score()));
        assertTrue(events.toString(), score() > 50);
    }

    @Test
    public void silenceTimesOutInFrontThenPastTheMaximumLength() throws Exception {
        create(CoreProvideTypeEnum.CLOUD);
        // No microphone file is set here, and the expected events treat the input as silence.
        request("a");
        engine.start();
        awaitEvent("front");
        // The front timeout leaves recording running; it goes on until the maximum length is
        // reached.
        assertTrue(engine.mStreamAudioRecorder.mIsRecording.get());
        awaitEvent("end 0");
        // The front timeout is reported once only.
        assertEquals(1, events.stream().filter("front"::equals).count());
        assertTrue(events.toString(), events.indexOf("lengthOut") < events.indexOf("stop"));
        // Silence scores 0.
        assertEquals(0, score());
        assertFalse(events.contains("back"));
    }

    @Test
    public void realtimeModeTwiceOrDisabledSendsNoPartials() throws Exception {
        create(CoreProvideTypeEnum.CLOUD);
        request("hello world");
        engine.enableRealTimeMode();
        // Realtime mode is enabled twice, and the run is expected to finish with end 0.
        engine.enableRealTimeMode();
        engine.startWithPCM(SPEECH);
        awaitEvent("end 0");
        engine.enableRealTimeMode();
        // Enabling and then disabling turns realtime off. Across both runs, no partial with eof 0
        // may appear, as checked below.
        engine.disableRealTimeMode();
        engine.startWithPCM(SPEECH);
        awaitEvent("result " + score());
        assertFalse(events.toString(), events.contains("eval 0"));
        // Playing the same file back ends with the played callback.
        engine.playback(SPEECH);
        awaitEvent("played");
    }

    @Test
    public void nativeEvaluationNeedsTheResourceZip() throws Exception {
        create(CoreProvideTypeEnum.NATIVE);
        request("hello world");
        engine.startWithPCM(SPEECH);
        // Without the resource zip, the native run ends with code 40005.
        awaitEvent("end 40005");

        // Reports 1 << 20 = 1048576 blocks total, free and available for the external files
        // folder, so the space check passes.
        ShadowStatFs.registerStats(UnityPlayer.currentActivity.getExternalFilesDir(null), 1 << 20, 1 << 20, 1 << 20);
        engine.setNativeZip("resource.zip");
        create(CoreProvideTypeEnum.NATIVE);
        engine.startWithPCM(SPEECH);
        awaitEvent("end 0");
        assertTrue(score() > 50);

        // Callback text that is not JSON ends the run with code 70001.
        engine.ssoundCallBack("not json");
        awaitEvent("end 70001");
    }
}

package com.quavador.dui.dds.agent;

import com.quavador.dui.dds.DDS;
import com.quavador.dui.dds.DDSMode;
import com.quavador.dui.dds.DDSTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TTSEngineTest extends DDSTestBase {

    private final TTSEngine.Callback callback = new TTSEngine.Callback() {
        @Override
        public void beginning(String ttsId) {
            events.add("begin " + ttsId);
        }

        @Override
        public void received(byte[] audio) {
            // received fires for every audio chunk, so "pcm" is recorded once.
            if (!events.contains("pcm")) {
                events.add("pcm");
            }
        }

        @Override
        public void end(String ttsId, int state) {
            events.add("end " + ttsId + " " + state);
        }

        @Override
        public void error(String error) {
            events.add("error " + error);
        }
    };

    private TTSEngine tts() throws Exception {
        TTSEngine tts = boot(config()).getTTSEngine();
        tts.setListener(callback);
        events.clear();
        return tts;
    }

    @Test
    public void settingsAreReadBack() throws Exception {
        TTSEngine tts = tts();
        tts.setSpeaker("xiaoyan");
        tts.setVolume(80);
        tts.setSpeed(1.5f);
        tts.setMode(TTSEngine.CLOUD);
        // Only speaker, volume and speed are read back; the mode is just set twice.
        tts.setMode(TTSEngine.LOCAL);
        assertEquals("xiaoyan", tts.getSpeaker());
        assertEquals(80, tts.getVolume());
        assertEquals(1.5f, tts.getSpeed(), 0);
    }

    @Test
    public void promptsArePlayedAndEndInOrder() throws Exception {
        TTSEngine tts = tts();
        tts.speak("ab", 1, "t1", 3);
        // The two-argument speak reports "7" as its ttsId.
        tts.speak("cd", 7);
        awaitEvent("end 7 0");
        // begin t1 comes first and pcm second, so audio follows begin; state 0 marks a prompt that
        // played to its end.
        assertEquals(events.toString(), 0, events.indexOf("begin t1"));
        assertEquals(events.toString(), 1, events.indexOf("pcm"));
        assertTrue(events.toString(), events.indexOf("end t1 0") < events.indexOf("end 7 0"));
    }

    @Test
    public void shutupStopsThePrompts() throws Exception {
        TTSEngine tts = tts();
        DDS.getInstance().getAgent().subscribe("sys.player.begin", messages);
        tts.speak("abcdefghijklmnopqrst", 1, "long", 3);
        awaitEvent("sys.player.begin {\"ttsId\":\"long\"}");
        // shutup("") ends the playing prompt with state 1.
        tts.shutup("");
        awaitEvent("end long 1");

        events.clear();
        tts.speak("abcdefghijklmnopqrst", 1, "a", 3);
        awaitEvent("begin a");
        tts.shutup("0");
        tts.speak("bc", 1, "b", 3);
        awaitEvent("end b 0");
        // Stopped by shutup("0"), "a" never ends with state 0.
        assertFalse(events.toString(), events.contains("end a 0"));

        events.clear();
        tts.speak("abcdefghijklmnopqrst", 1, "c", 3);
        awaitEvent("begin c");
        tts.shutup("c");
        tts.speak("bc", 1, "d", 3);
        awaitEvent("end d 0");
        // shutup with the prompt's own id stops it in the same way.
        assertFalse(events.toString(), events.contains("end c 0"));
    }

    @Test
    public void aUrlOffThePrimaryChannelEndsAndGivesUpTheFocus() throws Exception {
        tts();
        Agent agent = DDS.getInstance().getAgent();
        agent.subscribe("com.quavador.dds.unmute", messages);
        String url = speech(activity.getCacheDir(), 0, 300, 0).getPath();
        // A file path published on "local_tts.speak.url" plays, ends with 0, and is followed by an
        // unmute message.
        agent.getBusClient().publish("local_tts.speak.url", url, "1", "u1", "3");
        awaitEvent("end u1 0");
        await("unmute", () -> events.stream().anyMatch(e -> e.startsWith("com.quavador.dds.unmute")), 5000);
    }

    @Test
    public void silentModeKeepsThePlayerQuiet() throws Exception {
        TTSEngine tts = tts();
        DDS.getInstance().getAgent().setDDSMode(DDSMode.TTS_SILENCE);
        tts.speak("ab", 1, "quiet", 3);
        // In TTS_SILENCE, begin still fires but no end comes within 800 ms; back in TTS_NORMAL a
        // new prompt ends.
        awaitEvent("begin quiet");
        example.UnityHost.waitMs(800);
        assertFalse(events.toString(), events.contains("end quiet 0"));
        DDS.getInstance().getAgent().setDDSMode(DDSMode.TTS_NORMAL);
        tts.speak("ab", 1, "loud", 3);
        awaitEvent("end loud 0");
    }

    @Test
    public void externalTtsHandsRequestsToTheApp() throws Exception {
        TTSEngine tts = boot(config().addConfig("TTS_MODE", "external")).getTTSEngine();
        tts.setListener(callback);
        Agent agent = DDS.getInstance().getAgent();
        agent.setTTSRequestListener(new TTSRequestListener() {
            @Override
            public void onStart(String id, String text) {
                events.add("onStart " + id + " " + text);
            }

            @Override
            public void onStop() {
                events.add("onStop");
            }
        });
        tts.speak("first", 1, "x1", 3);
        tts.speak("second", 1, "x2", 3);
        awaitEvent("onStart x1 first");
        example.UnityHost.waitMs(200);
        // In external mode only one request is handed to the app at a time; x2 waits for
        // notifyTTSEnd.
        assertTrue(events.toString(), !events.contains("onStart x2 second"));
        agent.notifyTTSEnd();
        awaitEvent("onStart x2 second");
        awaitEvent("end x1 0");
        // shutup ends the pending x2 with state 1 and calls onStop.
        tts.shutup("");
        awaitEvent("end x2 1");
        assertTrue(events.contains("onStop"));
    }
}

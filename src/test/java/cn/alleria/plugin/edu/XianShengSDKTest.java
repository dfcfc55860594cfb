/*
 * Drives the XianShengSDK entry points and checks what they report, as the ordered text messages
 * collected in UnityPlayer.messages. expect() walks that list with the cursor seen, so each test
 * checks its messages in order while ignoring any others in between. The audio comes from the WAV
 * files under example, given to UnityHost.mic before a recording. The @After hook cancels any
 * evaluation a test leaves running.
 */
package cn.alleria.plugin.edu;

import com.quavador.dui.dds.DDS;
import com.quavador.dui.dds.DDSTestBase;
import com.quavador.dui.dds.agent.Agent;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import example.UnityHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The game's calls on the edu plug-in; each test waits for the UnitySendMessage lines its job sends.
 */
public class XianShengSDKTest extends DDSTestBase {
    private static final File HELLO = new File("example/hello.wav");
    private static final File SILENCE = new File("example/silence.wav");
    /**
     * A positive whole number without a leading zero, so a score of 0 does not match; the timeout
     * case checks its 0 literally.
     */
    private static final String SCORE = "([1-9][0-9]*)";
    /** messages before this index were matched already */
    private int seen;

    @After
    public void stopEngine() {
        // Ends any evaluation still running, so it cannot send messages during the next test.
        XianShengSDK.Cancel();
    }

    /**
     * Waits until these messages ("object method text", regular expressions) come in this order
     * after the ones matched before; returns the last one.
     */
    private String expect(String... messages) {
        String last = null;
        for (String message : messages) {
            // The label names the pattern and the messages already matched; 20000 is the wait
            // given to each pattern.
            await(message + " after " + UnityPlayer.messages.subList(0, seen), () -> {
                for (int i = seen; i < UnityPlayer.messages.size(); i++) {
                    // matches needs the whole message to fit the pattern, so "UICamera startRecord
                    // " only matches an empty text after the method name.
                    if (UnityPlayer.messages.get(i).matches(message)) {
                        // Later patterns start searching after this match, so one message never
                        // satisfies two patterns.
                        seen = i + 1;
                        return true;
                    }
                }
                return false;
            }, 20000);
            last = UnityPlayer.messages.get(seen - 1);
        }
        return last;
    }

    /** The game starts the plug-in and waits until the greeting has been spoken. */
    private void init() {
        XianShengSDK.Init();
        // init counts as done once idle follows the greeting animation.
        expect("UICamera hideDowning ", "UICamera playAni Say hello", "UICamera playAni idle");
    }

    @Test
    public void startUpSignsInGreetsAndStartsAgainAfterRelease() throws Exception {
        init();
        Agent agent = DDS.getInstance().getAgent();
        // After init, the agent listens for text input and has exactly one wake word.
        assertTrue(agent.getSubscribedTopics().contains("context.input.text"));
        assertArrayEquals(new String[]{"说英语"}, agent.getWakeupEngine().getWakeupWords());
        XianShengSDK.Release();
        // Release and stopDDS must each return DDS to init status 0, and init must work again
        // after each.
        assertEquals(0, DDS.getInstance().getInitStatus());
        init();
        XianShengSDK.stopDDS();
        assertEquals(0, DDS.getInstance().getInitStatus());
        init();
    }

    @Test
    public void readAfterMeScoresEachWordAndEndsTheSet() throws Exception {
        init();
        UnityHost.mic(HELLO);
        // Comma-separated words are read one after another. Each gets its own prompt, recording
        // and score, and the set ends with getScoreJson, setScoreCall and clearScore.
        XianShengSDK.getGenduStr("hello,world");
        XianShengSDK.stopDiago();
        expect("UICamera setDuihuaGEndu duihua", "UICamera playAni Storytelling", "Canvas OnGenduEvent hello",
                "UICamera playAni Answer", "UICamera startRecord ", "UICamera StopRecord ",
                "UICamera getScore " + SCORE, "UICamera showScore " + SCORE,
                "UICamera playAni Storytelling", "Canvas OnGenduEvent world", "UICamera startRecord ",
                "UICamera getScore " + SCORE, "UICamera showScore " + SCORE,
                "UICamera getScoreJson ", "UICamera setScoreCall ", "UICamera clearScore ");
    }

    @Test
    public void pictureTalkScoresEachPictureWord() throws Exception {
        init();
        UnityHost.mic(HELLO);
        XianShengSDK.getKantuShuohua("hello world,good day");
        XianShengSDK.startKantu();
        expect("UICamera setDuihuaGEndu gendu", "UICamera playAni Storytelling", "Canvas OnGenduEvent hello world",
                "UICamera startRecord ", "UICamera getScore " + SCORE, "UICamera showScore " + SCORE,
                "Canvas OnGenduEvent good day", "UICamera startRecord ", "UICamera getScore " + SCORE,
                "UICamera fadeIcon ", "UICamera getScoreJson ", "UICamera setScoreCall ", "UICamera clearScore ");
        // a set left after its first picture; a shorter set starts at its own first picture
        XianShengSDK.getKantuShuohua("hello world,good day,nice day");
        XianShengSDK.startKantu();
        expect("Canvas OnGenduEvent hello world", "UICamera getScore " + SCORE, "UICamera showScore " + SCORE);
        XianShengSDK.getKantuShuohua("good day");
        XianShengSDK.startKantu();
        expect("Canvas OnGenduEvent good day", "UICamera startRecord ");
    }

    @Test
    public void dialogueAsksAgainBelowSixtyAndEndsAfterTheLastPair() throws Exception {
        init();
        UnityHost.mic(HELLO);
        // Pairs are written as sentence:answer and separated by commas; each sentence is shown,
        // recorded and scored before its answer appears.
        XianShengSDK.setJsonStr("hello world:hi there,how are you my friend:fine thanks");
        XianShengSDK.startDuihua();
        expect("UICamera playAni Answer", "Canvas OnDisableSearchEvent ", "Canvas OnDisableAnswerEvent ",
                "Canvas OnSearchEvent hello world", "UICamera startRecord ", "UICamera getScore " + SCORE,
                "Canvas OnAnswerEvent hi there", "Canvas OnDisableSearchEvent ",
                "Canvas OnSearchEvent how are you my friend", "UICamera startRecord ");
        // a short answer to a long sentence: no getScore, asked again with the sentence shown again
        int asked = seen;
        // [0-5]?[0-9] accepts 0 to 59, the scores below sixty that make the dialogue ask again.
        expect("UICamera showScore [0-5]?[0-9]");
        // No getScore may come between the second question and its low showScore.
        assertTrue(UnityPlayer.messages.subList(asked, seen).stream().noneMatch(m -> m.contains("getScore")));
        // The retry gets its audio from speech(...) instead of HELLO.
        UnityHost.mic(speech(activity.getCacheDir(), 200, 2000, 0));
        expect("Canvas OnSearchEvent how are you my friend", "UICamera startRecord ", "UICamera getScore " + SCORE,
                "Canvas OnAnswerEvent fine thanks", "UICamera getScoreJson ", "UICamera setScoreCall ",
                "UICamera clearScore ");
    }

    @Test
    public void speechControlsAndFreeDialog() throws Exception {
        init();
        XianShengSDK.isRead = true; // as in a new process: the TTS ends drive the steps
        XianShengSDK.setJsonStr("hello world:hi there");
        XianShengSDK.startTTs("好", 3, false);
        // Code 3 ends the set with the three closing messages; code 4 sends fadeIcon before them.
        expect("UICamera getScoreJson ", "UICamera setScoreCall ", "UICamera clearScore ");
        XianShengSDK.startTTs("好", 4, false);
        expect("UICamera fadeIcon ", "UICamera getScoreJson ", "UICamera setScoreCall ", "UICamera clearScore ");

        UnityHost.mic(HELLO);
        XianShengSDK.reset();
        expect("UICamera playAni Listen");
        XianShengSDK.homeQuite();
        XianShengSDK.getGenduStr("hello");
        XianShengSDK.speakGendu();
        expect("Canvas OnGenduEvent hello", "UICamera playAni Answer", "UICamera playAni idle");
        XianShengSDK.setTTS("你好");
        expect("UICamera playAni idle");
        XianShengSDK.getCurrentResultTTS("好的");
        expect("UICamera playAni Storytelling", "UICamera playAni idle");
        // None of these controls may open the microphone: no startRecord was sent during the whole
        // test.
        assertTrue(UnityPlayer.messages.subList(0, seen).stream().noneMatch(m -> m.contains("startRecord")));
    }

    @Test
    public void evaluationCalls() throws Exception {
        XianShengSDK.InitXSPC();
        UnityHost.waitMs(500);
        UnityHost.mic(HELLO);
        XianShengSDK.Start(2, "hello world", 1f);
        // Results arrive as code 0 with the score; playback ends and errors arrive as code 1.
        expect("Canvas OnSpeechEvent 0\\|" + SCORE);
        XianShengSDK.RePlay();
        expect("Canvas OnSpeechEvent 1\\|PlayCompeleted");
        XianShengSDK.RePlay();
        UnityHost.waitMs(300);
        // A replay cut short by StopPlay after 300 ms is not awaited.
        XianShengSDK.StopPlay();
        XianShengSDK.Start(11, "你好", 1f);
        UnityHost.waitMs(600);
        // Stopped by hand after 600 ms, and still scored.
        XianShengSDK.Stop();
        expect("Canvas OnSpeechEvent 0\\|" + SCORE);
        XianShengSDK.Start(1, "hello", 1f);
        UnityHost.waitMs(300);
        // A cancelled evaluation sends nothing, which the check after the next Start confirms.
        XianShengSDK.Cancel();
        // silence past the maximum length (4.4 s for "hi")
        UnityHost.mic(SILENCE);
        XianShengSDK.Start(1, "hi", 1f);
        // Nothing has arrived since the last match: not from the cancel, and not yet from this
        // Start.
        assertEquals(seen, UnityPlayer.messages.size());
        // The timeout notice comes first, then a score of 0 for the silence, and nothing after
        // that.
        expect("Canvas OnSpeechEvent 0\\|录音超时", "Canvas OnSpeechEvent 0\\|0");
        assertEquals(seen, UnityPlayer.messages.size());

        // what the voice assistant heard last, left in the external cache dir
        byte[] wav = Files.readAllBytes(HELLO.toPath());
        // Bytes 0 to 43 are the WAV header; the raw PCM after them is what StartXSTtest evaluates.
        Files.write(new File(activity.getExternalCacheDir(), "asr_1.pcm").toPath(), Arrays.copyOfRange(wav, 44, wav.length));
        XianShengSDK.StartXSTtest(2, "hello world", 1f);
        expect("Canvas OnSpeechEvent 0\\|" + SCORE);
        XianShengSDK.PlayPCM();
        expect("Canvas OnSpeechEvent 1\\|PlayCompeleted");
        XianShengSDK.deletXS();
        XianShengSDK.Start(1, "hello", 1f);
        // After deletXS, a Start reports the missing engine instead of scoring.
        expect("Canvas OnSpeechEvent 1\\|no such engine");
    }

    @Test
    public void theNewestCacheFileIsTakenForTheLastAsrPass() throws Exception {
        File cache = activity.getExternalCacheDir();
        // Two cache files. The last one listed gets the older time and the first one a time 60 s
        // later, so the answer must come from the times, not from the listing order.
        assertTrue(new File(cache, "asr_1.pcm").createNewFile() && new File(cache, "asr_2.pcm").createNewFile());
        File[] listed = cache.listFiles();
        assertTrue(listed[listed.length - 1].setLastModified(1000000000000L));
        assertTrue(listed[0].setLastModified(1000000060000L));
        // getDiskCacheDir must return the newest file itself.
        assertEquals(listed[0], XianShengSDK.getDiskCacheDir());
    }

    @Test
    public void dubbingExportWritesTheMp3() throws Exception {
        XianShengSDK.InitXSPC();
        UnityHost.waitMs(500);
        UnityHost.mic(HELLO);
        XianShengSDK.Start(2, "hello world", 1f);
        UnityHost.waitMs(800);
        XianShengSDK.Stop();
        expect("Canvas OnSpeechEvent 0\\|" + SCORE);
        // The name splits at '_' into the folder 7768 and the file number 2.
        XianShengSDK.getAudioName("7768_2");
        File dir = new File(activity.getExternalFilesDir(""), "DubbingMp3Path/7768");
        // Done when 2.mp3 has content and 2.wav does not exist, waiting up to 10 s.
        await("2.mp3", () -> new File(dir, "2.mp3").length() > 0 && !new File(dir, "2.wav").exists(), 10000);
        XianShengSDK.needAudioPath();
        // needAudioPath reports 7768, the folder of the export.
        expect("DubbingAudio GetAudioPath 7768");
        try {
            // Pins that a name without '_' throws ArrayIndexOutOfBoundsException.
            XianShengSDK.getAudioName("7769");
            fail("a name without '_'");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }
}

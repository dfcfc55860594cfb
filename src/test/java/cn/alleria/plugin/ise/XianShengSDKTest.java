/*
 * Drives the speech-scoring SDK end to end under Robolectric. UnityHost is started, the SDK
 * initialised and a WAV file fed in as the microphone. Start, Stop, Cancel and RePlay calls are
 * then checked against the event strings pushed into UnityPlayer.messages. Each expected event is
 * taken in turn by next(), so the assertions also fix the order in which the SDK must emit them.
 */
package cn.alleria.plugin.ise;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import example.UnityHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class XianShengSDKTest {

    /** The next OnSpeechEvent that Unity gets. */
    private static String next() throws InterruptedException {
        // Waits up to 800 × 10 ms = 8 s for a message; if none arrives, remove(0) on the still
        // empty list throws and the test fails there.
        for (int i = 0; i < 800 && UnityPlayer.messages.isEmpty(); i++) {
            UnityHost.waitMs(10);
        }
        String message = UnityPlayer.messages.remove(0);
        assertTrue(message, message.startsWith("Canvas OnSpeechEvent "));
        // "Canvas OnSpeechEvent " is 21 characters long, so substring(21) leaves just the payload,
        // e.g. "0|1".
        return message.substring(21);
    }

    @Test
    public void startScoresTheMicrophoneStopCancelAndRePlay() throws Exception {
        UnityHost.start();
        XianShengSDK.Init();
        UnityHost.waitMs(500);
        // Drops whatever Init sent, so the first next() sees only the first Start's result.
        UnityPlayer.messages.clear();
        UnityHost.mic(new File("example/hello.wav"));

        // picture choice: the option that fits "hello world"; the recording ends on the back VAD
        XianShengSDK.Start(5, "yes|hello world|good morning to you all", 1f);
        assertEquals("0|1", next());
        XianShengSDK.RePlay();
        assertEquals("1|PlayCompeleted", next());

        XianShengSDK.Start(11, "你好", 1f);
        UnityHost.waitMs(600);
        XianShengSDK.Stop();
        String score = next();
        // Checks only the shape of the stopped attempt's result: code 0 and a positive
        // whole-number score, not an exact value.
        assertTrue(score, score.matches("0\\|[1-9][0-9]*"));

        XianShengSDK.Start(1, "hello", 1f);
        UnityHost.waitMs(200);
        XianShengSDK.Cancel();
        XianShengSDK.Start(14, "hello", 1f);
        XianShengSDK.Start(2, "", 1f);
        // The first event after the cancel must be the refusal of the empty text, so neither the
        // cancelled attempt nor the Start(14) replaced at once by Start(2) may emit anything
        // before it.
        assertEquals("40004|empty reference text", next());
    }
}

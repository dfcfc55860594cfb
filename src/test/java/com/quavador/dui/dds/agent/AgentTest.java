package com.quavador.dui.dds.agent;

import com.quavador.dui.dds.DDS;
import com.quavador.dui.dds.DDSMode;
import com.quavador.dui.dds.DDSTestBase;
import com.quavador.dui.dds.exceptions.DDSNotInitCompleteException;
import com.quavador.dui.dsk.duiwidget.CommandObserver;
import com.quavador.dui.dsk.duiwidget.DuiWidget;
import com.quavador.dui.dsk.duiwidget.NativeApiObserver;

import example.UnityHost;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AgentTest extends DDSTestBase {

    @Test
    public void callsBeforeInitThrow() throws Exception {
        Agent agent = DDS.getInstance().getAgent();
        // getMethod(name) finds only the no-argument overload of each call.
        String[] calls = {"startDialog", "stopDialog", "avatarClick", "avatarPress", "getValidH5Path", "getWakeupWords"};
        for (String call : calls) {
            try {
                Agent.class.getMethod(call).invoke(agent);
                fail(call);
            } catch (java.lang.reflect.InvocationTargetException e) {
                assertTrue(call, e.getCause() instanceof DDSNotInitCompleteException);
            }
        }
    }

    @Test
    public void dialogTextAndMessageObservers() throws Exception {
        Agent agent = boot(config());
        agent.subscribe(new String[]{"sys.dialog.start", "sys.dialog.end", "context.input.text"}, messages);
        agent.startDialog();
        // The observer gets the topic and its data exactly, "{}" here.
        awaitEvent("sys.dialog.start {}");
        agent.sendText("hello");
        awaitEvent("context.input.text {\"text\":\"hello\"}");
        agent.stopDialog();
        awaitEvent("sys.dialog.end {}");

        // After unSubscribe, no message arrives for the rest of the test.
        agent.unSubscribe(messages);
        events.clear();
        agent.startDialog();
        agent.sendText("again");
        agent.stopDialog();
        UnityHost.waitMs(300);
        assertEquals(events.toString(), 0, events.size());
    }

    @Test
    public void avatarClickSpeaksAndSpokenInputReachesTheDialog() throws Exception {
        // A 600 ms tone from the mic, with no leading silence.
        UnityHost.mic(speech(activity.getCacheDir(), 0, 600, 0));
        Agent agent = boot(config());
        agent.subscribe(new String[]{"sys.tts.begin", "sys.dialog.start", "context.input.text"}, messages);
        agent.avatarClick("hi");
        // avatarClick speaks with ttsId "avatar.click", then a dialog starts.
        awaitEvent("sys.tts.begin {\"ttsId\":\"avatar.click\"}");
        awaitEvent("sys.dialog.start {}");
        // The recognised text is matched by its start only.
        await("spoken text", () -> events.stream().anyMatch(e -> e.matches("context.input.text \\{\"text\":\"la.*")), 5000);
    }

    @Test
    public void commandAndNativeObserversAndResults() throws Exception {
        Agent agent = boot(config());
        CommandObserver command = (name, data) -> events.add("command " + name + " " + data);
        NativeApiObserver nativeApi = (name, data) -> events.add("native " + name + " " + data);
        agent.subscribe("command://sys.tts.setspeaker", command);
        agent.subscribe(new String[]{"native://weather"}, nativeApi);
        agent.subscribe(new String[]{"input.dm.data", "input.dm.error"}, messages);

        agent.getTTSEngine().setSpeaker("xiaoyan");
        awaitEvent("command sys.tts.setspeaker {\"value\":\"xiaoyan\"}");
        agent.getBusClient().publish("native://weather", "{\"city\":\"a\"}");
        awaitEvent("native weather {\"city\":\"a\"}");
        // A widget gives input.dm.data, and null gives input.dm.error.
        agent.feedbackNativeApiResult("weather", new DuiWidget(new JSONObject().put("t", 1)));
        awaitEvent("input.dm.data native://weather");
        agent.feedbackNativeApiResult("weather", null);
        awaitEvent("input.dm.error native://weather");

        agent.unSubscribe(command);
        agent.unSubscribe(nativeApi);
        events.clear();
        agent.getTTSEngine().setSpeaker("other");
        agent.getBusClient().publish("native://weather", "{}");
        agent.feedbackNativeApiResult("weather", null);
        awaitEvent("input.dm.error native://weather");
        // With the command and native observers removed, only input.dm.error is seen.
        assertEquals(1, events.size());
    }

    @Test
    public void deviceInfoVocabIntentsAndVad() throws Exception {
        Agent agent = boot(config());
        assertNull(agent.getDeviceInfo());
        String reqId = agent.updateDeviceInfo("{\"room\":\"kitchen\"}");
        // Request ids are 36 characters, the length of a hyphenated UUID string.
        assertEquals(36, reqId.length());
        assertEquals("kitchen", new JSONObject(agent.getDeviceInfo()).getString("room"));
        // Clearing with "{}" leaves no device info.
        agent.clearDeviceInfo("{}");
        assertNull(agent.getDeviceInfo());

        assertEquals(36, agent.updateVocab("names", new String[]{"Tom", "Amy"}, true).length());
        // These calls are only required not to throw.
        agent.triggerIntent("skill", "task", "intent", "{\"a\":1}");
        agent.avatarPress();
        agent.avatarRelease();

        assertTrue(agent.setVadPauseTime(800));
        assertEquals(800, agent.getVadPauseTime());
        assertTrue(!agent.setVadPauseTime(-1));
        agent.setDDSMode(DDSMode.PICKUP_NEAR);
        agent.setDDSMode(DDSMode.PICKUP_FAR);
    }

    @Test
    public void deprecatedWakeupWords() throws Exception {
        Agent agent = boot(config());
        assertNull(agent.getWakeupWords());
        agent.updateCommandWakeupWord(new String[]{"action.a"}, new String[]{"go"}, new String[]{"go"},
                new String[]{"0.1"}, new String[][]{{"ok"}});
        agent.updateShortcutWakeupWord(new String[]{"stop"}, new String[]{"stop"}, new String[]{"0.2"});
        agent.updateMinorWakeupWord("buddy", "bu di", "0.3", new String[]{"hi"});
        agent.enableWakeup();
        // The TreeSet ignores order; the minor word is kept apart from getWakeupWords.
        assertEquals(new TreeSet<>(Arrays.asList("go", "stop")), new TreeSet<>(Arrays.asList(agent.getWakeupWords())));
        assertEquals("buddy", agent.getMinorWakeupWord());
        agent.clearCommandWakeupWord();
        agent.clearShortCutWakeupWord();
        agent.disableWakeup();
        assertNull(agent.getWakeupWords());
        try {
            // Arrays of lengths 2, 1 and 2 are rejected with IllegalArgumentException.
            agent.updateShortcutWakeupWord(new String[]{"a", "b"}, new String[]{"a"}, new String[]{"1", "2"});
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void h5PathAndResourceVersionFromTheUnzippedProduct() throws Exception {
        Agent agent = boot(config());
        File index = new File(activity.getFilesDir(), "dds/custom/ui/index.html");
        assertTrue(agent.getValidH5Path().endsWith("ui/index.html"));
        assertTrue(new File(agent.getValidH5Path().replace("file://", "")).getCanonicalFile().equals(index.getCanonicalFile()));
        assertEquals("1.0.0", agent.getResourceVersion());
        assertTrue(index.delete());
        // Once index.html is gone, the path is null.
        assertNull(agent.getValidH5Path());
    }
}

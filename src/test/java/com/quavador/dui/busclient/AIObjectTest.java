/*
 * Tests AIObject over a runtime booted by DDSTestBase. AIObject registers command and native-API
 * observers, feeds native results back, triggers events, publishes, speaks, updates vocabulary and
 * device info, and stops delivering after destroy. Observers append to the shared events list, and
 * the agent subscribes the messages handler to the topics that AIObject's calls publish, so
 * awaitEvent can check each step in turn.
 */
package com.quavador.dui.busclient;

import com.quavador.dui.BusClient;
import com.quavador.dui.dds.DDSTestBase;
import com.quavador.dui.dds.agent.Agent;
import com.quavador.dui.dds.utils.GlobalConfigUtil;
import com.quavador.dui.dsk.duiwidget.DuiWidget;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class AIObjectTest extends DDSTestBase {

    @Test
    public void observersResultsAndPublishes() throws Exception {
        Agent agent = boot(config());
        agent.subscribe(new String[]{"input.dm.data", "input.dm.error", "input.event", "my.topic", "sys.tts.begin"}, messages);
        AIObject object = new AIObject("oem");
        object.setCommandObserver(new ArrayList<>(Arrays.asList("sys.tts.setvolume")),
                (command, data) -> events.add("command " + command + " " + data));
        object.setNativeApiObserver(new ArrayList<>(Arrays.asList("weather")),
                (api, data) -> events.add("native " + api + " " + data));
        // its node joins on its own thread; getDeviceInfo answers once it has joined
        agent.getBusClient().call("/local_keys/device_info", "set", "{\"room\":\"none\"}");
        await("joined", () -> object.getDeviceInfo() != null, 3000);

        agent.getTTSEngine().setVolume(30);
        // The volume change reaches the command observer as absolute-value JSON.
        awaitEvent("command sys.tts.setvolume {\"type\":\"absolute\",\"value\":30}");
        agent.getBusClient().publish("native://weather", "{}");
        awaitEvent("native weather {}");
        object.feedNativeApiResult("weather", "{\"t\":1}");
        awaitEvent("input.dm.data native://weather");
        object.feedNativeApiResult("weather", (DuiWidget) null);
        awaitEvent("input.dm.error native://weather");
        object.triggerEvent("event.a", "{}");
        awaitEvent("input.event event.a");
        object.advancedPublish("my.topic", "data");
        awaitEvent("my.topic data");
        object.speak("ab", 1, "oem.tts", 3);
        awaitEvent("sys.tts.begin {\"ttsId\":\"oem.tts\"}");

        assertEquals(36, object.updateVocab("names", new String[]{"Tom"}, true).length());
        object.updateDeviceInfo("{\"room\":\"hall\"}");
        // updateDeviceInfo is visible at once through getDeviceInfo.
        assertEquals("hall", new JSONObject(object.getDeviceInfo()).getString("room"));

        object.destroy();
        events.clear();
        agent.getTTSEngine().setVolume(40);
        agent.getBusClient().publish("native://weather", "{}");
        // Published last as a barrier: once it arrives, the earlier volume command and weather
        // publish have been delivered too. After the 200 ms wait, the barrier must be the only
        // event, so destroy detached both observers.
        agent.getBusClient().publish("my.topic", "barrier");
        awaitEvent("my.topic barrier");
        example.UnityHost.waitMs(200);
        assertEquals(events.toString(), 1, events.size());
    }

    @Test
    public void destroyBeforeJoinStopsTheNode() throws Exception {
        try {
            // Stops any running bus; without one the call throws, which is ignored, so the test
            // starts with no runtime either way.
            new BusClient().call("/bus/exit");
        } catch (BusClient.BusClientRuntimeException noRuntime) {
        }
        // no runtime: the node waits to join again and again
        AIObject object = new AIObject("early");
        // With no runtime the node cannot join, so there is no device info yet.
        assertNull(object.getDeviceInfo());
        object.destroy();
        // Passes once no thread whose name starts with the object's name is left, within 5 s of
        // destroy.
        await("node ended", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("early")), 5000);
    }

    @Test
    public void moduleTypeFromTheGlobalConfig() throws Exception {
        BusClient bus = boot(config()).getBusClient();
        // With no module set in the global config, the type is 0.
        assertEquals(0, GlobalConfigUtil.getModuleType(bus));
        bus.call("/local_keys/global_config", "set", "{\"module\":{\"type\":2}}");
        assertEquals(2, GlobalConfigUtil.getModuleType(bus));
        bus.call("/local_keys/global_config", "set", "{\"module\":{\"type\":1,\"aecenable\":false}}");
        // Type 1 with aecenable false is reported as 0, while type 1 alone is reported as 1.
        assertEquals(0, GlobalConfigUtil.getModuleType(bus));
        bus.call("/local_keys/global_config", "set", "{\"module\":{\"type\":1}}");
        assertEquals(1, GlobalConfigUtil.getModuleType(bus));
        assertNull(key("nothing_set"));
    }
}

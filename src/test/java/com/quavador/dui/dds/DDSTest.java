package com.quavador.dui.dds;

import com.quavador.dui.BusClient;
import com.quavador.dui.dds.agent.Agent;
import com.quavador.dui.dds.exceptions.DDSNotInitCompleteException;
import com.quavador.lasa;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DDSTest extends DDSTestBase {

    @Test
    public void startsUnzipsOnceAndStartsAgainAfterRelease() throws Exception {
        // Status is 0 before init and after release or an init error, 1 after a failed sign-in,
        // and 2 once ready.
        assertEquals(0, DDS.getInstance().getInitStatus());
        boot(config());
        awaitEvent("init true");
        assertTrue(events.contains("auth success"));
        assertTrue(DDS.getInstance().isAuthSuccess());
        File dataHome = new File(activity.getFilesDir(), "dds");
        // the runtime got the bootloader's playerconf
        assertEquals(dataHome.getAbsolutePath(), key("data_home"));
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), key("cache_path"));
        assertTrue(new File(dataHome, "keys.json").isFile());
        assertTrue(new File(dataHome, "duicore/version").isFile());
        File marker = new File(dataHome, "custom/marker");
        // createNewFile returns false if the file already exists, so the marker is new here; it
        // survives only while custom is not unzipped again.
        assertTrue(marker.createNewFile());

        DDS.getInstance().release();
        assertEquals(0, DDS.getInstance().getInitStatus());
        // After release, agent calls throw DDSNotInitCompleteException, as they do before init.
        try {
            DDS.getInstance().getAgent().startDialog();
            fail();
        } catch (DDSNotInitCompleteException expected) {
        }
        events.clear();
        boot(config());
        awaitEvent("init true");
        // same MD5: product.zip was not unzipped again
        assertTrue(marker.isFile());

        // built-in resources that keys.json marks effective are unzipped again, and the marks cleared
        DDS.getInstance().release();
        File keys = new File(dataHome, "keys.json");
        // Both effective flags are set before the third boot.
        Files.write(keys.toPath(), "{\"duicore_builtin_res_effective\":\"true\",\"custom_builtin_res_effective\":\"true\"}".getBytes());
        boot(config());
        // A missing marker shows that custom was unzipped again.
        assertFalse(marker.isFile());
        // The comparison is on exact text, so key order and spacing in the rewritten keys.json
        // matter.
        assertEquals("{\"duicore_builtin_res_effective\":\"false\",\"custom_builtin_res_effective\":\"false\"}",
                new String(Files.readAllBytes(keys.toPath())));
    }

    @Test
    public void nodesJoinAgainWhenTheRuntimeComesBack() throws Exception {
        Agent agent = boot(config());
        agent.subscribe(new String[]{"sys.dialog.start", "input.dm.error"}, messages);
        // "/bus/exit" ends the runtime's bus, so the agent drops its client and getBusClient()
        // returns null.
        assertNull(new BusClient().call("/bus/exit").error);
        await("link lost", () -> agent.getBusClient() == null, 3000);
        // kept while the link is down, sent after the next join
        agent.feedbackNativeApiResult("weather", null);
        // Uses the same DATA_HOME the bootloader gave, so the agent's nodes join the new runtime.
        assertEquals(0, lasa.execute("playerconf={\nDATA_HOME='" + new File(activity.getFilesDir(), "dds").getAbsolutePath() + "';\n};", "test"));
        await("joined again", () -> agent.getBusClient() != null, 5000);
        awaitEvent("input.dm.error native://weather");
        agent.startDialog();
        awaitEvent("sys.dialog.start {}");
    }

    @Test
    public void missingZipOrMd5ReachesOnError() throws Exception {
        File files = activity.getExternalFilesDir(null);
        // With duicore.zip gone, init reports error 2 and status stays 0.
        assertTrue(new File(files, "duicore.zip").delete());
        init(config());
        await("onError", () -> events.stream().anyMatch(e -> e.startsWith("error 2 ")), 5000);
        assertEquals(0, DDS.getInstance().getInitStatus());
        DDS.getInstance().release();

        events.clear();
        // Puts the game's files back as in startHost, so the second init lacks only
        // product.zip.md5sum.
        example.UnityHost.call("files example");
        assertTrue(new File(files, "product.zip.md5sum").delete());
        init(config());
        await("onError", () -> events.stream().anyMatch(e -> e.startsWith("error 3 ") && e.contains("product.zip.md5sum")), 5000);
        assertEquals(0, DDS.getInstance().getInitStatus());
    }

    @Test
    public void signInNeedsTheCredentialOfItsAuthType() throws Exception {
        // Sign-in calls throw before init, like the other agent calls.
        try {
            DDS.getInstance().isAuthSuccess();
            fail();
        } catch (DDSNotInitCompleteException expected) {
        }
        try {
            DDS.getInstance().doAuth();
            fail();
        } catch (DDSNotInitCompleteException expected) {
        }
        // An empty API_KEY makes init complete with isFull false, status 1, and an auth error of
        // 0706 followed by two digits.
        init(config().addConfig("API_KEY", ""));
        awaitEvent("init false");
        assertTrue(events.toString(), events.get(0).matches("auth failed 0706\\d\\d .+"));
        assertEquals(1, DDS.getInstance().getInitStatus());
        assertFalse(DDS.getInstance().isAuthSuccess());

        events.clear();
        DDS.getInstance().doAuth();
        // doAuth tries once more and fails once more, with exactly one event.
        await("second failure", () -> events.size() == 1, 5000);
        assertTrue(events.get(0).startsWith("auth failed 0706"));
    }
}

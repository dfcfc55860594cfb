package com.quavador.dui.dds;

import com.quavador.dui.dds.exceptions.DDSNotInitCompleteException;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DDSTest extends DDSTestBase {

    @Test
    public void startsUnzipsOnceAndStartsAgainAfterRelease() throws Exception {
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
        assertTrue(marker.createNewFile());

        DDS.getInstance().release();
        assertEquals(0, DDS.getInstance().getInitStatus());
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
    }

    @Test
    public void missingZipOrMd5ReachesOnError() throws Exception {
        File files = activity.getExternalFilesDir(null);
        assertTrue(new File(files, "duicore.zip").delete());
        init(config());
        await("onError", () -> events.stream().anyMatch(e -> e.startsWith("error 2 ")), 5000);
        assertEquals(0, DDS.getInstance().getInitStatus());
        DDS.getInstance().release();

        events.clear();
        example.UnityHost.call("files example");
        assertTrue(new File(files, "product.zip.md5sum").delete());
        init(config());
        await("onError", () -> events.stream().anyMatch(e -> e.startsWith("error 3 ") && e.contains("product.zip.md5sum")), 5000);
        assertEquals(0, DDS.getInstance().getInitStatus());
    }

    @Test
    public void signInNeedsTheCredentialOfItsAuthType() throws Exception {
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
        init(config().addConfig("API_KEY", ""));
        awaitEvent("init false");
        assertTrue(events.toString(), events.get(0).matches("auth failed 0706\\d\\d .+"));
        assertEquals(1, DDS.getInstance().getInitStatus());
        assertFalse(DDS.getInstance().isAuthSuccess());

        events.clear();
        DDS.getInstance().doAuth();
        await("second failure", () -> events.size() == 1, 5000);
        assertTrue(events.get(0).startsWith("auth failed 0706"));
    }
}

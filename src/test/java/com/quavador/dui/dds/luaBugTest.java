/*
 * Checks that posting a Lua error throws LuaCrashException carrying the same message. It also
 * checks that exactly one crash log appears in the duicrash folder of external storage, containing
 * both the crash marker and the message.
 */
package com.quavador.dui.dds;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class luaBugTest {

    @Test
    public void aLuaCrashIsLoggedAndThrown() throws Exception {
        try {
            luaBug.postException("attempt to index a nil value");
            fail();
        } catch (luaBug.LuaCrashException e) {
            assertEquals("attempt to index a nil value", e.getMessage());
        }
        // listFiles gives null when the folder does not exist, so a missing folder fails here with
        // an exception rather than at the count check.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "duicrash").listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(log, log.contains("DUI CRASH") && log.contains("attempt to index a nil value"));
    }
}

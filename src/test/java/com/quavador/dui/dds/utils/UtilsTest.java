/*
 * Exercises small utility classes on the Robolectric application: file write, read and delete; a
 * priority queue with acknowledgement and an emergency mode; string and boolean preferences; and
 * the installation id and auth info built from app and device data.
 */
package com.quavador.dui.dds.utils;

import android.Manifest;
import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void filesAreWrittenReadAndDeleted() throws Exception {
        File dir = new File(app.getFilesDir(), "d");
        new File(dir, "sub").mkdirs();
        // The sub folder is created first, and the write is given a path inside it.
        FileUtils.writeFile("a\nb", new File(dir, "sub/f.txt").getPath());
        // Reading back adds a newline after the last line, so "a\nb" comes back as "a\nb\n".
        assertEquals("a\nb\n", FileUtils.readFile(new File(dir, "sub/f.txt").getPath()));
        // Deleting the top folder reaches files in nested folders as well.
        assertTrue(FileUtils.deleteFile(dir));
        // the files go, the folders stay
        assertFalse(new File(dir, "sub/f.txt").exists());
        assertTrue(new File(dir, "sub").isDirectory());
    }

    @Test
    public void queueAcknowledgesItsItemAndClearsOutOfEmergencyMode() throws Exception {
        // The supplier gives the item that comes out when the queue leaves emergency mode; here it
        // is "end".
        PriorityBlockingQueue<String> queue = new PriorityBlockingQueue<>(() -> "end");
        // The second argument is the priority; both items share priority 2.
        queue.offer2("a", 2);
        queue.offer2("b", 2);
        // poll2 waits up to one second. The item is acknowledged before the next poll, which then
        // yields b.
        String a = queue.poll2(1, TimeUnit.SECONDS);
        queue.acknowledge(a);
        assertEquals("b", queue.poll2(1, TimeUnit.SECONDS));

        // Priority 0 is offered and clear2 is then called. After that, the first poll is expected
        // to give the supplier's "end" and only then c.
        queue.offer2("urgent", 0);
        queue.clear2();
        queue.offer2("c", 2);
        assertEquals("end", queue.poll2(1, TimeUnit.SECONDS));
        assertEquals("c", queue.poll2(1, TimeUnit.SECONDS));
    }

    @Test
    public void preferencesKeepValues() {
        // An unset key reads as the empty string. The three-argument getter takes a default, which
        // is not used once a value is stored.
        assertEquals("", PrefUtil.getString(app, PrefUtil.KEY_REMOTE_SERVER));
        PrefUtil.setString(app, PrefUtil.KEY_REMOTE_SERVER, "host:1");
        assertEquals("host:1", PrefUtil.getString(app, PrefUtil.KEY_REMOTE_SERVER, "x"));
        // The first-start flag is true on a new installation and reads false once it is set.
        assertTrue(PrefUtil.isVersionFirstStart(app));
        PrefUtil.setVersionFirstStarted(app, false);
        assertFalse(PrefUtil.isVersionFirstStart(app));
    }

    @Test
    public void authInfoDescribesTheAppAndDevice() throws Exception {
        // without the phone permission the device id is the installation's own
        assertTrue(DeviceInfoUtil.lacksPhonePermission(app));
        // the id is kept for the process; this test starts from a new installation
        ReflectionHelpers.setStaticField(InstallationId.class, "installationId", null);
        // The id is written to the INSTALLATION file in the files folder. UUID.fromString throws
        // if the text is not a UUID, which fails the test.
        String id = InstallationId.getInstallationId(app);
        assertEquals(id, new String(Files.readAllBytes(new File(app.getFilesDir(), "INSTALLATION").toPath())));
        UUID.fromString(id);
        // An empty device id argument falls back to the installation id, while a non-empty one
        // such as "mine" is used as given.
        JSONObject info = new JSONObject(DeviceInfoUtil.buildAuthInfo(app, ""));
        assertEquals(id, info.getString("deviceId"));
        assertEquals("edu", info.getString("applicationLabel"));
        assertEquals("com.renvavo.edu", info.getString("packageName"));
        assertEquals("android", info.getString("platform"));
        // The display size is two numbers joined by an asterisk, for example 480*800.
        assertTrue(info.getString("displayMatrix").matches("\\d+\\*\\d+"));
        assertEquals("mine", new JSONObject(DeviceInfoUtil.buildAuthInfo(app, "mine")).getString("deviceId"));

        // with it, the id is made from the IMEI and serial
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Confirms the permission checker sees the grant before the id is read.
        assertFalse(new PermissionChecker(app).lacksAnyPermission(Manifest.permission.READ_PHONE_STATE));
        String deviceId = DeviceInfoUtil.getDeviceId(app);
        // The phone-based id is the same on repeated calls and differs from the installation id.
        assertEquals(deviceId, DeviceInfoUtil.getDeviceId(app));
        assertFalse(deviceId.equals(id));
    }
}

/*
 * Tests AssetsUtil against the Robolectric application context. The behaviours covered are copying
 * assets and zip files into app storage, guarded by .md5sum files; reading properties; and device
 * registration. The extract tests show that a stored md5 equal to the source's skips the copy,
 * while a different one forces it again. readProp and the config copy prefer a config.properties
 * under SysPropUtil.getAiosConfPath over the one in the assets.
 */
package com.quavador.aiutils.io;

import android.content.Context;
import android.util.AndroidRuntimeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AssetsUtilTest {

    Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Creates any missing parent folders, then writes the text as UTF-8, replacing an existing
     * file.
     */
    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void extractsAnAssetZipOnceForItsMd5() throws Exception {
        // The returned path is expected to be filesDir/resource, i.e. the asset name without
        // ".zip".
        String path = AssetsUtil.extractResourceOnce(ctx, "resource.zip", 0, 0);
        File res = new File(ctx.getFilesDir(), "resource");
        assertEquals(res.getAbsolutePath(), path);
        assertEquals("en evaluation resource\n", read(new File(res, "eval/en.res")));
        File cn = new File(res, "eval/cn.res");
        // Removing one extracted file lets the next call show whether the zip was unpacked again,
        // since unpacking would recreate it.
        assertTrue(cn.delete());
        AssetsUtil.extractResourceOnce(ctx, "resource.zip", 0, 0);
        assertFalse("same md5: not extracted again", cn.exists());
        // A stored md5 that differs from the asset's makes the next call extract again.
        write(new File(res, ".md5sum"), "old");
        AssetsUtil.extractResourceOnce(ctx, "resource.zip", 0, 0);
        assertTrue(cn.exists());
        // an asset without its .md5sum is not extracted
        assertEquals(null, AssetsUtil.extractResourceOnce(ctx, "config.properties", 0, 0));
    }

    @Test
    public void extractsAZipWithItsMd5FileOnce() throws Exception {
        File dir = ctx.getExternalFilesDir(null);
        File zip = new File(dir, "duicore.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("lua/main.lua"));
            out.write("print(1)".getBytes());
        }
        // The zip's md5 is read from this sibling file, so "m1" need not be a real digest for the
        // comparison to work.
        write(new File(dir, "duicore.zip.md5sum"), "m1");
        File home = new File(ctx.getFilesDir(), "home");
        String target = home + "/duicore/";
        // True while home holds no md5 copy that matches the source's.
        assertTrue(AssetsUtil.needUnzip(ctx, zip.getPath(), target, home.getPath()));
        assertEquals(new File(target).getAbsolutePath(),
                AssetsUtil.extractZipWithMd5File(ctx, zip.getPath(), target, 0, home.getPath()));
        assertEquals("print(1)", read(new File(target, "lua/main.lua")));
        // After extraction, both the md5 file and the zip itself are copied into home; the next
        // needUnzip compares against that copy.
        assertEquals("m1", read(new File(home, "duicore.zip.md5sum")));
        assertTrue(new File(home, "duicore.zip").isFile());
        assertFalse(AssetsUtil.needUnzip(ctx, zip.getPath(), target, home.getPath()));
        write(new File(dir, "duicore.zip.md5sum"), "m2");
        // Changing only the source md5 text is enough to make needUnzip true again.
        assertTrue(AssetsUtil.needUnzip(ctx, zip.getPath(), target, home.getPath()));

        // the same from the assets
        assertTrue(AssetsUtil.needUnzip(ctx, "resource.zip", home + "/res/", home.getPath()));
        // A bare asset name with no folder is looked up in the assets rather than on disk.
        AssetsUtil.extractZipWithMd5File(ctx, "resource.zip", home + "/res/", 0, home.getPath());
        assertTrue(new File(home, "res/eval/cn.res").isFile());
        assertFalse(AssetsUtil.needUnzip(ctx, "resource.zip", home + "/res/", home.getPath()));

        // A missing source zip is reported by an AndroidRuntimeException rather than by a false
        // result.
        try {
            AssetsUtil.needUnzip(ctx, dir + "/missing.zip", target, home.getPath());
            fail();
        } catch (AndroidRuntimeException expected) {
        }
    }

    @Test
    public void settingsComeFromTheEtcFileThenTheAssets() throws Exception {
        // With no etc file present, the value comes from the config.properties asset.
        assertEquals("127.0.0.1", AssetsUtil.readProp(ctx, "config.properties", AssetsUtil.P_CLOUD_SERVER));
        // The four-argument form falls back to the given default for a key the file lacks.
        assertEquals("d", AssetsUtil.readProp(ctx, "config.properties", "no_such_key", "d"));
        write(new File(SysPropUtil.getAiosConfPath(ctx), "config.properties"), "ro_cloud_server=licence.test\n");
        // Once the etc file exists, its value wins over the asset's.
        assertEquals("licence.test", AssetsUtil.readProp(ctx, "config.properties", AssetsUtil.P_CLOUD_SERVER));
        // the asset config is copied, unless the etc file has its own
        assertEquals(new File(ctx.getFilesDir(), "config.properties").getPath(),
                AssetsUtil.extractResourceOnce(ctx, "config.properties", false, 0));
        // extractResourceOnce with false copied the etc file's text rather than the asset's.
        assertEquals("ro_cloud_server=licence.test\n", read(new File(ctx.getFilesDir(), "config.properties")));
    }

    @Test
    public void deviceRegistrationIsRefused() throws Exception {
        int port;
        // Binding port 0 gets a free port, and closing it right away means connections there are
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        write(new File(SysPropUtil.getAiosConfPath(ctx), "config.properties"), "ro_cloud_server=127.0.0.1:" + port + "\n");
        // A registration that cannot reach the server returns "" and writes no aiengine.serial
        // file.
        assertEquals("", AssetsUtil.registerDeviceOnce(ctx, "YOUR_APP_KEY", "YOUR_SECRET", "sn1", "u1"));
        assertFalse(new File(ctx.getFilesDir(), "aiengine.serial").exists());
    }
}

/*
 * Checks how the resource zip is unpacked into the app's external files folder. Each call uses a
 * new manager, and errors from the space listener and the unzip failure callback are gathered in
 * order. It expects a repeat unzip only when a file is missing or changed, a failed unzip to fail
 * again next time, and low space or a missing zip to be reported.
 */
package com.xs;

import android.content.Context;

import com.constraint.OffLineSourceEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZipMD5ManagerTest {

    Context ctx = RuntimeEnvironment.getApplication();
    List<String> errors = new ArrayList<>();

    private File unzip(String zip) {
        // a new manager each time, as on each start of the app
        ZipMD5Manager m = new ZipMD5Manager(ctx);
        // Low-space reports are logged as "space" and unzip failures as "unzip".
        m.setOnUzipErrorListener(() -> errors.add("space"));
        return m.unzipResourceFile(zip, OffLineSourceEnum.SOURCE_BOTH, () -> errors.add("unzip"));
    }

    @Test
    public void unzipsAgainOnlyWhenAResourceFileIsMissingOrChanged() throws Exception {
        // Reports 100000 blocks total, free and available at the root, so the space check passes.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        File dir = unzip("resource.zip");
        assertEquals(new File(ctx.getExternalFilesDir(null), "resource"), dir);
        File en = new File(dir, "eval/en.res");
        File marker = new File(dir, "marker");
        // The marker is not part of the zip; it survives a skipped unzip and is gone after a real
        // one, which shows whether unpacking happened.
        assertTrue(marker.createNewFile());
        unzip("resource.zip");
        assertTrue("unchanged: not unzipped again", marker.exists());
        // Changing one file's content makes the next call unpack again and restore the original
        // text.
        Files.write(en.toPath(), "changed".getBytes());
        unzip("resource.zip");
        assertFalse(marker.exists());
        assertEquals("en evaluation resource\n", new String(Files.readAllBytes(en.toPath())));
        // A deleted file counts as missing, and the next call brings it back.
        assertTrue(new File(dir, "eval/cn.res").delete());
        unzip("resource.zip");
        assertTrue(new File(dir, "eval/cn.res").exists());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aFailedUnzipIsNotTakenForADoneOneNextTime() throws Exception {
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        // files of an older unzip, and eval/cn.res taken by a folder: the unzip fails partway
        File dir = new File(ctx.getExternalFilesDir(null), "resource");
        // A folder where a file belongs makes writing that file fail.
        assertTrue(new File(dir, "eval/cn.res").mkdirs());
        Files.write(new File(dir, "eval/en.res").toPath(), "old".getBytes());
        unzip("resource.zip");
        unzip("resource.zip");
        // Both calls fail, so the second does not take the partial first attempt as done.
        assertEquals("[unzip, unzip]", errors.toString());
    }

    @Test
    public void lowSpaceOrAMissingZipIsReported() {
        // With only 100 blocks free and available, the space listener fires and no resource folder
        // is made.
        ShadowStatFs.registerStats("/", 100000, 100, 100);
        assertFalse(unzip("resource.zip").exists());
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        // With space restored, a zip name that does not exist is reported through the unzip
        // callback.
        unzip("missing.zip");
        assertEquals("[space, unzip]", errors.toString());
    }
}

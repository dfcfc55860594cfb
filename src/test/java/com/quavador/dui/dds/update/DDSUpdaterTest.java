/*
 * Tests the resource updater against a booted agent and records each listener callback as a string
 * in the shared events list, so assertions check both what arrived and in what order. One test
 * places a zip with a newer version and expects found, then progress, then finish, a new agent
 * resource version and a notification. The other expects nothing for the installed version and,
 * once the zip is deleted, an error code and message on both the listener and the notification.
 */
package com.quavador.dui.dds.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.quavador.dui.dds.DDSTestBase;
import com.quavador.dui.dds.agent.Agent;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DDSUpdaterTest extends DDSTestBase {

    /**
     * Each callback is reduced to a short string. Its place in events follows the order of the
     * calls.
     */
    private final DDSUpdateListener listener = new DDSUpdateListener() {
        @Override
        public void onUpdateFound(String changeLogs) {
            events.add("found");
        }

        @Override
        public void onDownloadProgress(float progress) {
            events.add("progress " + progress);
        }

        @Override
        public void onUpdateFinish() {
            events.add("finish");
        }

        @Override
        public void onError(int errId, String errInfo) {
            events.add("error " + errId + " " + errInfo);
        }

        @Override
        public void onUpgrade(String changeLogs) {
            events.add("upgrade");
        }
    };

    private DDSUpdater updater(Agent agent) {
        // Notifications are switched on so the tests can read their text. Clearing events drops
        // anything logged while the agent booted, so indexes start at the update call.
        DDSUpdater updater = new DDSUpdater(activity, config().addConfig("USE_UPDATE_NOTIFICATION", "true"), agent);
        events.clear();
        return updater;
    }

    private List<Notification> notifications() {
        // Reads what was posted through Robolectric's shadow of the notification manager.
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aNewProductIsFoundInstalledAndShown() throws Exception {
        Agent agent = boot(config().addConfig("USE_UPDATE_NOTIFICATION", "true"));
        // The zip goes into the app's external files folder, the same file whose deletion makes
        // the second test's update fail with a download error. Its product.cfg names version
        // 1.0.1.
        File zip = new File(activity.getExternalFilesDir(null), "product.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("product.cfg"));
            out.write("{\"version\":\"1.0.1\"}".getBytes());
            out.putNextEntry(new ZipEntry("ui/index.html"));
            out.write("<html></html>".getBytes());
        }
        updater(agent).update(listener);
        // Waiting for finish first means the earlier events are all present before they are read
        // by index.
        awaitEvent("finish");
        assertEquals("found", events.get(0));
        // Exact progress values are not fixed; only that a progress event came second.
        assertTrue(events.toString(), events.get(1).startsWith("progress "));
        assertEquals("1.0.1", agent.getResourceVersion());
        // The notification may be posted after the finish callback, so it is polled for up to 3000
        // ms.
        await("notification", () -> !notifications().isEmpty()
                && "Resources updated".equals(shadowOf(notifications().get(0)).getContentText()), 3000);
    }

    @Test
    public void errorsReachTheListenerAsMessages() throws Exception {
        Agent agent = boot(config());
        DDSUpdater updater = updater(agent);
        updater.update(listener);
        // the same version as installed is not reported
        example.UnityHost.waitMs(500);
        // Nothing is expected to arrive, so only a fixed wait is possible; an event later than 500
        // ms would not be seen here.
        assertTrue(events.toString(), events.isEmpty());

        // The assertion also confirms that the zip existed before the second update.
        assertTrue(new File(activity.getExternalFilesDir(null), "product.zip").delete());
        updater.update(listener);
        // The error callback joins the id and text with spaces, so this matches id 70301 with the
        // full message.
        awaitEvent("error 70301 Update failed: download error");
        await("notification", () -> !notifications().isEmpty()
                && "Update failed: download error".equals(shadowOf(notifications().get(0)).getContentText()), 3000);
    }
}

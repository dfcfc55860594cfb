/*
 * Runs the on-device resource update over the agent's message bus and reports it to a listener
 * and, when configured, to a status-bar notification. The constructor subscribes to the found,
 * finish and percentage topics at once. update() stores the listener, records free internal
 * storage under a bus key and then publishes the start event. Incoming messages refresh one
 * notification through a builder that is only reassigned inside runnables posted to the main
 * thread, and are forwarded to the listener when one is set. On success the recorder is told to
 * stop before the listener hears of it.
 */
package com.quavador.dui.dds.update;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;

import com.quavador.ailog.AILog;
import com.quavador.aiutils.io.AssetsUtil;
import com.quavador.dui.dds.DDSConfig;
import com.quavador.dui.dds.R;
import com.quavador.dui.dds.agent.Agent;
import com.quavador.dui.dds.agent.MessageObserver;

import org.json.JSONException;
import org.json.JSONObject;

public class DDSUpdater {

    public static final String TAG = "DDSUpdater";

    private Dialog dialog;

    private DDSConfig configs;

    private Agent agent;

    private DDSUpdateListener listener;

    private Context context;

    /**
     * Shared by the three notification methods; updateProgress keeps using whatever builder the
     * last notification left and builds a fresh one only when none exists yet.
     */
    private NotificationCompat.Builder builder;

    /**
     * Notification work is not done on the delivering thread: the show and update methods post it
     * to the main looper, while listener callbacks run directly on the delivering thread.
     */
    private MessageObserver messageObserver = new MessageObserver() {
        @Override
        public void onMessage(String topic, String message) {
            AILog.d(TAG, "onMessage->" + topic);
            if ("local_update.found".equals(topic)) {
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    String title = context.getResources().getString(R.string.dds_update_found_title);
                    // optString yields an empty string when changeLogs is absent, so the
                    // notification and onUpdateFound get text rather than null.
                    String changeLogs = jsonObject.optString("changeLogs");
                    if (isUseNotificationBar()) {
                        AILog.d(TAG, "use notification bar");
                        showUpdatingNotification(title, changeLogs);
                    }
                    if (listener != null) {
                        listener.onUpdateFound(changeLogs);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("local_update.finish".equals(topic)) {
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    if ("success".equals(jsonObject.optString("state"))) {
                        // With the version string fixed inside sendTopic, it returns true, so this
                        // branch publishes stopall on recorder.ctrl.
                        if(sendTopic()) {
                            agent.getBusClient().publish("recorder.ctrl", "stopall");
                        }else{
                            agent.getBusClient().call("/local_recorder/stop_all");
                        }
                        if (isUseNotificationBar()) {
                            showUpdateResultNotification(context.getString(R.string.dds_resource_load_success));
                        }

                        if (listener != null) {
                            listener.onUpdateFinish();
                        }

                    } else {
                        // Two ids are matched as strings before any number parsing: one is dropped
                        // with no callback or notification, the other goes to onUpgrade with an
                        // empty change log and no notification.
                        String errId = jsonObject.optString("errId");
                        if ("070303".equals(errId)) {
                            // this error is not reported
                        } else if ("070304".equals(errId)) {

                            if (listener != null) {
                                listener.onUpgrade("");
                            }

                        } else {

                            String errIdStr = jsonObject.optString("errId");
                            // A missing errId becomes 0; Integer.valueOf reads decimal, so 070305
                            // gives 70305 and index 5, while 0 gives a negative index and falls to
                            // the last message.
                            int errIdInt = Integer.valueOf(TextUtils.isEmpty(errIdStr) ? "0" : errIdStr);

                            // error ids start at 70300; unknown ids map to the last message
                            int index = errIdInt - 70300;
                            int len = context.getResources().getStringArray(R.array.dds_update_result_msg).length;
                            index = index >= 0 && index < len ? index : len - 1;

                            String errMsg = context.getResources().getStringArray(R.array.dds_update_result_msg)[index];
                            if (isUseNotificationBar()) {
                                showUpdateResultNotification(errMsg);
                            }
                            if (listener != null) {
                                // The listener receives the parsed number, so the leading zero of
                                // the original id string is lost.
                                listener.onError(errIdInt, errMsg);
                            }
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if ("local_update.percentage".equals(topic)) {

                // The payload here is bare number text such as 42.5, not JSON like the other two
                // topics.
                float progress = Float.valueOf(message);
                if (isUseNotificationBar()) {
                    updateProgress(progress);
                }
                if (listener != null) {
                    listener.onDownloadProgress(progress);
                }
            }
        }

    };

    public DDSUpdater(Context context, DDSConfig configs, Agent agent) {
        this.context = context;
        this.configs = configs;
        this.agent = agent;
        // Subscribing in the constructor means messages can arrive before update() sets a
        // listener; until then only the notifications react.
        agent.subscribe(
                new String[]{
                        "local_update.found",
                        "local_update.finish",
                        "local_update.percentage"
                }, messageObserver);
    }

    private boolean isUseNotificationBar() {
        // Only the exact string true turns notifications on; a missing key compares unequal and
        // leaves them off.
        return TextUtils.equals(configs.getConfig("USE_UPDATE_NOTIFICATION"), "true");
    }

    public void update(DDSUpdateListener listener) {
        // Replaces any earlier listener, so one updater reports to one listener at a time.
        this.listener = listener;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("event", "update.start");

            // The storage figure is written first so it is already stored when update.start goes
            // out on agent.event.
            agent.getBusClient().call(
                    "/local_keys/available_storage",
                    "set",
                    String.valueOf(getAvailableStorage()),
                    "false"
            );
            agent.getBusClient().publish("agent.event", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private long getAvailableStorage() {
        long space = AssetsUtil.getAvailableInternalMemorySize();
        AILog.i(TAG, "available space->" + String.valueOf(space));
        return space;
    }

    private void showUpdatingNotification(final String title, final String contentText) {
        // Posting to the main looper keeps all builder changes on one thread; this method returns
        // before the notification is shown.
        Handler mainHandler = new Handler(context.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                builder = (NotificationCompat.Builder) new NotificationCompat
                        .Builder(context)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(title)
                        .setContentText(contentText)
                        .setAutoCancel(false)
                ;
                // A maximum of 0 with a determinate bar shows no progress bar until the first
                // percentage arrives.
                builder.setProgress(0, 0, false);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // All three notification methods use this same id, so each one replaces the
                // notification shown before it.
                notificationManager.notify(0x400, builder.build());
            }
        });
    }

    private void updateProgress(final Float progressPercent) {
        Handler mainHandler = new Handler(context.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AILog.i(TAG, "update, " + String.valueOf(progressPercent));
                // A percentage that arrives before the found notification has built a builder
                // starts from a fresh one with no content text.
                if (builder == null) {
                    AILog.w(TAG, "builder is null, renew one.");
                    builder = (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.icon)
                            .setAutoCancel(false);
                }

                // intValue truncates: 42.7 sets the bar to 42 of 100 while the title shows 42.7%.
                builder.setProgress(100, progressPercent.intValue(), false);
                String title = context.getResources().getString(R.string.dds_update_notification_title) + String.valueOf(progressPercent) + "%";
                builder.setContentTitle(title);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(0x400, builder.build());
            }
        });
    }

    private void showUpdateResultNotification(final String msg) {
        Handler mainHandler = new Handler(context.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                builder = (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(context.getString(R.string.dds_update_result))
                        .setContentText(msg)
                        .setAutoCancel(true);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(0x400, builder.build());
            }
        });
    }

    /**
     * 根据版本号决定更新结束后是往 recorder.ctrl topic 发送消息，还是调用 /local_recorder/stop_all 接口
     *
     * @return true 表示发送 topic
     */
    private boolean sendTopic() {

        // The version is fixed here: its patch part is 11, which is not below 11, so the check
        // below fails and true is returned.
        String version = "1.0.11.1";
        String[] parts = version.split("\\.");
        int major = Integer.valueOf(parts[0]);
        int minor = Integer.valueOf(parts[1]);
        int patch = Integer.valueOf(parts[2]);
        int build = Integer.valueOf(parts[3]);

        if (major == 1 && minor == 0 && patch < 11 && build == 1) {
            return false;
        } else {
            return true;
        }
    }
}

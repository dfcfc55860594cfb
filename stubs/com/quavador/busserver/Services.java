// Stand-in for the voice-assistant runtime's own services behind the bus (native/Lua and cloud in the
// real SDK): the key store /local_keys/*, the sign-in that DDS asks for (/local_auth/login, a plain
// check that the config holds the credential its AUTH_TYPE needs), the resource update started by
// agent.event update.start, and a log of the topics only a cloud would consume. Speech (TTS, VAD,
// ASR, dialog) is in Speech. Everything here runs on the bus server's single service thread.
package com.quavador.busserver;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class Services {
    private static final String TAG = "BusServices";
    private final BusServer bus;
    private final Map<String, String> conf;
    private final Map<String, String> keys = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> wakeupWords = new HashMap<>();
    private final Speech speech;

    Services(BusServer bus, Map<String, String> conf) {
        this.bus = bus;
        this.conf = conf;
        for (Map.Entry<String, String> e : conf.entrySet()) keys.put(e.getKey().toLowerCase(), e.getValue());
        File custom = new File(conf("DATA_HOME") + "/custom");
        if (conf("CUSTOM_HOME").isEmpty() && custom.isDirectory()) keys.put("custom_home", custom.getPath());
        speech = new Speech(bus, conf);
    }

    private String conf(String key) {
        String v = conf.get(key);
        return v == null ? "" : v;
    }

    boolean serves(String path) {
        return path.startsWith("/local_keys/") || path.startsWith("/local_vad/") || path.startsWith("/local_auth/")
                || path.equals("/local_tts/getspeaker") || path.equals("/local_tts/getspeed")
                || path.equals("/local_tts/getvolume");
    }

    /** @return the response parts: none, [value], or [value, error] */
    byte[][] call(String path, byte[][] args) throws Exception {
        String arg0 = args.length > 0 ? new String(args[0]) : "";
        if (path.startsWith("/local_keys/")) {
            String key = path.substring("/local_keys/".length());
            if (arg0.equals("set") && args.length > 1) {
                keys.put(key, new String(args[1]));
                return new byte[0][];
            } else if (arg0.equals("get")) {
                String v = keys.get(key);
                return v == null ? new byte[0][] : new byte[][]{v.getBytes()};
            }
            return new byte[][]{new byte[0], ("bad key method: " + arg0).getBytes()};
        } else if (path.equals("/local_auth/login")) {
            return new byte[][]{login().toString().getBytes()};
        }
        return speech.call(path, arg0);
    }

    void onPublish(String topic, byte[][] parts) {
        String p0 = parts.length > 0 ? new String(parts[0]) : "";
        try {
            if (topic.equals("upload.device")) {
                uploadDevice(p0);
            } else if (topic.equals("command://sys.action.rename")) {
                keys.put("wakeup_minorword", p0);
            } else if (topic.equals("command://sys.action.update_cmdword") || topic.equals("command://sys.action.update_fixword")) {
                wakeupWords(topic, p0, parts.length > 1 ? new String(parts[1]) : "");
            } else if (topic.equals("agent.event") && p0.contains("update.start")
                    && "update.start".equals(new JSONObject(p0).optString("event"))) {
                update();
            } else if (topic.startsWith("input.") || topic.startsWith("upload.") || topic.equals("agent.settings")
                    || topic.equals("agent.event") || topic.startsWith("sys.network") || topic.equals("sys.call.state")) {
                Log.i(TAG, "recorded " + topic + " " + p0);
            }
            speech.onPublish(topic, parts);
        } catch (Exception e) {
            Log.w(TAG, topic + ": " + e);
        }
    }

    private JSONObject login() throws Exception {
        String type = conf("AUTH_TYPE");
        String need = type.equals("profile") ? "API_KEY" : type.equals("quavador_id") ? "ACCESS_TOKEN" : null;
        boolean ok = need != null ? !conf(need).isEmpty() : !conf("API_KEY").isEmpty() || !conf("ACCESS_TOKEN").isEmpty();
        if (ok) return new JSONObject().put("state", "success");
        String errId = need == null ? "070603" : need.equals("API_KEY") ? "070601" : "070602";
        return new JSONObject().put("state", "fail").put("errId", errId)
                .put("error", "no " + (need == null ? "API_KEY or ACCESS_TOKEN" : need) + " for AUTH_TYPE '" + type + "'");
    }

    private void uploadDevice(String json) throws Exception {
        JSONObject in = new JSONObject(json);
        JSONObject info = keys.containsKey("device_info") ? new JSONObject(keys.get("device_info")) : new JSONObject();
        if (in.length() == 0) info = new JSONObject();
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String k = it.next();
            if (in.isNull(k) || "".equals(in.opt(k))) info.remove(k);
            else info.put(k, in.get(k));
        }
        if (info.length() == 0) keys.remove("device_info");
        else keys.put("device_info", info.toString());
    }

    private void wakeupWords(String topic, String json, String op) throws Exception {
        Map<String, JSONObject> words = wakeupWords.computeIfAbsent(topic, t -> new LinkedHashMap<>());
        if (json.isEmpty() || op.equals("update")) words.clear();
        JSONArray arr = json.isEmpty() ? new JSONArray() : new JSONArray(json);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject w = arr.getJSONObject(i);
            if (op.equals("remove")) words.remove(w.optString("name"));
            else words.put(w.optString("name"), w);
        }
        StringBuilder all = new StringBuilder();
        for (Map<String, JSONObject> m : wakeupWords.values()) {
            for (String name : m.keySet()) all.append(all.length() > 0 ? "|" : "").append(name);
        }
        if (all.length() == 0) keys.remove("wakeup_word");
        else keys.put("wakeup_word", all.toString());
    }

    /** Installs the product zip (CUSTOM_ZIP) into custom_home when it holds another version. */
    private void update() throws Exception {
        String zipPath = conf("CUSTOM_ZIP");
        String home = conf("DATA_HOME");
        // the bootloader puts DATA_HOME + "/" before a zip given by absolute path
        if (!new File(zipPath).isFile() && !home.isEmpty() && zipPath.startsWith(home + "/")) {
            zipPath = zipPath.substring(home.length() + 1);
        }
        File zip = new File(zipPath);
        if (!zip.isFile()) {
            updateFail("070301");
            return;
        }
        String target = keys.containsKey("custom_home") ? keys.get("custom_home") : home + "/custom";
        try (ZipFile zf = new ZipFile(zip)) {
            ZipEntry cfg = zf.getEntry("product.cfg");
            String version = cfg == null ? "" : new JSONObject(read(zf.getInputStream(cfg))).optString("version");
            if (version.isEmpty()) {
                updateFail("070305");
                return;
            }
            File installedCfg = new File(target, "product.cfg");
            String installed = installedCfg.isFile()
                    ? new JSONObject(read(new java.io.FileInputStream(installedCfg))).optString("version") : "";
            if (version.equals(installed)) {
                updateFail("070303");
                return;
            }
            long total = 0;
            for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements(); ) {
                total += Math.max(0, en.nextElement().getSize());
            }
            String storage = keys.get("available_storage");
            if (storage != null && storage.matches("\\d+") && Long.parseLong(storage) < total) {
                updateFail("070302");
                return;
            }
            bus.publish("local_update.found", new JSONObject()
                    .put("changeLogs", (installed.isEmpty() ? "" : installed + " -> ") + version).toString());
            long done = 0;
            byte[] buf = new byte[8192];
            for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                File out = new File(target, e.getName());
                if (!out.getCanonicalPath().startsWith(new File(target).getCanonicalPath())) continue;
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = zf.getInputStream(e); OutputStream os = new FileOutputStream(out)) {
                    for (int n; (n = in.read(buf)) > 0; ) {
                        os.write(buf, 0, n);
                        done += n;
                    }
                }
                bus.publish("local_update.percentage", String.valueOf(total == 0 ? 100f : Math.round(done * 1000f / total) / 10f));
            }
            bus.publish("local_update.finish", new JSONObject().put("state", "success").toString());
        }
    }

    private void updateFail(String errId) throws Exception {
        bus.publish("local_update.finish", new JSONObject().put("state", "fail").put("errId", errId).toString());
    }

    private static String read(InputStream in) {
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}

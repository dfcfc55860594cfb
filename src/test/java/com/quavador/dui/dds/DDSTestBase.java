package com.quavador.dui.dds;

import android.app.Activity;

import cn.alleria.plugin.edu.XianShengSDK;

import com.quavador.dui.BusClient;
import com.quavador.dui.dds.agent.Agent;
import com.quavador.dui.dds.agent.MessageObserver;
import com.unity3d.player.UnityPlayer;

import example.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Starts DDS as the plug-in does (the game's files in place, DDS.init with the plug-in's config)
 * and releases it after each test; listeners and observers write what they get to events.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DDSTestBase {
    protected Activity activity;
    /**
     * Listeners and observers add from other threads while the test thread checks contains and
     * streams the list, so it is copy-on-write.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected final MessageObserver messages = (topic, data) -> events.add(topic + " " + data);

    @Before
    public void startHost() throws Exception {
        activity = UnityHost.start();
        // Clears messages kept from an earlier test.
        UnityPlayer.messages.clear();
        UnityHost.call("files example");
    }

    @After
    public void releaseDDS() {
        // Release after every test, so each test starts from init status 0.
        DDS.getInstance().release();
    }

    /**
     * The config that the plug-in (cn.alleria.plugin.edu.XianShengSDK.createConfig) builds.
     */
    protected DDSConfig config() {
        // createConfig is called through reflection, as it is not reachable from here.
        return ReflectionHelpers.callStaticMethod(XianShengSDK.class, "createConfig");
    }

    protected void init(DDSConfig config) {
        DDS.getInstance().init(activity, config, new DDSInitListener() {
            @Override
            public void onInitComplete(boolean isFull) {
                events.add("init " + isFull);
            }

            @Override
            public void onError(int errorId, String error) {
                events.add("error " + errorId + " " + error);
            }
        }, new DDSAuthListener() {
            @Override
            public void onAuthSuccess() {
                events.add("auth success");
            }

            @Override
            public void onAuthFailed(String errId, String error) {
                events.add("auth failed " + errId + " " + error);
            }
        });
    }

    /**
     * Inits with the config and waits until DDS is ready.
     */
    protected Agent boot(DDSConfig config) {
        init(config);
        // Status 2 means DDS is ready; the wait is up to 10 s.
        await("DDS ready", () -> DDS.getInstance().getInitStatus() == 2, 10000);
        return DDS.getInstance().getAgent();
    }

    /**
     * Waits (running the main looper, as Unity's main thread does) until the condition holds.
     */
    public void await(String what, BooleanSupplier condition, long ms) {
        // The deadline is wall-clock time; each check fails with the events seen so far.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + " in " + events, System.currentTimeMillis() < end);
            try {
                // Waits in 20 ms steps while running the main looper, so callbacks posted to the
                // main thread are only delivered here.
                UnityHost.waitMs(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void awaitEvent(String event) {
        await(event, () -> events.contains(event), 5000);
    }

    /**
     * A value the runtime keeps (/local_keys/<key>), null when unset.
     */
    protected static String key(String key) {
        BusClient.RPCResult r = DDS.getInstance().getAgent().getBusClient().call("/local_keys/" + key, "get");
        // An unset key has no retval and gives null.
        return r.retval == null ? null : new String(r.retval);
    }

    /**
     * A 16 kHz mono 16-bit WAV: silence, a loud tone (what the runtime hears as speech), silence.
     */
    public static File speech(File dir, int silenceMs, int toneMs, int afterMs) throws IOException {
        // At 16 kHz there are 16 samples per ms; 300 + 600 + 0 ms gives 14400 samples, 28800 data
        // bytes after the 44-byte header.
        int samples = (silenceMs + toneMs + afterMs) * 16;
        byte[] wav = new byte[44 + samples * 2];
        // Only the tone is written; the other data bytes stay 0, which is silence in 16-bit PCM.
        for (int i = 0; i < toneMs * 16; i++) {
            // A 300 Hz sine with peak 8000, about a quarter of the 16-bit range.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 300 * i / 16000.0));
            int at = 44 + (silenceMs * 16 + i) * 2;
            // Little-endian: low byte first.
            wav[at] = (byte) s;
            wav[at + 1] = (byte) (s >> 8);
        }
        File f = new File(dir, "speech.wav");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(wav);
        }
        return f;
    }
}

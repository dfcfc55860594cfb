/*
 * Tests the WeChat plug-in that Unity calls while WeChat itself is absent. Answers simulated
 * through WeChatApp must show up as Unity messages, and outgoing requests are captured by swapping
 * the plug-in's api for a proxy. The tests cover login, pay and share answers, the mapping of a
 * pay order JSON to PayReq fields, the scene and media type of each share kind, thumbnails from a
 * local file and from an HTTP server, and opening system settings. setUp calls Init with app id,
 * Unity object and method each time and clears the Unity messages.
 */
package com.renvavo.edu.wxapi;

import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.unity3d.player.UnityPlayer;

import example.UnityHost;
import example.WeChatApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeChatSDKTest {

    /**
     * A file: URL resolved against the project folder, used as a local thumbnail source.
     */
    static final String ICON = "file:src/main/res/drawable/icon.png";

    WeChatSDK sdk = WeChatSDK.GetInstance();
    /**
     * Copy-on-write lets a share that loads its thumbnail over HTTP add a request while the test
     * thread polls the list.
     */
    final List<BaseReq> sent = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        UnityHost.start();
        UnityPlayer.messages.clear();
        // "Game" and "OnWeChat" are the Unity object and method that the login, pay and share
        // answers are addressed to, as the expected messages show.
        sdk.Init("wx0123456789abcdef", "Game", "OnWeChat");
    }

    /** Keeps what the plug-in hands to WeChat, which is not installed here. */
    private void recordRequests() {
        // The original api is kept so that every call other than sendReq still goes to it.
        IWXAPI real = sdk.api;
        sdk.api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, m, args) -> {
                    if (m.getName().equals("sendReq")) {
                        // The list's add result, true, is returned as the boolean result of
                        // sendReq.
                        return sent.add((BaseReq) args[0]);
                    }
                    return m.invoke(real, args);
                });
    }

    @Test
    public void answersFromWeChatReachUnity() throws Exception {
        // WeChat is not installed under Robolectric.
        assertFalse(sdk.CheckInstalled());
        sdk.WeChatLogin();
        WeChatApp.login(0, "CODE_1");
        WeChatApp.login(-4, "auth denied");
        WeChatApp.pay(-2, "cancelled");
        WeChatApp.share("text;1", 0, "");
        // Each answer becomes "Game OnWeChat kind|code|text"; a share answer uses its transaction
        // "text;1" as the kind. The empty ShareCallBack messages sit where the list shows them.
        assertEquals(Arrays.asList("ShareCallBack ShareCallBack ", "Game OnWeChat Login|0|CODE_1",
                "Game OnWeChat Login|-4|auth denied", "Game OnWeChat WXPay|-2|cancelled",
                "ShareCallBack ShareCallBack ", "Game OnWeChat text;1|0|"), UnityPlayer.messages);
    }

    @Test
    public void payNeedsEveryKey() {
        recordRequests();
        // The seven keys map one to one onto PayReq fields; package goes to packageValue and
        // timestamp to timeStamp.
        String order = "{\"appid\":\"wxa\",\"partnerid\":\"p\",\"prepayid\":\"pp\",\"noncestr\":\"n\","
                + "\"timestamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s\"}";
        sdk.WeChatPay(order);
        PayReq req = (PayReq) sent.get(0);
        assertEquals(Arrays.asList("wxa", "p", "pp", "n", "1", "Sign=WXPay", "s"), Arrays.asList(req.appId,
                req.partnerId, req.prepayId, req.nonceStr, req.timeStamp, req.packageValue, req.sign));
        // Without the sign key WeChatPay throws NullPointerException before sending, so sent still
        // holds one request.
        try {
            sdk.WeChatPay(order.replace(",\"sign\":\"s\"", ""));
            fail();
        } catch (NullPointerException expected) {
            assertEquals(1, sent.size());
        }
    }

    @Test
    public void sharesGoToTheirScenes() throws Exception {
        recordRequests();
        // The first argument picks the scene, as the scenes array below shows: 1 is timeline, 2 is
        // favorite, 3 is session.
        sdk.ShareText(1, "hello");
        sdk.ShareImage(3, ICON, "t", "");
        sdk.ShareMusic(2, "http://m/a.mp3", "t", "d", ICON);
        sdk.ShareVideo(3, "http://v/a.mp4", "t", "d", ICON);
        sdk.ShareLinkUrl(3, "http://w/lesson", "t", "d", ICON);
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
        // Port 0 takes a free port, and the server returns the real PNG so the last link can load
        // its thumbnail over HTTP.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", ex -> {
            ex.sendResponseHeaders(200, png.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(png);
            }
        });
        server.start();
        try {
            sdk.ShareLinkUrl(1, "http://w/lesson2", "t", "d", "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png");
            // The HTTP thumbnail share can arrive after the others, so the test waits up to about
            // 5 s for a sixth request before stopping the server.
            for (int i = 0; i < 500 && sent.size() < 6; i++) {
                Thread.sleep(10);
            }
        } finally {
            server.stop(0);
        }
        int[] scenes = {SendMessageToWX.Req.WXSceneTimeline, SendMessageToWX.Req.WXSceneSession,
                SendMessageToWX.Req.WXSceneFavorite, SendMessageToWX.Req.WXSceneSession,
                SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline};
        Class<?>[] kinds = {WXTextObject.class, WXImageObject.class, WXMusicObject.class, WXVideoObject.class,
                WXWebpageObject.class, WXWebpageObject.class};
        assertEquals(6, sent.size());
        for (int i = 0; i < 6; i++) {
            SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(i);
            assertEquals(scenes[i], req.scene);
            assertEquals(kinds[i], req.message.mediaObject.getClass());
            // Only the text share has no thumbnail; each of the other five carries thumbnail
            // bytes.
            assertTrue(i == 0 ? req.message.thumbData == null : req.message.thumbData.length > 0);
        }
        assertEquals("http://w/lesson2", ((WXWebpageObject) ((SendMessageToWX.Req) sent.get(5)).message.mediaObject).webpageUrl);
        // The text share's transaction starts with "text;", the same form fed back as "text;1" in
        // the answer test.
        assertTrue(((SendMessageToWX.Req) sent.get(0)).transaction.startsWith("text;"));
    }

    @Test
    public void aLinkWhoseIconIsNoImageGoesWithoutAThumbnail() throws Exception {
        recordRequests();
        // as on a device, bytes that are no image decode to no bitmap
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon", ex -> {
            // Nine bytes, the length of "not found".
            ex.sendResponseHeaders(200, 9);
            try (OutputStream os = ex.getResponseBody()) {
                os.write("not found".getBytes());
            }
        });
        server.start();
        try {
            sdk.ShareLinkUrl(1, "http://w/lesson", "t", "d", "http://127.0.0.1:" + server.getAddress().getPort() + "/icon");
            for (int i = 0; i < 500 && sent.isEmpty(); i++) {
                Thread.sleep(10);
            }
        } finally {
            server.stop(0);
        }
        assertEquals(1, sent.size());
        // The link is still sent, just without thumbnail data.
        assertEquals(null, ((SendMessageToWX.Req) sent.get(0)).message.thumbData);
    }

    @Test
    public void goToSettingOpensTheSystemSettings() {
        sdk.GoToSetting();
        // Reads the intent the plug-in started, from the application's shadow.
        Intent next = shadowOf(UnityPlayer.currentActivity.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Settings.ACTION_SETTINGS, next.getAction());
    }
}

/*
 * Checks that AlipaySDK.payV2 reports its outcome to Unity as one message of object, method and a
 * status|result|memo string, delivered through the main looper. The unpaid answer is the default;
 * the second test sets a static flag on PayTask to get a paid one.
 */
package com.renvavo.edu;

import com.alipay.sdk.app.PayTask;
import example.UnityHost;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlipaySDKTest {

    @Before
    public void setUp() {
        UnityHost.start();
        UnityPlayer.messages.clear();
    }

    /**
     * Makes up to 200 passes. Each pass sleeps on the test thread, asserts that nothing arrived
     * during the sleep, then lets the main looper run for 10 ms, about 4 s in all.
     */
    private String pay(String order) throws Exception {
        AlipaySDK.payV2(order);
        for (int i = 0; i < 200 && UnityPlayer.messages.isEmpty(); i++) {
            // the answer comes through the main looper only
            Thread.sleep(10);
            // A message appearing while only this thread slept would mean it bypassed the main
            // looper.
            assertTrue(UnityPlayer.messages.isEmpty());
            UnityHost.waitMs(10);
        }
        // If nothing arrived in the allotted passes, the list is empty and get(0) throws.
        return UnityPlayer.messages.get(0);
    }

    @Test
    public void unpaidAnswerReachesUnityOnMainThread() throws Exception {
        // Status 6001 comes with an empty result and a memo naming the order.
        assertEquals("OpenSDKController AlipayResponse 6001||payment not made: order o=1", pay("o=1"));
    }

    @Test
    public void paidAnswerCarriesStatusResultAndMemo() throws Exception {
        ReflectionHelpers.setStaticField(PayTask.class, "paidForTest", true);
        assertEquals("OpenSDKController AlipayResponse 9000|{\"order\":\"o=2\"}|paid", pay("o=2"));
    }
}

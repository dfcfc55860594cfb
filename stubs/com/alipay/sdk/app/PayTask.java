// Stand-in for the Alipay payment SDK's PayTask (a billing service, not rebuilt). It always answers
// unpaid, as the payment flow would when the user leaves it; only a test that sets the private
// paidForTest field itself makes the next answer a paid one (no public member does).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile boolean paidForTest;

    public PayTask(Activity activity) {
    }

    /**
     * This returns at once and shows no payment screen, while the SDK's payV2 blocks until the
     * user leaves the payment flow.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        if (paidForTest) {
            paidForTest = false;
            result.put("resultStatus", "9000");
            result.put("result", "{\"order\":\"" + orderInfo + "\"}");
            result.put("memo", "paid");
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "payment not made: order " + orderInfo);
        }
        return result;
    }
}

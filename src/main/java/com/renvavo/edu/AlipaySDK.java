/*
 * Runs an Alipay payment for an order string sent from Unity and reports the outcome back to Unity
 * as one text message. payV2 calls the blocking PayTask.payV2 on a new thread, then posts the
 * result map to the shared static mHandler, which flattens it and calls UnitySendMessage on the
 * handler's thread.
 */
package com.renvavo.edu;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class AlipaySDK {
	private static final String TAG = "AlipaySDK";
	
	private static String unityMessageObject = "OpenSDKController";
	private static String unityMessageMethod = "AlipayResponse";
	
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    
	/**
	 * Picks resultStatus, result and memo out of the result map by key; any key that is absent
	 * leaves its part as an empty string.
	 */
	public static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage ");
            @SuppressWarnings("unchecked")
            Map<String, String> rawResult = (Map<String, String>) msg.obj;
            String resultInfo = "";
            String resultStatus = "";
            String memo = "";
            for (String key : rawResult.keySet()) {
            	
                if (TextUtils.equals(key, "resultStatus")) {
                	resultStatus = rawResult.get(key);
                }else if (TextUtils.equals(key, "result")) {
                	resultInfo = rawResult.get(key);
                }else if (TextUtils.equals(key, "memo")) {
                	memo = rawResult.get(key);
                }
            }
            // Keeps the order status, result, memo, so there are always three |-separated
            // positions: a map holding only resultStatus "A" gives "A||".
            String resultStr = resultStatus+"|"+resultInfo+"|"+memo;
            // 把信息发给unity
            UnityPlayer.UnitySendMessage(unityMessageObject, unityMessageMethod, resultStr);
        }
    };
    
    
    public static void payV2(final String str) {
    	
    	Log.i(TAG, "payV2: "+str);
    	
		final String orderInfo = str;   // 订单信息

		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask alipay = new PayTask(UnityPlayer.currentActivity);
				// PayTask.payV2 blocks until the payment flow ends, which is why it runs on its
				// own thread rather than the caller's.
				Map<String, String> result = alipay.payV2(orderInfo, true);
				Log.i("msp", result.toString());

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		// 在子线程中发起支付，结果经 mHandler 回到主线程
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

    
}

package com.renvavo.edu.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * The activity that WeChat starts in the app's wxapi package with its answer to a login or share
 * request: the intent goes to WeChatSDK.HandleIntent, each response to WeChatSDK.onResp.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatSDK.GetInstance().HandleIntent(getIntent(), this);
        // Finished at once, since the activity only passes the intent on and shows nothing.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        WeChatSDK.GetInstance().onResp(resp);
    }
}

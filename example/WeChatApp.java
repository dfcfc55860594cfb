// Plays the WeChat app (a device app, outside this project) for the Unity host example and the
// tests: it answers a request the way WeChat does, through the SDK's own message channel
// (MMessageActV2: the response's bundle with WeChat's token, and the checksum) to the app's wxapi entry
// activity, which the device then starts. Robolectric records that start; this starts the activity
// that the manifest resolves it to.
//   example.WeChatApp login <errCode> <code or errStr>
//   example.WeChatApp pay <errCode> <errStr>
//   example.WeChatApp share <transaction> <errCode> <errStr>
package example;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

public class WeChatApp {

    /** Answers WeChatSDK.WeChatLogin, whose request has the transaction "Login". */
    public static void login(int errCode, String text) throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.state = "wechat_sdk_unity";
        // A successful login carries the code; a failed one carries errStr. Both come from the
        // same text argument.
        if (errCode == BaseResp.ErrCode.ERR_OK) {
            resp.code = text;
        } else {
            resp.errStr = text;
        }
        answer(resp, "Login", errCode, null);
    }

    public static void pay(int errCode, String errStr) throws Exception {
        PayResp resp = new PayResp();
        resp.errStr = errStr;
        // Pay answers go to WXPayEntryActivity with no transaction. The other answers use the
        // SDK's default entry activity.
        answer(resp, null, errCode, ".wxapi.WXPayEntryActivity");
    }

    public static void share(String transaction, int errCode, String errStr) throws Exception {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errStr = errStr;
        answer(resp, transaction, errCode, null);
    }

    static void answer(BaseResp resp, String transaction, int errCode, String entry) throws Exception {
        Activity app = UnityPlayer.currentActivity;
        resp.transaction = transaction;
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // Without this token the bundle is not marked as a message from WeChat.
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        // null: the SDK's default entry, <package>.wxapi.WXEntryActivity
        args.targetClassName = entry == null ? null : app.getPackageName() + entry;
        args.bundle = bundle;
        // false means the SDK refused the send, so nothing was started.
        if (!MMessageActV2.send(app, args)) {
            throw new IllegalStateException("WeChat could not send the answer");
        }
        // Robolectric only records the start. The intent is resolved through the manifest, and
        // that activity is built with it so that its create step receives the answer. No matching
        // activity makes resolveActivity return null.
        Intent sent = shadowOf(app).getNextStartedActivity();
        ActivityInfo info = app.getPackageManager().resolveActivity(sent, 0).activityInfo;
        Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), sent).setup();
    }
}

/*
 * Wraps the WeChat Open SDK for a Unity game: login, payment, sharing of text, images, music,
 * video and links, and a jump to the system settings screen. A lazily created singleton holds one
 * IWXAPI that Init must create and register first, since every other instance method goes through
 * api. Requests leave through api.sendReq. HandleIntent hands an incoming intent to api with a
 * handler the caller supplies, and onResp turns a response into a transaction|errCode|message
 * string sent to the Unity object and method set in Init. The share methods build a WXMediaMessage
 * with a thumbnail through CreateWXMediaMessage and send it through SendMessageToWX.
 */
package com.renvavo.edu.wxapi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

public class WeChatSDK 
{

    
    private String unityMessageObject = "OpenSDKController";
    private String unityMessageMethod = "WechatResponse";
	private static final String TAG = "WeChatSDK";
    
    private static  WeChatSDK _instance;
    /**
     * Created on the first call, and every later caller shares the same api and Unity callback
     * target.
     */
    public static WeChatSDK GetInstance()
    {
    	if(_instance == null)
    		_instance = new WeChatSDK();
    	return _instance;
    }
    
    /**
     * Sets the Unity callback target before the key-only Init runs, so onResp reports to
     * callbackObjName and callbackMethodName instead of the defaults.
     */
    public void Init(String appKey, String callbackObjName, String callbackMethodName){
    	
    	this.unityMessageObject = callbackObjName;
    	this.unityMessageMethod = callbackMethodName;
    	this.Init(appKey);
    }

    /**
     * Must run before any other instance method, because they all dereference api. Calling it
     * again replaces api with a newly registered one. It reads UnityPlayer.currentActivity, so the
     * Unity activity must already exist.
     */
    public void Init(String appKey)
    {
    	mAppKey = appKey;
    	Log.d(TAG, "Init key = " + appKey);
    	this.api = WXAPIFactory.createWXAPI(UnityPlayer.currentActivity.getApplicationContext(), appKey, true);
    	Log.d(TAG, "Init key 2");
		this.api.registerApp(appKey);
		Log.d(TAG, "Init key 3");
    }
    
	public void HandleIntent(Intent intent , IWXAPIEventHandler handler)
	{
		this.api.handleIntent(intent, handler);
	}
	
	public boolean CheckInstalled()
	{
		return this.api.isWXAppInstalled();
	}
	
	public IWXAPI api;
	/**
	 * The transaction "Login" comes back on the response, so a successful login makes onResp emit
	 * "Login|0|" followed by the auth code.
	 */
	public void WeChatLogin() 
	{
		
		Log.d(TAG, "WeChatLogin");
		SendAuth.Req req = new SendAuth.Req();
        req.transaction = "Login";
	    req.scope = "snsapi_userinfo";
	    req.state = "wechat_sdk_unity";
	    this.api.sendReq(req);
	    
	    
	}
	
	/**
	 * Expects a JSON object with the string fields appid, partnerid, prepayid, noncestr,
	 * timestamp, package and sign. A missing key makes get return null, the getAsString call then
	 * throws, and nothing here catches it, so no request is sent.
	 */
	public void WeChatPay(String jsonStr)
	{
		Log.d(TAG, "WeChatPay jsonStr = " + jsonStr );
		JsonParser parser = new JsonParser();
		JsonObject json = parser.parse(jsonStr).getAsJsonObject();
		PayReq req = new PayReq();
		req.appId = json.get("appid").getAsString();
		req.partnerId = json.get("partnerid").getAsString();
		req.prepayId = json.get("prepayid").getAsString();
		req.nonceStr = json.get("noncestr").getAsString();
		req.timeStamp = json.get("timestamp").getAsString();
		req.packageValue	=	json.get("package").getAsString();
		req.sign = json.get("sign").getAsString();
		
		this.api.sendReq(req);
		
		Log.d(TAG, "WeChatPay send" );
	}
	
	
	
	/**
	 * For a successful SendAuth response the message part is the auth code; otherwise it is
	 * errStr. A response whose getType is 5 gets its transaction set to "WXPay" before it is
	 * reported.
	 */
	public void onResp(BaseResp resp)
	{
		Log.e("dime - onResp", resp.errCode +", "+ resp.getType() + ", 最后在看看真正的ERR_OK:"+BaseResp.ErrCode.ERR_OK );
		
		String resultMsg = resp.errStr;
		if(resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp){
			 resultMsg = ((SendAuth.Resp) resp).code;
		}else{
			if(resp.getType() == 5){
				resp.transaction = "WXPay";
				Log.e("dime - onResp", "回调判断: 支付" );
			}
		}
		
		// Any successful response, not only a share, also sends an empty message to a Unity object
		// named ShareCallBack before the main callback.
		if(resp.errCode == BaseResp.ErrCode.ERR_OK){
			
			UnityPlayer.UnitySendMessage("ShareCallBack", "ShareCallBack", "");
			Log.e("dime - onResp", "回调判断: true" +", 发消息给unity" );
		}
		
		
		// For example, a successful link share yields "webpage;<millis>|0|" followed by errStr.
		String resultStr =resp.transaction + "|" + resp.errCode + "|" + resultMsg;
		Log.d(TAG, "onResp = " + resultStr + " resp.transaction = " + resp.transaction);
		UnityPlayer.UnitySendMessage(unityMessageObject, unityMessageMethod, resultStr);
	}
	
	
	/**
	 * These flags become the prefix of the transaction id made by buildTransaction, and that
	 * prefix is what marks the kind of share in the reported response.
	 */
	public static final String shareType_Text_flag = "text";
	public static final String shareType_Image_flag = "image";
	public static final String shareType_Music_flag = "music";
	public static final String shareType_Video_flag = "video";
	public static final String shareType_WebPage_flag = "webpage";
	
	/**
	 * 好友场景
	 */
	public static final int shareSceneType_WXSceneSession = 3;
	
	/**
	 * 朋友圈场景
	 */
	public static final int shareSceneType_WXSceneTimeline = 1;
	
	/**
	 * 收藏场景
	 */
	public static final int shareSceneType_WXSceneFavorite = 2;
	
	
	/**
	 * An icon string starting with "http" is fetched on a new thread, which builds its own webpage
	 * object and sends from there, so this method returns before the share goes out and download
	 * errors reach only the log. Any other icon string is opened as a URL on the calling thread. A
	 * null _iconURL or a failed open is caught by the outer catch, and then nothing is sent.
	 */
	public void ShareLinkUrl(final int _sceneType ,final String _url, final String _title, final String _desp, final String _iconURL)
	{
		Log.e("dime - ShareLinkUrl", "看看参数:" +_sceneType +"@" +_url +"@"+_title+"@"+_desp+"@"+_iconURL );
		final WXWebpageObject webpageObj = new WXWebpageObject();
		webpageObj.webpageUrl = _url;
        
        try {
        	if(_iconURL.startsWith("http")){
        		Log.e("dime - ShareLinkUrl", "网图, go");
        		new Thread(){
        			@Override  
    				public void run() {
        				try {
        					Log.e("dime - ShareLinkUrl", "开始网络图片下载");
        					// Shadows the outer webpageObj, which only the non-http branch uses.
        					final WXWebpageObject webpageObj = new WXWebpageObject();
        					webpageObj.webpageUrl = _url;
        					Bitmap bmp = BitmapFactory.decodeStream(new URL(_iconURL).openStream());
        					
        			        // Scaled to 120x120, then CreateWXMediaMessage scales it again to
        			        // 100x100 because it is larger than 100. An icon that is no image
        			        // decodes to null, and the link goes without a thumbnail.
        			        final Bitmap thumbBmp = bmp == null ? null : Bitmap.createScaledBitmap( bmp, 120, 120, true ); 
        			        if(bmp != null)
        			        	bmp.recycle();
        			        
        			        WXMediaMessage msg = CreateWXMediaMessage(webpageObj, _title, _desp, thumbBmp); 
        			        SendMessageToWX(msg, _sceneType, shareType_WebPage_flag);
						} catch (IOException e) {
							Log.e(TAG, "ShareLinkUrl Error : " +e);
							Log.e("dime - 绘制图像", "IO出错,  " + e.toString());
						}
        				
        			}
        		}.start();
        	}else{
        		Bitmap bmp = BitmapFactory.decodeStream(new URL(_iconURL).openStream());
        		final WXMediaMessage msg = CreateWXMediaMessage(webpageObj, _title, _desp, bmp); 
            	SendMessageToWX(msg, _sceneType, shareType_WebPage_flag);
        	}
		} catch (Exception ex) {
			 Log.e(TAG, "ShareLinkUrl Error : " +ex);
		}
        
    	
	}
	
	/**
	 * The text serves as both title and description, and no thumbnail is attached.
	 */
	public void ShareText(int _sceneType , final String _text)
	{
    	WXTextObject wxTextObject = new WXTextObject(_text);
    	WXMediaMessage msg = CreateWXMediaMessage(wxTextObject, _text, _text);
    	
    	SendMessageToWX(msg, _sceneType, shareType_Text_flag);

	}
	
	/**
	 * The download runs on the calling thread. A bad or unreachable URL is caught and only logged,
	 * and nothing is sent.
	 */
	public void ShareImage(int _sceneType ,final String _imgURL, final String _title, final String _desp)
	{
		try {
			Bitmap bmp = BitmapFactory.decodeStream(new URL(_imgURL).openStream());
			WXImageObject wxImgObj = new WXImageObject(bmp);
	    	final WXMediaMessage msg = CreateWXMediaMessage(wxImgObj, _title, _desp, bmp);
	    	
	    	SendMessageToWX(msg, _sceneType, shareType_Image_flag);
		} catch (Exception ex) {
			 Log.e(TAG, "ShareImage Error : " +ex);
		}
	}
	
	/**
	 * The icon is fetched on the calling thread. Any failure there, including a null or malformed
	 * icon URL, skips the whole share even when the music URL is valid.
	 */
	public void ShareMusic(int _sceneType ,final String _musicURL, final String _title, final String _desp, final String _iconURL)
	{
    	WXMusicObject wxMusicObject = new WXMusicObject();
    	wxMusicObject.musicUrl = _musicURL;
    	
    	try {
    		Bitmap bmp = BitmapFactory.decodeStream(new URL(_iconURL).openStream());
        	final WXMediaMessage msg = CreateWXMediaMessage(wxMusicObject, _title, _desp, bmp); 
        	
        	SendMessageToWX(msg, _sceneType, shareType_Music_flag);
		} catch (Exception ex) {
			 Log.e(TAG, "ShareMusic Error : " +ex);
		}
	}
	
	/**
	 * Same flow as ShareMusic: an icon failure is logged and the video is not shared.
	 */
	public void ShareVideo(int _sceneType ,final String _videoURL, final String _title, final String _desp, final String _iconURL)
	{
    	WXVideoObject wxVideoObject = new WXVideoObject();
    	wxVideoObject.videoUrl = _videoURL;
    	

    	try {
    		Bitmap bmp = BitmapFactory.decodeStream(new URL(_iconURL).openStream());
        	final WXMediaMessage msg = CreateWXMediaMessage(wxVideoObject, _title, _desp, bmp); 
        	
        	SendMessageToWX(msg, _sceneType, shareType_Video_flag);
		} catch (Exception ex) {
			 Log.e(TAG, "ShareVideo Error : " +ex);
		}
	}
	
	/**
	 * A null or empty title or description is left unset. A bitmap within 100x100 is encoded as it
	 * is, and a larger one is stretched to exactly 100x100 without keeping its aspect ratio; for
	 * example, 640x480 becomes 100x100. On both paths the passed bitmap is recycled, so callers
	 * must not use it afterwards.
	 */
	private WXMediaMessage CreateWXMediaMessage(WXMediaMessage.IMediaObject mediaObject, String _title, String _desp, Bitmap bmp)
	{
    	WXMediaMessage msg = new WXMediaMessage();
    	msg.mediaObject = mediaObject;
    	if(_title != null && _title.equals("") == false)
    		msg.title = _title;
    	
    	if(_desp != null && _desp.equals("") == false)
    		msg.description = _desp;
    	
    	if(bmp != null){
    		
    		if(bmp.getWidth() <= 100 && bmp.getHeight() <= 100){
    			  msg.thumbData = bmpToByteArray(bmp, true);
    		}else{
    			 Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
        		 bmp.recycle();
        		 msg.thumbData = bmpToByteArray(thumbBmp, true); 
    		}
    	}
    	return msg;
    	
	}
	
	private WXMediaMessage CreateWXMediaMessage(WXMediaMessage.IMediaObject mediaObject, String _title, String _desp)
	{
		return CreateWXMediaMessage( mediaObject,  _title,  _desp, null);
	}
	
	
	/**
	 * The scene goes through parseShareSceneType, so an unrecognized scene number reaches the
	 * request as -1.
	 */
	private void  SendMessageToWX(final WXMediaMessage msg, int _sceneType, String shareFlag)
	{
    	SendMessageToWX.Req req = new SendMessageToWX.Req();
    	req.transaction = buildTransaction(shareFlag);
    	req.message = msg;
    	req.scene = parseShareSceneType(_sceneType);
    	
    	this.api.sendReq(req);
	}
	
	/**
	 * Maps this class's own scene numbers (3 session, 1 timeline, 2 favorite) to the SDK
	 * constants; any other value gives -1.
	 */
	private int parseShareSceneType(int type)
	{
		int sceneType = -1;
		switch(type)
		{
			case shareSceneType_WXSceneSession:
				sceneType = SendMessageToWX.Req.WXSceneSession;
				break;
			case shareSceneType_WXSceneTimeline:
				sceneType = SendMessageToWX.Req.WXSceneTimeline;
				break;
			case shareSceneType_WXSceneFavorite:
				sceneType = SendMessageToWX.Req.WXSceneFavorite;
				break;
		}
		
		return sceneType;
	}
	
	private String buildTransaction(final String type) 
	{
	    // For example, "text" gives "text;<millis>", and a null type gives just the millis. Two
	    // shares of one type in the same millisecond get equal ids.
	    return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + ";" + System.currentTimeMillis(); 
	}
	
	/*
	 *   把Bitmap转Byte 
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
	   // Encodes as PNG, which is lossless, so Android ignores the quality value of 100.
	   ByteArrayOutputStream output = new ByteArrayOutputStream();
	   bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
	   // The pixels are already written to output, so the bitmap is no longer needed once compress
	   // returns.
	   if (needRecycle) { 
	         bmp.recycle(); 
	   }
	   
	   byte[] result = output.toByteArray(); 
	   try {
	              output.close(); 
	   } catch (Exception e) { 
	         e.printStackTrace(); 
	   }
	         
	   return result; 
	}
	
	private String mAppKey;
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
	 * context rather than from an activity.
	 */
	public void GoToSetting(){
		Intent intent = new Intent(Settings.ACTION_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		UnityPlayer.currentActivity.getApplicationContext().startActivity(intent);
		Log.i("dime", "跳转完成");
	}

}

package com.quavador.dui.dds.agent;

import com.quavador.ailog.AILog;
import com.quavador.dui.BaseNode;
import com.quavador.dui.BusClient;
import com.quavador.dui.dds.DDS;
import com.quavador.dui.dds.exceptions.DDSNotInitCompleteException;

import org.json.JSONException;
import org.json.JSONObject;

public class TTSEngine {
	/**
	 * Mode values accepted by setMode; any other int is logged and ignored.
	 */
	public static final int LOCAL = 0;
	public static final int CLOUD = 1;
	/**
	 * Volatile so a write in setListener is visible to whichever thread runs onMessage.
	 */
	private volatile Callback callback;
	private static TTSEngine instance;

	private BaseNode busNode = new BaseNode() {
		@Override
		public String getName() {
			return "TTSEngine";
		}

		@Override
		public BusClient.RPCResult onCall(String topic, byte[]... payloads) throws Exception {
			// Serves no RPC endpoints; every call returns null.
			return null;
		}

		@Override
		public void onJoin() {
			super.onJoin();
			// onMessage handles each of these six topics, with local_tts.pcm and
			// local_tts.speak.pcm sharing one branch.
			bc.subscribe("sys.tts.begin", "sys.tts.end", "local_tts.pcm",
					"local_tts.speak.pcm", "sys.tts.error", "sys.player.end");
		}

		@Override
		public void onMessage(String topic, byte[]... payloads) {
			if ("sys.tts.begin".equals(topic)) {
				String jsonStr = new String(payloads[0]);
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					// A missing or JSON-null ttsId falls back to "0"; a payload that is not JSON
					// is only printed, and no beginning is reported.
					if (!jsonObj.isNull("ttsId")) {
						notifyBeginning(jsonObj.getString("ttsId"));
					} else {
						notifyBeginning("0");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if ("local_tts.pcm".equals(topic) || "local_tts.speak.pcm".equals(topic)) {
				// Raw PCM bytes from either topic are passed through unchanged.
				notifyReceived(payloads[0]);

			} else if ("sys.tts.error".equals(topic)) {
				// The error bytes are decoded with the platform default charset and passed on as
				// text.
				notifyError(new String(payloads[0]));
			} else if ("sys.player.end".equals(topic)) {
				String jsonStr = new String(payloads[0]);
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					// Player end is always reported: if either field is missing, end gets "0" and
					// 0, e.g. {"ttsId":"7"} gives end("0", 0), not end("7", 0).
					if (jsonObj.isNull("ttsId") || jsonObj.isNull("status")) {
						notifyEnd("0", 0);
					} else {
						notifyEnd(jsonObj.getString("ttsId"), jsonObj.getInt("status"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if ("sys.tts.end".equals(topic)) {
				String jsonStr = new String(payloads[0]);
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					// Synthesis end, by contrast, is reported only when both ttsId and status are
					// present and is otherwise dropped; both topics call the same end method.
					if (!jsonObj.isNull("ttsId") && !jsonObj.isNull("status")) {
						notifyEnd(jsonObj.getString("ttsId"), jsonObj.getInt("status"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

};

	private TTSEngine() {
		busNode.start();
	}

	public static TTSEngine getInstance() {
		if (instance == null) {
			instance = new TTSEngine();
		}
		return instance;
	}

	/**
	 * 获得当前的TTSEngine单例对象的快照，可能为null
	 */
	public static TTSEngine getInstanceSnapshot() {
		return instance;
	}
	
	/**
	 * 配置合成引擎回调
	 * @throws DDSNotInitCompleteException
	 */
	public void setListener(Callback callback) throws DDSNotInitCompleteException {
		// The listener can be set only after init, and a later call replaces it, including with
		// null.
		checkInitialized();
		this.callback = callback;

	}

	private void notifyBeginning(String ttsId) {
		Callback callback = this.callback;
		if (callback != null) {
			callback.beginning(ttsId);
		}
	}

	private void notifyReceived(byte[] audio) {
		Callback callback = this.callback;
		if (callback != null) {
			callback.received(audio);
		}
	}

	private void notifyEnd(String ttsId, int status) {
		Callback callback = this.callback;
		if (callback != null) {
			callback.end(ttsId, status);
		}
	}

	/**
	 * Notify the applications when tts error happened.
	 *
	 * @param error Error type of tts
	 */
	private void notifyError(String error) {
		Callback callback = this.callback;
		if (callback != null) {
			callback.error(error);
		}
	}

	/**
	 * 发起一个合成请求。
	 *
	 * @param text 文本内容
	 * @param id   请求id
	 * @throws DDSNotInitCompleteException
	 */
	public void speak(String text, int id) throws DDSNotInitCompleteException {
		checkInitialized();
		BusClient bc = DDS.getInstance().getAgent().getBusClient();
		if (bc != null) {
			// The id is sent as its decimal string, e.g. 12 becomes "12", as the second payload
			// after the text.
			bc.publish("speak", text, "" + id);
		} else {
			AILog.e("TTSEngine", "speak failed due to null busclient");
		}
	}

	/**
	 * 请求tts合成，并附带action。
	 *
	 * @throws DDSNotInitCompleteException
	 */
	public void speak(String text, int id, String action, int wakeup)
			throws DDSNotInitCompleteException {
		checkInitialized();
		BusClient bc = DDS.getInstance().getAgent().getBusClient();
		if (bc != null) {
			// Same speak topic with two extra payloads: action, then wakeup as a decimal string.
			bc.publish("speak", text, "" + id, action, "" + wakeup);
		} else {
			AILog.e("TTSEngine", "speak failed due to null busclient");
		}

	}

	/**
	 * 停止合成
	 *
	 * @throws DDSNotInitCompleteException
	 */
	public void shutup(String id) throws DDSNotInitCompleteException {
		checkInitialized();
		BusClient bc = DDS.getInstance().getAgent().getBusClient();
		if (bc != null) {
			// String concatenation turns a null id into the text "null".
			bc.publish("shutup", "" + id);
		} else {
			AILog.e("TTSEngine", "shutup failed due to null busclient");
		}

	}

	/**
	 * 配置合成发音人
	 *
	 * @throws DDSNotInitCompleteException
	 */
	public void setSpeaker(String speaker) throws DDSNotInitCompleteException {
		checkInitialized();
		// The command payload is a JSON object holding the speaker under value; if put fails, the
		// error is logged and the object is published anyway.
		JSONObject data = new JSONObject();
		try {
			data.put("value", speaker);
		} catch (JSONException e) {
			AILog.e("TTSEngine", "setSpeaker failed due to JSONException");
			e.printStackTrace();
		}
		BusClient bc = DDS.getInstance().getAgent().getBusClient();
		if (bc != null) {
			bc.publish("command://sys.tts.setspeaker", data.toString());
		} else {
			AILog.e("TTSEngine", "setSpeaker failed due to null busclient");
		}
	}

	/**
	 * 合成系统音量设置接口
	 *
	 * @throws DDSNotInitCompleteException
	 */
	public void setVolume(int value) throws DDSNotInitCompleteException {
		checkInitialized();
		JSONObject data = new JSONObject();
		try {
			data.put("type", "absolute");
			data.put("value", value);
		} catch (JSONException e) {
			AILog.e("TTSEngine", "setVolume failed due to JSONException");
			e.printStackTrace();
		}
		BusClient bc = DDS.getInstance().getAgent().getBusClient();
		if (bc != null) {
			bc.publish("command://sys.tts.setvolume", data.toString());
		} else {
			AILog.e("TTSEngine", "setVolume failed due to null busclient");
		}
	}

	/**
	 * 合成系统语速设置接口
	 *
	 * @throws DDSNotInitCompleteException
	 */
	public void setSpeed(float value) throws DDSNotInitCompleteException {
		checkInitialized();
		JSONObject data = new JSONObject();
		try {
			// The float is widened to double; NaN or infinity makes put throw before type is
			// added, so after the log an empty object {} is published.
			data.put("value", value);
			data.put("type", "absolute");
		} catch (JSONException e) {
			AILog.e("TTSEngine", "setSpeed failed due to JSONException");
			e.printStackTrace();
		}
		BusClient bc = DDS.getInstance().getAgent().getBusClient();
		if (bc != null) {
			bc.publish("command://sys.tts.setspeed", data.toString());
		} else {
			AILog.e("TTSEngine", "setSpeed failed due to null busclient");
		}
	}

	/**
	 * 获取合成当前的发音人,该方法只能在dds启动后再调用
	 *
	 * @throws DDSNotInitCompleteException
	 */
	public String getSpeaker() throws DDSNotInitCompleteException {
		checkInitialized();
		// Returns null, not an empty string, when there is no bus client or the RPC returns no
		// value.
		String speaker = null;
		BusClient bc = DDS.getInstance().getAgent().getBusClient();
		if (bc != null) {
			BusClient.RPCResult result = bc.call("/local_tts/getspeaker");
			if(result.retval!=null){
				speaker = new String(result.retval);
			}
		} else {
			AILog.e("TTSEngine", "getCurrentSpeaker failed due to null busclient");
		}
		return speaker;
	}

	/**
	 * 获取合成当前的语速,只能在dds启动后再调用
	 *
	 * @throws DDSNotInitCompleteException
	 */
	public float getSpeed() throws DDSNotInitCompleteException {
		checkInitialized();
		// Defaults to 0; a returned value must parse as a float, e.g. "1.2" gives 1.2f, or
		// Float.valueOf throws NumberFormatException.
		float speed = 0;
		BusClient bc = DDS.getInstance().getAgent().getBusClient();
		if (bc != null) {
			BusClient.RPCResult result = bc.call("/local_tts/getspeed");
			if(result.retval!=null){
				speed = Float.valueOf(new String(result.retval));
			}
		} else {
			AILog.e("TTSEngine", "getCurrentSpeed failed due to null busclient");
		}
		return speed;
	}

	/**
	 * 获取合成当前音量,只能在dds启动后再调用
	 *
	 * @throws DDSNotInitCompleteException
	 */
	public int getVolume() throws DDSNotInitCompleteException {
		checkInitialized();
		// Defaults to 0; the returned value must be an integer string, or Integer.valueOf throws
		// NumberFormatException.
		int volume = 0;
		BusClient bc = DDS.getInstance().getAgent().getBusClient();
		if (bc != null) {
			BusClient.RPCResult result = bc.call("/local_tts/getvolume");
			if(result.retval!=null){
				volume = Integer.valueOf(new String(result.retval));
			}
		} else {
			AILog.e("TTSEngine", "getCurrentVolume failed due to null busclient");
		}
		return volume;
	}

	/**
	 * 设置本地或云端合成
	 *
	 * @throws DDSNotInitCompleteException
	 */
	public void setMode(int mode) throws DDSNotInitCompleteException {
		checkInitialized();
		BusClient bc = DDS.getInstance().getAgent().getBusClient();
		// Only LOCAL (0) and CLOUD (1) are sent, as "local" or "cloud"; e.g. setMode(2) only logs.
		if (mode == TTSEngine.LOCAL || mode == TTSEngine.CLOUD) {
			if (bc != null) {
				JSONObject data = new JSONObject();
				try {
					data.put("value", mode == TTSEngine.LOCAL ? "local" : "cloud");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				bc.publish("command://sys.tts.setmode", data.toString());
			} else {
				AILog.e("TTSEngine", "setMode failed due to null busclient");
			}
		} else {
			AILog.e("TTSEngine", "setMode param is no support, ignore");
		}
	}

	private void checkInitialized() throws DDSNotInitCompleteException {
		// Any init status other than 2 throws before a message is sent or the listener is set.
		if (DDS.getInstance().getInitStatus() != 2) {
			throw new DDSNotInitCompleteException();
		}
	}

	/**
	 * Stops the node and clears the static instance so the next getInstance builds a fresh engine;
	 * the stored listener is left behind with the old instance.
	 */
	protected void release() {
		if (instance != null) {
			if (instance.busNode != null) {
				instance.busNode.stop();
			}

			instance = null;
		}
	}

	/**
	 * 语音合成回调接口
	 */
	public interface Callback {
		/**
		 * 开始播放合成音频数据
		 */
		void beginning(String ttsId);

		/**
		 * 接收到合成音频数据
		 */
		void received(byte[] audio);

		/**
		 * 合成音频数据播放完成
		 *
		 * @param ttsId 请求合成id
		 * @param state 合成音频数据播放完成状态
		 */
		void end(String ttsId, int state);

		/**
		 * 合成错误
		 */
		void error(String error);
	}
}

/*
 * Connects the message bus to one app Callback for speech recognition. A bus node subscribes to
 * recognition, recorder, VAD and dialog-error topics and turns each message into a Callback call.
 * Public methods publish start, stop or cancel on "asr.ctrl", or make RPC calls to local_vad
 * endpoints. The callback field is shared state: startListening sets it, and a final result, an
 * error or cancel clears it, so a session ends with at most one of finalResults or error. timerId
 * tracks a single pending empty-audio timer, which is killed by a result, a VAD timeout or a
 * dialog error.
 */
package com.quavador.dui.dds.agent;

import android.text.TextUtils;

import com.quavador.ailog.AILog;
import com.quavador.dui.BaseNode;
import com.quavador.dui.BusClient;
import com.quavador.dui.dds.DDS;
import com.quavador.dui.dds.exceptions.DDSNotInitCompleteException;

import org.json.JSONObject;

public class ASREngine {
	public static final String TAG = "ASREngine";
	public static final int TIMEOUT_ASR = 10000;
	/**
	 * Handle of the pending empty-audio timer, 0 when none is armed; each kill path resets it to 0
	 * except the re-arm path, which overwrites it at once.
	 */
	private long timerId = 0;
	private static ASREngine instance;
	/**
	 * Receiver for the current session; while it is null, every event is dropped.
	 */
	private Callback callback;
	/**
	 * Bus node whose onMessage does the per-topic dispatch; each branch reads or clears the shared
	 * timerId and callback.
	 */
	private BaseNode busNode = new BaseNode() {
		@Override
		public String getName() {
			return "ASREngine";
		}

		@Override
		public void onJoin() {
			super.onJoin();
			// These eight topics match the eight branches of onMessage one for one, so a topic
			// added there must also be subscribed here.
			bc.subscribe("asr.speech.text", "asr.speech.result",
					"recorder.stream.data", "local_recorder.volume",
					"local_vad.timeout", "sys.dialog.error", "sys.vad.begin",
					"sys.vad.end");
		}

		@Override
		public void onMessage(String topic, byte[]... payloads) throws Exception {
			// A partial result kills the empty-audio timer so error 072103 is not raised once text
			// has arrived; the payload is passed on as raw text without parsing.
			if ("asr.speech.text".equals(topic)) {
				if (timerId != 0) {
					bc.killTimer(timerId);
					timerId = 0;
				}
				notifyPartialResult(new String(payloads[0]));
			} else if ("asr.speech.result".equals(topic)) {
				if (timerId != 0) {
					bc.killTimer(timerId);
					timerId = 0;
				}
				// The final payload must be JSON, or the constructor throws out of onMessage; a
				// missing or empty text field gives error 072102, while non-empty text passes the
				// whole JSON string, not just the text, to finalResults.
				String result = new String(payloads[0]);
				String text = new JSONObject(result).optString("text");
				if(TextUtils.isEmpty(text)){
					notifyError("072102");
				}else{
					notifyFinalResult(result);
				}
			} else if ("local_recorder.volume".equals(topic)) {
				// The volume payload is a decimal string such as "42.5", parsed with Float.valueOf
				// before being passed on as rmsdB.
				String rmsValue = new String(payloads[0]);
				notifyRmsChanged(Float.valueOf(rmsValue));
			} else if ("sys.vad.begin".equals(topic)) {
				notifyBeginningOfSpeech();
			} else if ("sys.vad.end".equals(topic)) {
				notifyEndOfSpeech();
			} else if ("recorder.stream.data".equals(topic)) {
				// An empty chunk arms a timeout; if nothing cancels it within TIMEOUT_ASR (10000
				// ms), error 072103 is raised. A second empty chunk kills the earlier timer before
				// arming its own.
				if ((payloads[0]).length == 0) {
					if (timerId != 0) {
						bc.killTimer(timerId);
					}
					// Empty recorder data: report an error if nothing arrives before the timeout
					 timerId = bc.setTimer(new Runnable() {
					 @Override
					 public void run() {
					 notifyError("072103");
					 }
					 }, TIMEOUT_ASR);
				} else {
					// Non-empty chunks are forwarded unchanged and leave the timer alone, so a
					// timer armed by an earlier empty chunk keeps running.
					notifyBufferReceived(payloads[0]);
				}

			} else if ("local_vad.timeout".equals(topic)) {
				if (timerId != 0) {
					bc.killTimer(timerId);
					timerId = 0;
				}
				notifyError("072101");
			} else if ("sys.dialog.error".equals(topic)) {
				// The dialog error text is only logged; the app sees the fixed code 072104.
				AILog.e(TAG, new String(payloads[0]));
				if (timerId != 0) {
					bc.killTimer(timerId);
					timerId = 0;
				}
				notifyError("072104");
			}
		}

		@Override
		public BusClient.RPCResult onCall(String topic, byte[]... payloads) throws Exception {
			// No RPC endpoints are served; every call returns null.
			return null;
		}
	};


	protected ASREngine() {
		// The node is started once per instance, here, and stopped only by release.
		busNode.start();
	}

	public static ASREngine getInstance() {
		// Lazily creates the single instance; after release, the next call builds a new engine
		// with a fresh node.
		if (instance == null) {
			instance = new ASREngine();
		}
		return instance;
	}

	/**
	 * Never creates an instance, so this is null before the first getInstance and after release.
	 */
	public static ASREngine getInstanceSnapshot(){
		return instance;
	}

	private void checkInitialized() throws DDSNotInitCompleteException {
		// Each public operation calls this first; any init status other than 2 throws before the
		// callback or bus is touched.
		if (DDS.getInstance().getInitStatus() != 2) {
			throw new DDSNotInitCompleteException();
		}
	}

	private void notifyPartialResult(String partialResult) {
		if (callback != null) {
			callback.partialResults(partialResult);
		}
	}

	/**
	 * Clearing the callback ends the session: later partial results, volume or errors are dropped
	 * until startListening sets a new one.
	 */
	private void notifyFinalResult(String result) {
		if (callback != null) {
			callback.finalResults(result);
			callback = null;
		}
	}

	private void notifyBeginningOfSpeech() {
		if (callback != null) {
			callback.beginningOfSpeech();
		}
	}

	private void notifyBufferReceived(byte[] buffer) {
		if (callback != null) {
			callback.bufferReceived(buffer);
		}
	}

	private void notifyRmsChanged(float rmsdB) {
		if (callback != null) {
			callback.rmsChanged(rmsdB);
		}
	}

	private void notifyEndOfSpeech() {
		if (callback != null) {
			callback.endOfSpeech();
		}
	}

	private void notifyError(String error) {
		if (callback != null) {
			callback.error(error);
			// just notify error once
			callback = null;
			try {
				// cancel publishes cancel on the bus; if DDS is no longer initialised the
				// exception is only printed, and the error already delivered stands.
				cancel();
			} catch (DDSNotInitCompleteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The callback is stored before start is published so the first events reach it; with a null
	 * bus client it stays set but nothing is started.
	 */
	public void startListening(Callback callback) throws DDSNotInitCompleteException {
		checkInitialized();
		this.callback = callback;
		BusClient busClient = DDS.getInstance().getAgent().getBusClient();
		if (busClient != null) {
			busClient.publish("asr.ctrl", "start");
		} else {
			AILog.e(TAG, "startListening failed due to null busclient");
		}
	}

	/**
	 * Sends pauseTime as a decimal string; returns false when the RPC reports an error or there is
	 * no bus client.
	 */
	public boolean setVadPauseTime(long pauseTime) throws DDSNotInitCompleteException {
		boolean isSuccess = true;
		checkInitialized();
		BusClient busClient = DDS.getInstance().getAgent().getBusClient();
		if (busClient != null) {
			BusClient.RPCResult result = busClient.call("/local_vad/setpausetime", String.valueOf(pauseTime));
			if (result.error != null) {
				isSuccess = false;
			}
		} else {
			isSuccess = false;
			AILog.e(TAG, "setVadPauseTime failed due to null busclient");
		}
		return isSuccess;
	}

	public long getVadPauseTime() throws DDSNotInitCompleteException {
		checkInitialized();
		// Falls back to 500 when there is no bus client or no return value; a returned value must
		// be an integer string, e.g. "800" gives 800, or Long.valueOf throws
		// NumberFormatException.
		long pauseTime = 500;
		BusClient busClient = DDS.getInstance().getAgent().getBusClient();
		if (busClient != null) {
			BusClient.RPCResult result = busClient.call("/local_vad/getpausetime");
			if (result.retval != null) {
				pauseTime = Long.valueOf(new String(result.retval));
			}
		} else {
			AILog.e(TAG, "getVadPauseTime failed due to null busclient");
		}
		return pauseTime;
	}

	public String getVadVersion() throws DDSNotInitCompleteException {
		checkInitialized();
		// An empty string comes back both when the bus client is null and when the RPC returns no
		// value.
		String version = "";
		BusClient busClient = DDS.getInstance().getAgent().getBusClient();
		if (busClient != null) {
			BusClient.RPCResult result = busClient.call("/local_vad/getversion");
			if (result.retval != null) {
				version = new String(result.retval);
			}
		} else {
			AILog.e(TAG, "getVadVersion failed due to null busclient");
		}
		return version;
	}

	public String getVadDump() throws DDSNotInitCompleteException {
		checkInitialized();
		String dump = "";
		BusClient busClient = DDS.getInstance().getAgent().getBusClient();
		if (busClient != null) {
			BusClient.RPCResult result = busClient.call("/local_vad/dump");
			if (result.retval != null) {
				dump = new String(result.retval);
			}
		} else {
			AILog.e(TAG, "getVadDump failed due to null busclient");
		}
		return dump;
	}

	public boolean enableVad() throws DDSNotInitCompleteException {
		// Success means only that the RPC reported no error; a null bus client yields false.
		boolean isSuccess = false;
		checkInitialized();
		BusClient busClient = DDS.getInstance().getAgent().getBusClient();
		if (busClient != null) {
			BusClient.RPCResult result = busClient.call("/local_vad/enable");
			if (result.error == null) {
				isSuccess = true;
			}
		} else {
			AILog.e(TAG, "setVadEnable failed due to null busclient");
		}
		return isSuccess;
	}

	public boolean disableVad() throws DDSNotInitCompleteException {
		boolean isSuccess = false;
		checkInitialized();
		BusClient busClient = DDS.getInstance().getAgent().getBusClient();
		if (busClient != null) {
			BusClient.RPCResult result = busClient.call("/local_vad/disable");
			if (result.error == null) {
				isSuccess = true;
			}
		} else {
			AILog.e(TAG, "setVadDisable failed due to null busclient");
		}
		return isSuccess;
	}

	public void stopListening() throws DDSNotInitCompleteException {
		checkInitialized();
		BusClient busClient = DDS.getInstance().getAgent().getBusClient();
		if (busClient != null) {
			// Unlike cancel, stop leaves the callback set, so the session's final result or error
			// still reaches it.
			busClient.publish("asr.ctrl", "stop");
		} else {
			AILog.e(TAG, "stopListening failed due to null busclient");
		}
	}

	public void cancel() throws DDSNotInitCompleteException {
		checkInitialized();
		// The callback is cleared before cancel is published, so no further events reach the app
		// even if the bus client is null.
		callback = null;
		BusClient busClient = DDS.getInstance().getAgent().getBusClient();
		if (busClient != null) {
			busClient.publish("asr.ctrl", "cancel");
		} else {
			AILog.e(TAG, "cancel failed due to null busclient");
		}
	}

	/**
	 * Acts on the static instance rather than on this, stopping its node and clearing it so a
	 * later getInstance builds a new engine.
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
	 * Called from onMessage on the bus node; finalResults receives the full result JSON, and error
	 * receives one of the codes 072101 to 072104.
	 */
	public interface Callback {
		public void bufferReceived(byte[] buffer);
		public void partialResults(String result);
		public void finalResults(String result);
		public void beginningOfSpeech();
		public void endOfSpeech();
		public void error(String error);
		public void rmsChanged(float rmsdB);
	}
}

package com.quavador.dui.dds;

import android.content.Context;

import com.quavador.ailog.AILog;
import com.quavador.dui.BusClient;
import com.quavador.dui.dds.agent.Agent;
import com.quavador.dui.dds.exceptions.DDSNotInitCompleteException;
import com.quavador.dui.dds.utils.DeviceInfoUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK entry: init boots the runtime (DDSBootloader) and starts the Agent off the caller's
 * thread, then signs in. Init status: 0 not initialised (or released), 1 runtime up and Agent
 * joined but the first sign-in failed, 2 signed in and ready. onError ids: the bootloader's (1 dds.bin, 2
 * runtime, 4 storage), 3 an exception while booting, 5 the Agent could not join the bus.
 */
public class DDS {
    private static final String TAG = "DDS";
    /**
     * One instance per process, created on first getInstance.
     */
    private static DDS instance;

    /**
     * volatile, because the init and auth threads write these while callers read them.
     */
    private volatile int initStatus = 0;
    private volatile boolean authSuccess = false;
    private Context context;
    private DDSConfig config;
    private DDSInitListener initListener;
    private DDSAuthListener authListener;
    private volatile DDSBootloader bootloader;
    private boolean started = false;
    private Agent agent;

    private DDS() {
    }

    public static synchronized DDS getInstance() {
        if (instance == null) {
            instance = new DDS();
        }
        return instance;
    }

    /**
     * Returns at once; onInitComplete(true) follows once the runtime is up and signed in, and a
     * failure of the boot reaches onError.
     */
    public synchronized void init(Context context, DDSConfig config, DDSInitListener initListener,
                                  DDSAuthListener authListener) {
        // A second init is ignored until release clears started. Its listeners are never called.
        if (started) {
            AILog.w(TAG, "init ignored, DDS is already initialised");
            return;
        }
        started = true;
        this.context = context;
        this.config = config;
        this.initListener = initListener;
        this.authListener = authListener;
        // The Agent is created on the caller's thread, so getAgent returns this same one at once.
        this.agent = new Agent(context);
        new Thread("DDS-init") {
            public void run() {
                int ret;
                try {
                    bootloader = new DDSBootloader(DDS.this.context, DDS.this.config);
                    ret = bootloader.start();
                } catch (Exception e) {
                    AILog.e(TAG, "bootloader failed", e);
                    notifyError(3, e.toString());
                    return;
                }
                if (ret != 0) {
                    // 1 means dds.bin, 4 means storage, and any other non-zero code means the
                    // runtime.
                    notifyError(ret, ret == 1 ? "extract dds.bin failed"
                            : ret == 4 ? "not enough storage for resources" : "runtime failed to start");
                    return;
                }
                agent.start();
                // A null bus client after start means the first join failed within start's 5 s
                // wait.
                if (agent.getBusClient() == null) {
                    notifyError(5, "agent failed to join the bus");
                    return;
                }
                auth();
                // Only a failed first sign-in reaches here, since success already set 2 and
                // reported onInitComplete(true).
                if (initStatus != 2) {
                    initStatus = 1;
                    if (DDS.this.initListener != null) {
                        DDS.this.initListener.onInitComplete(false);
                    }
                }
            }
        }.start();
    }

    private void notifyError(int errorId, String error) {
        AILog.e(TAG, "init error " + errorId + ": " + error);
        if (initListener != null) {
            initListener.onError(errorId, error);
        }
    }

    /**
     * Signs in through the runtime; success moves the status to 2 (reporting onInitComplete(true)
     * the first time), failure reports the errId and message of the answer.
     */
    private void auth() {
        Agent currentAgent = agent;
        BusClient bc = currentAgent == null ? null : currentAgent.getBusClient();
        String errId = "";
        String error = "bus client is not running";
        if (bc != null) {
            BusClient.RPCResult result = bc.call("/local_auth/login",
                    DeviceInfoUtil.buildAuthInfo(context, config.getConfig(DDSConfig.K_DEVICE_ID)));
            error = result.error;
            if (result.retval != null && result.error == null) {
                try {
                    JSONObject answer = new JSONObject(new String(result.retval));
                    errId = answer.optString("errId");
                    // Any state other than "success" fails, even when the error text is empty.
                    error = "success".equals(answer.optString("state")) ? null : answer.optString("error");
                } catch (JSONException e) {
                    error = "bad auth answer: " + new String(result.retval);
                }
            }
        }
        authSuccess = error == null;
        if (!authSuccess) {
            AILog.e(TAG, "auth failed " + errId + ": " + error);
            if (authListener != null) {
                authListener.onAuthFailed(errId, error);
            }
            return;
        }
        // onInitComplete(true) fires only on the first success. Later doAuth successes report only
        // onAuthSuccess.
        boolean first = initStatus != 2;
        initStatus = 2;
        if (authListener != null) {
            authListener.onAuthSuccess();
        }
        if (first && initListener != null) {
            initListener.onInitComplete(true);
        }
    }

    /**
     * Signs in again, off the caller's thread; the answer reaches the DDSAuthListener.
     */
    public void doAuth() throws DDSNotInitCompleteException {
        // Status 1 is allowed, so a failed first sign-in can be retried. Its success then reports
        // onInitComplete(true).
        if (initStatus == 0) {
            throw new DDSNotInitCompleteException();
        }
        new Thread("DDS-auth") {
            public void run() {
                auth();
            }
        }.start();
    }

    public boolean isAuthSuccess() throws DDSNotInitCompleteException {
        if (initStatus == 0) {
            throw new DDSNotInitCompleteException();
        }
        return authSuccess;
    }

    public int getInitStatus() {
        return initStatus;
    }

    /**
     * Before init this is an Agent that is not started; its calls throw
     * DDSNotInitCompleteException.
     */
    public synchronized Agent getAgent() {
        if (agent == null) {
            // Before init, context is null here.
            agent = new Agent(context);
        }
        return agent;
    }

    /**
     * Stops the Agent (which releases the engines), shuts the runtime down and resets the status.
     */
    public synchronized void release() {
        // The status is reset first, so doAuth and isAuthSuccess throw from now on.
        initStatus = 0;
        authSuccess = false;
        started = false;
        if (agent != null) {
            agent.stop();
        }
        if (bootloader != null) {
            bootloader.shutdown();
            // Cleared so that the next init builds a new bootloader.
            bootloader = null;
        }
    }
}

package com.quavador.dui;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A bus node over BusClient, the twin of busclient.BaseNode2: it runs on its own thread, joins the
 * bus under getName(), serves onMessage and onCall until stopped, and joins again after a lost
 * link.
 */
public abstract class BaseNode implements BusClient.Handler, Runnable {
    /**
     * Guards stickyMessages between publishSticky callers and flushSticky on the node's thread.
     */
    private final Object lock = new Object();
    /**
     * start and stop lock this, not the node, which subclasses lock in code their thread runs.
     */
    private final Object startLock = new Object();
    /**
     * "idle" becomes "busy" in start, "wait" when run ends, and "idle" again in stop.
     */
    private String state = "idle";
    private Thread thread;
    protected volatile BusClient bc;
    private String nodeName;
    private List<BusClient.Multipart> stickyMessages = new ArrayList<BusClient.Multipart>();
    private Semaphore wakeSignal = new Semaphore(0);
    private CountDownLatch firstTry;
    private volatile boolean stopping;

    /**
     * Static, so every node shares it and each constructor sets it again. It stays null off
     * Android.
     */
    private static Method logMethod;

    /**
     * Resolving android.util.Log by reflection lets the class also run off Android, falling back
     * to stdout.
     */
    public BaseNode() {
        try {
            Class<?> logCls = Class.forName("android.util.Log");
            logMethod = logCls.getMethod("i", String.class, String.class);
        } catch (Exception ex) {

        }
    }

    private void logMessage(String msg) {
        if (logMethod != null) {
            try {
                // Android logging happens only when BusClient.DEFAULT_LOGLEVEL is 3 or lower. The
                // stdout path ignores the level.
                if (BusClient.DEFAULT_LOGLEVEL <= 3) {
                    logMethod.invoke(null, "aios." + this.nodeName, msg);
                }
            } catch (Exception ignored) {
            }
        } else {
            System.out.println(this.nodeName + " - " + msg);
        }
    }

    public abstract String getName();

    public void onCreate() {
        this.logMessage("onCreate");
    }

    public void onJoin() {
        this.logMessage("onJoin");
    }

    public void onExit() {
        this.logMessage("onExit");
    }

    public void onDestroy() {
        this.logMessage("onDestroy");
    }

    @Override
    public void onMessage(String topic, byte[]... parts) throws Exception {
        // A dump request targets this node when the filter is "all" or a substring of its name.
        if ("bus.event".equals(topic) && parts.length > 1 && "dump".equals(new String(parts[0]))) {
            String filter = new String(parts[1]);
            // An empty filter matches every node, because contains("") is always true.
            if ("all".equals(filter) || this.nodeName.contains(filter)) {
                StringWriter sw = new StringWriter();
                PrintWriter writer = new PrintWriter(sw);
                if (this.bc != null) {
                    this.bc.dump(writer);
                }
                writer.println("DUMP OF NODE " + this.nodeName + ": thread state: " + this.state
                        + ", stickyMessages: " + this.stickyMessages.size());
                this.logMessage(sw.toString());
            }
        }
    }

    public final BusClient getBusClient() {
        return this.bc;
    }

    public void run() {
        int connTry = 0;
        int sleepTime = 10;
        this.onCreate();

        // reconnect on bus errors, doubling the wait up to 3000 ms
        while (true) {
            try {
                // Later attempts wait sleepTime ms; a release of wakeSignal from stop() ends the
                // loop instead of reconnecting.
                if (connTry > 0 && this.wakeSignal.tryAcquire(sleepTime, TimeUnit.MILLISECONDS)) {
                    break;
                }
                // If this constructor throws, bc stays null, so the finally block skips onExit and
                // delete.
                this.bc = new BusClient(this.getName(), 0);
                sleepTime = 10;
                // onJoin runs before the sticky flush, so subscriptions exist before queued
                // messages go out.
                this.onJoin();
                this.flushSticky();
                // start() returns only after onJoin and the sticky flush. The countDown in finally
                // also releases it on failure; extra countDowns do nothing.
                this.firstTry.countDown();
                // spin() blocks until the link ends; a normal return (stop) leaves the loop.
                if (!this.stopping) {
                    this.bc.spin(this);
                }
                break;
            } catch (InterruptedException interrupted) {
                break;
            } catch (BusClient.BusClientRuntimeException busError) {
                this.logMessage("I will be back soon, on error: " + busError.getMessage());
            } finally {
                this.firstTry.countDown();
                if (this.bc != null) {
                    this.onExit();
                    this.bc.delete();
                    this.bc = null;
                }
            }

            // Waits between failed attempts go 20, 40, 80 and so on up to 2560, then stay at 3000
            // ms. A successful connect resets the next wait to 20 ms.
            sleepTime <<= 1;
            if (sleepTime > 3000) {
                sleepTime = 3000;
            }
            ++connTry;
        }

        this.onDestroy();
        // "wait" marks a finished thread; start() then calls stop() to join it and reset to "idle".
        this.state = "wait";
    }

    /**
     * Starts the node's thread and waits (5 s at most) for its first join, so that a node started
     * while the bus is up has subscribed when this returns.
     */
    public final boolean start() {
        synchronized (this.startLock) {
            this.nodeName = this.getName();
            if (this.nodeName == null || this.nodeName.equals("")) {
                // A placeholder name for a node whose getName() is null or empty.
                this.nodeName = "????";
            }

            this.logMessage("try to start \"" + this.nodeName + "\" node, state: " + this.state);
            if (this.state.equals("wait")) {
                this.stop();
            }
            if (!this.state.equals("idle")) {
                return false;
            }
            this.state = "busy";
            this.stopping = false;
            this.wakeSignal.drainPermits();
            this.firstTry = new CountDownLatch(1);
            this.thread = new Thread(this, this.nodeName);
            this.thread.start();
            try {
                // After 5 s start gives up waiting and still returns true, joined or not.
                this.firstTry.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            return true;
        }
    }

    public final boolean stop() {
        synchronized (this.startLock) {
            // Stopping an idle node is a no-op and returns false.
            if (this.state.equals("idle")) {
                return false;
            }
            if (!this.state.equals("wait")) {
                // stopping stops a thread that has not reached spin yet. The permit makes a
                // pending retry wait return at once and end the loop.
                this.stopping = true;
                this.wakeSignal.release();
                BusClient client = this.bc;
                if (client != null) {
                    client.interrupt();
                }
            }
            try {
                // Waits up to 3 s for the thread, then interrupts it in case it is still blocked.
                this.thread.join(3000L);
                // Interrupting a thread that has already ended has no effect.
                this.thread.interrupt();
            } catch (Exception ignored) {
            }
            this.state = "idle";
            return true;
        }
    }

    /**
     * Publishes a sticky topic; while the node is not joined it is kept and sent, in order, after
     * the next join.
     */
    public void publishSticky(String topic, String... parts) {
        BusClient client = this.bc;
        if (client != null && client.isReady()) {
            // When not joined, the message is queued and flushed after the next join.
            client.publishSticky(topic, parts);
        } else {
            synchronized (this.lock) {
                this.stickyMessages.add(BusClient.createStickyTopic(topic, parts));
            }
        }
    }

    private void flushSticky() {
        synchronized (this.lock) {
            // On a failed send the message and all later ones stay queued for the next join.
            while (!this.stickyMessages.isEmpty() && this.bc.publish(this.stickyMessages.get(0))) {
                this.stickyMessages.remove(0);
            }
        }
    }
}

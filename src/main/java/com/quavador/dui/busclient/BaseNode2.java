/*
 * Runs one bus client on its own thread with lifecycle callbacks and reconnects. start launches
 * run on a new thread, which creates a BusClient2 named by generateName, calls onJoin, sends
 * queued sticky messages and serves this handler. After a BusException it closes the client and
 * retries with a growing delay; otherwise it calls onDestroy and leaves the state "wait". stop
 * wakes the retry wait, stops the client and joins the thread, while post publishes at once when
 * connected and otherwise queues for the next join.
 */
package com.quavador.dui.busclient;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public abstract class BaseNode2 implements BusClient2.Handler2, Runnable {
    private final Object lock = new Object();
    /**
     * "idle" before start and after stop, "busy" while the thread runs, and "wait" once run has
     * ended but stop has not yet been called.
     */
    private String state = "idle";
    private Thread thread;
    protected BusClient2 busClient;
    private String nodeName;
    /**
     * Guarded by lock; post fills it from any thread and flushSticky drains it on the node thread.
     */
    private List<BusClient2.Message2> stickyMessages = new ArrayList();
    /**
     * Released by stop so a thread waiting between reconnect attempts leaves the loop instead of
     * reconnecting.
     */
    private Semaphore wakeSignal = new Semaphore(0);

    /**
     * Static and looked up again by every constructor; it stays null off Android, where logging
     * falls back to standard output.
     */
    private static Method logMethod;

    public BaseNode2() {
        try {
            Class<?> logCls = Class.forName("android.util.Log");
            logMethod = logCls.getMethod("i", String.class, String.class);
        } catch (Exception ex) {

        }
    }

    private void logMessage(String msg) {
        if (logMethod != null) {
            try {
                // Logs only while BusClient2.logLevel is 3 or lower, with tag "aios." plus the
                // node name.
                if (BusClient2.logLevel <= 3) {
                    logMethod.invoke(null, "aios." + this.nodeName, msg);
                }
            } catch (Exception ignored) {
            }
        } else {
            System.out.println(this.nodeName + " - " + msg);
        }
    }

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

    public void publish(String topic, byte[]... message) throws Exception {
        this.logMessage("onMessage");
        // A "bus.event" needs at least two parts, the event name and a filter.
        if ("bus.event".equals(topic) && message.length > 1) {
            this.handleDumpEvent(new String(message[0]), new String(message[1]));
        }

    }

    private void handleDumpEvent(String event, String filter) {
        // Dumps for filter "all" or when the filter is a substring of the node name, so "asr"
        // matches "node.asr".
        if ("dump".equals(event) && ("all".equals(filter) || this.nodeName.contains(filter))) {
            StringWriter sw = new StringWriter();
            PrintWriter writer = new PrintWriter(sw);
            writer.println("---------------------------------------------");
            this.dump(writer);
            writer.println("---------------------------------------------");
            this.logMessage(sw.toString());
        }

    }

    public void dump(PrintWriter pw) {
        if (this.busClient != null) {
            this.busClient.dump(pw);
        }

        pw.println("DUMP OF NODE " + this.nodeName + ":");
        pw.println("thread state: " + this.state + ".");
        pw.println("stickyMessages: " + (this.stickyMessages == null ? "null" : this.stickyMessages.size()) + ".");
        pw.println();
    }

    public int getStackSize() {
        return 65536;
    }

    public final BusClient2 getBusClient() {
        return this.busClient;
    }

    public void run() {
        int connTry = 0;
        int sleepTime = 10;
        this.onCreate();

        // reconnect on bus errors, doubling the wait up to 3000 ms
        while (true) {
            try {
                // The first pass (connTry 0) connects without waiting; later passes first wait
                // sleepTime ms on wakeSignal, and a release from stop ends the loop instead of
                // reconnecting.
                if (connTry <= 0 || !this.wakeSignal.tryAcquire(sleepTime, TimeUnit.MILLISECONDS)) {
                    this.busClient = new BusClient2(this.generateName(), this.getStackSize());
                    // Reset on each client creation, so after a dropped connection the next wait
                    // is 20 ms; while attempts keep failing before this line the wait keeps
                    // doubling: 20, 40, up to 2560, then capped at 3000.
                    sleepTime = 10;
                    this.onJoin();
                    this.flushSticky();
                    this.busClient.serve(this);
                    // A normal return from serve ends the loop, as do interruption and a wake-up
                    // from stop; only a BusException leads to another attempt.
                    break;
                }
                break;
            } catch (InterruptedException interrupted) {
                break;
            } catch (BusClient2.BusException busError) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                busError.printStackTrace(pw);
                this.logMessage("I will be back in 3s, on error: " + busError.getMessage() + "\n" + sw.toString());

                try {
                    sw.close();
                    pw.close();
                } catch (Exception ignored) {
                }
            } finally {
                // Runs on every exit from the try, so each created client gets onExit and close
                // and the field is null again before a retry or onDestroy.
                if (this.busClient != null) {
                    this.onExit();
                    this.busClient.close();
                    this.busClient = null;
                }

            }

            sleepTime <<= 1;
            if (sleepTime > 3000) {
                sleepTime = 3000;
            }

            ++connTry;
        }

        // Reached only after the loop breaks; subclasses may start a new node from here.
        this.onDestroy();
        this.state = "wait";
    }

    public final synchronized boolean start() {
        this.nodeName = this.generateName();
        // A null or empty generated name is replaced by "????".
        if (this.nodeName == null || this.nodeName.equals("")) {
            this.nodeName = "????";
        }

        // generateName is called again for this log line and the thread name, so a generator
        // returning a new value on each call gives differing names.
        this.logMessage("try to start \"" + this.generateName() + "\" node, state: " + this.state);
        boolean ret;
        // A node whose run has ended is stopped first, which returns it to "idle" so it can start
        // again.
        if (this.state.equals("wait")) {
            this.stop();
        }

        if (this.state.equals("idle")) {
            this.state = "busy";
            this.thread = new Thread(this, this.generateName());
            this.thread.start();
            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }

    public final synchronized boolean stop() {
        boolean ret;
        if (!this.state.equals("idle")) {
            // Only a running ("busy") thread needs waking and its client stopped; the thread is
            // then joined for at most 3000 ms and interrupted.
            if (!this.state.equals("wait")) {
                this.wakeSignal.release();
                if (this.busClient != null) {
                    this.busClient.stop();
                }
            }

            try {
                this.thread.join(3000L);
                this.thread.interrupt();
            } catch (Exception ignored) {
            }

            this.state = "idle";
            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }

    public void post(String topic, String... message) {
        // Messages posted while disconnected are kept under lock and sent in order by flushSticky
        // after the next join. The client is read once, as the node thread may drop it meanwhile.
        BusClient2 client = this.busClient;
        if (client != null && client.isRunning()) {
            client.publishSticky(topic, message);
        } else {
            synchronized (this.lock) {
                this.stickyMessages.add(BusClient2.buildStickyPublish(topic, message));
            }
        }
    }

    private void flushSticky() {
        if (this.busClient != null) {
            int count = 0;
            synchronized (this.lock) {
                // count never grows, so each pass sends the oldest remaining message and removes
                // it; the first send that returns false stops the loop and leaves that message and
                // all later ones for the next join.
                while (count < this.stickyMessages.size()) {
                    BusClient2.Message2 m = this.stickyMessages.get(count);
                    if (!this.busClient.send(m)) {
                        break;
                    }

                    this.stickyMessages.remove(count);
                }
                return;
            }
        } else {
            this.logMessage("handleSticky, unexpected NPE!");
        }
    }

    public abstract String generateName();
}

/*
 * Runs a client for a message bus over one non-blocking TCP socket, where each message is a list
 * of byte parts framed as a decimal length, CRLF, the data and CRLF, and a blank line ends the
 * message. The thread that constructs the client owns the socket: send and request write directly
 * when called on it, and calls from other threads are queued as timer entries for serve to run
 * later. On the owner thread, request writes and then reads until a "response" arrives, queuing
 * any publish or request messages it sees into pendingTopics and pendingRequests. serve then
 * drains those queues to a Handler2 and runs due timers. The shared running flag is cleared by I/O
 * errors, keepalive loss, an exit request, stop or close, and serve's loop stops once it sees it
 * cleared.
 */
package com.quavador.dui.busclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;

public class BusClient2 {
    // daemon timer that force-closes a connection whose creation takes too long
    private static final Timer timer = new Timer(true);

    public static String logTag = "AIN-BusClient ";
    public static String logTagHf = "AIHF-BusClient ";
    /**
     * Lower values log more: 1 adds high-frequency traffic and timestamps, 2 adds per-message
     * traces in Connection.log, and at the default 3 only info, warn and error lines appear.
     */
    public static int logLevel = 3;

    /**
     * Parsed by Connection.connect as host, a colon, then a decimal port.
     */
    public static String defaultAddress = "127.0.0.1:50001";

    /**
     * Only the first comma-separated entry of the constructor's names is kept; it is used in logs
     * and to match the exit path "/<name>/exit" in serve.
     */
    private String name = null;
    /**
     * Read by send, sendRequest, schedule and every phase of serve; once false, those calls refuse
     * work and serve leaves its loop.
     */
    private boolean running = true;
    private Exception lastError = null;

    private Connection connection = null;

    /**
     * Both queues are filled by the read loops in sendRequest and serve and drained only by serve;
     * they are not synchronized.
     */
    private Queue<Message2> pendingRequests = new LinkedList<>();
    private Queue<Message2> pendingTopics = new LinkedList<>();
    /**
     * Guarded by this object's monitor: schedule is synchronized, and close and serve's timer scan
     * lock BusClient2.this.
     */
    private LinkedList<TimerEntry> timers = new LinkedList<>();
    /**
     * Earliest due time among queued timers in nowMillis units; Long.MAX_VALUE means none is
     * known.
     */
    private long nextTimerTime = Long.MAX_VALUE;
    /**
     * Increased once per schedule call; the value is the returned task id and the tie-break in
     * timerComparator.
     */
    private long timerSeq = 0;
    /**
     * serve checks this map for each incoming topic: a matching task gets the topic's third part
     * through pendingResponse and is run instead of the handler.
     */
    private Map<String, FutureTask<BusClient2.Response>> futures = new Hashtable<>();
    /**
     * serve drops publish messages whose topic is not in this set; the set is synchronized because
     * subscribe may run on any thread.
     */
    private Set<String> subscribedTopics = Collections.synchronizedSet(new HashSet<>());
    private Response pendingResponse = null;
    /**
     * Scratch list reused by each timer pass so due entries can run outside the timers lock.
     */
    private List<TimerEntry> expiredTimers = new LinkedList<>();

    private Runnable keepAliveTask;
    /**
     * Time of the last "keepalive" message, updated by both read loops and checked every 3000 ms
     * by keepAliveTask.
     */
    private long lastKeepAlive;

    // 按执行时间和添加顺序排序定时器队列
    private Comparator<TimerEntry> timerComparator = new Comparator<TimerEntry>() {
        @Override
        public int compare(TimerEntry first, TimerEntry second) {
            // Defaults to 1 and is lowered only when first is earlier, or ties in time with an id
            // no larger. Example: (time 5, id 2) vs (5, 7) gives -1, (5, 7) vs (5, 2) gives 1, (3,
            // 9) vs (5, 1) gives -1, so equal times run in scheduling order.
            int result = 1;
            if (first.time <= second.time) {
                if (first.time == second.time) {
                    if (first.id <= second.id) {
                        result = first.id == second.id ? 0 : -1;
                    }
                } else {
                    result = -1;
                }
            }
            return result;
        }
    };

    // the creating thread owns the client; bus I/O runs on it
    private Thread ownerThread = Thread.currentThread();

    static {
        try {
            // Set in a static block so the preference is in place before any socket in this class
            // is opened; a failure to set it is ignored.
            System.setProperty("java.net.preferIPv4Stack" , "true");
            System.setProperty("java.net.preferIPv6Addresses" , "false");
        }catch (Exception ignore){
        }
    }

    /**
     * names is the comma-separated join list sent whole to /bus/join; buffersize of zero or less
     * selects the 8 KiB default in Connection.
     */
    public BusClient2(String names, String address, int buffersize) {
        if (names != null && !names.equals("")) {
            name = names.split(",")[0];
        } else {
            name = "????";
        }
        // Only the name and buffer size are recorded here; the socket, selector and buffer are
        // created by connect.
        connection = new Connection(name, buffersize);

        // Runs on the shared daemon timer thread and closes the connection if connect plus join
        // are still running after 3000 ms.
        TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                LogUtil.info(logTag, name + "\t create timeout, force close");
                if (connection != null) {
                    connection.close();
                }
            }
        };
        timer.schedule(timeoutTask, 3000);

        try {
            connection.connect(address);
            // With null or empty names the client just connects: no join and no "bus.event"
            // subscription.
            if (names != null && !names.equals("")) {
                Response ret = request("/bus/join", names);
                if (ret.error != null) {
                    // Closing here and again in the catch is harmless because close sets
                    // connection to null; the catch then rethrows this BusException unchanged.
                    close();
                    throw new BusException(ret.error);
                } else {
                    subscribe("bus.event");
                }
            }
        } catch (Exception e) {
            LogUtil.warn(logTag, name + "\tcreate failed: " + e.getMessage());
            close();
            if (e instanceof BusException) {
                throw (BusException) e;
            } else {
                throw new BusException("unavailable");
            }
        } finally {
            // Cancelled in finally so that a quick success or failure is not followed by a late
            // forced close.
            timeoutTask.cancel();
        }
        LogUtil.info(logTag, name + "\tcreated");
    }

    public BusClient2() {
        // Calls the single-argument constructor with null, giving an anonymous client at
        // defaultAddress with no join.
        this(null);
    }

    public BusClient2(String names, int buffersize) {
        this(names, defaultAddress, buffersize);
    }

    public BusClient2(String names) {
        this(names, defaultAddress, 0);
    }

    /**
     * 创建一个粘性publish的message
     */
    public static Message2 buildStickyPublish(String topic, String... data){
        // Builds the same part list as publishSticky, "publishsticky", the topic, then one part
        // per data string, without sending it.
        return new Message2().add("publishsticky").add(topic)
                .add(data);
    }

    private static long nowMillis() {
        // nanoTime is monotonic, so timer and keepalive arithmetic is unaffected by wall-clock
        // changes; only differences between two values mean anything.
        return System.nanoTime() / 1000000L;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * May be called from any thread; after it, running is false, so send, request and schedule
     * refuse, and serve stops once it next checks the flag.
     */
    public void close() {
        try {
            running = false;
            pendingTopics.clear();
            pendingRequests.clear();
            synchronized (BusClient2.this) {
                timers.clear();
            }
            if (connection != null) {
                if (connection.isConnected()) {
                    LogUtil.info(logTag, name + "\tdeleted");
                }
                connection.close();
            }
        } catch (RuntimeException e) {
            LogUtil.warn(logTag, "ignore runtime exception: " + e.getMessage());
        } finally {
            // Set to null in finally so a RuntimeException during close still leaves the client
            // detached.
            connection = null;
        }
    }

    /**
     * Topics already in subscribedTopics are skipped, so repeating a topic sends nothing; the set
     * is updated before the request, whatever its result.
     */
    public void subscribe(String... topics) {
        List<String> topicBuffer = new ArrayList<>();
        for (String topic : topics) {
            if (!subscribedTopics.contains(topic)) {
                subscribedTopics.add(topic);
                topicBuffer.add(topic);
            }
        }
        if (topicBuffer.size() > 0) {
            // Blocks until the bus replies, or on other threads until serve runs the queued
            // request; the Response is not inspected.
            request("/bus/subscribe", topicBuffer);
        }
    }

    /**
     * Mirror of subscribe: only topics currently in the set are removed and sent, and a call with
     * none of them sends nothing.
     */
    public void unsubscribe(String... topics) {
        List<String> topicBuffer = new ArrayList<>();
        for (String topic : topics) {
            if (subscribedTopics.contains(topic)) {
                subscribedTopics.remove(topic);
                topicBuffer.add(topic);
            }
        }
        if (topicBuffer.size() > 0) {
            request("/bus/unsubscribe", topicBuffer);
        }
    }

    /**
     * 发送publish消息，不关注发送结果。
     */
    public void publish(final String topic, final String... data) {
        // Fire-and-forget: the boolean result of send is dropped.
        send(new Message2().add("publish").add(topic)
                .add(data));
    }

    /**
     * 生成一个publishsticky(粘性事件)message，发送事件成功返回true，失败返回false。
     */
    public boolean publishSticky(String topic, String... data) {
        return send(new Message2().add("publishsticky").add(topic)
                .add(data));
    }

    /**
     * Sends a message. Calls from other threads are handed to the bus thread
     * through the timer queue. Returns false when the client is not running
     * or the write failed.
     * 注意: 消息基于tcp传输，不保证可达性
     */
    public boolean send(final Message2 message) {
        // Returns true once the message is written on the owner thread, or merely queued from
        // another thread.
        boolean ret = false;
        if (!running) {
            LogUtil.error(logTag, "bus client is not running");
        } else {
            if (Thread.currentThread().equals(ownerThread)) {
                try {
                    if (connection != null) {
                        connection.writeMessage(message);
                    }
                } catch (IOException e) {
                    // A failed write marks the client dead and stores the error, which serve later
                    // rethrows as a BusException.
                    running = false;
                    lastError = e;
                    return ret;
                }
            } else {
                // switch to bus thread via timer
                schedule(new Runnable() {
                    @Override
                    public void run() {
                        send(message);
                    }
                }, 0);
            }
            ret = true;
        }
        return ret;
    }

    public Response request(String topic, List<String> data) {
        return sendRequest(new Message2().add("request").add(topic).add(data));
    }

    public Response request(String topic, String... data) {
        return sendRequest(new Message2().add("request").add(topic).add(data));
    }

    /**
     * Three paths: not running yields an error Response without I/O; the owner thread writes and
     * then reads synchronously; other threads hand the call to serve's timer pass and block on it.
     */
    private Response sendRequest(final Message2 message) {
        Response ret;
        if (!running) {
            LogUtil.error(logTag, "bus client is not running");
            ret = new Response(null, "bus client is not running");
        } else if (Thread.currentThread().equals(ownerThread)) {
            try {
                connection.writeMessage(message);

                // Messages that arrive before the response are queued for serve rather than lost;
                // keepalives only refresh the timestamp, and other types are dropped.
                while (true) {
                    Message2 resp = connection.readMessage();
                    String type = resp.getString(0);

                    if (type.equals("publish")) {
                        pendingTopics.offer(resp);
                    } else if (type.equals("response")) {
                        // Part 1 is the data and part 2 the error text; getPart and getString
                        // return null for missing parts, so a bare "response" gives data and error
                        // both null.
                        ret = new Response(resp.getPart(1),
                                resp.getString(2));
                        break;
                    } else if (type.equals("request")) {
                        pendingRequests.offer(resp);
                    } else if (type.equals("keepalive")) {
                        lastKeepAlive = nowMillis();
                    }
                }
            } catch (IOException e) {
                running = false;
                lastError = e;
                ret = new Response(null, e.getMessage());
            }
        } else {
            // The task runs only when serve's timer pass reaches it on the owner thread, and get
            // has no timeout, so that thread must be inside serve for this call to return.
            FutureTask<Response> task = new FutureTask<>(new Callable() {
                @Override
                public Object call() throws Exception {
                    return invoke();
                }

                public Response invoke() throws Exception {
                    return sendRequest(message);
                }
            });
            schedule(task, 0);

            try {
                ret = task.get();
            } catch (Exception e) {
                // An ExecutionException or InterruptedException from get becomes an error Response
                // instead of propagating.
                ret = new Response(null, "timer future get error: " + e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Reads connection fields directly, so it expects a client that has not been closed.
     */
    public void dump(PrintWriter out) {
        out.println("DUMP OF CLIENT " + name + ":");

        out.println("running: " + running);
        out.println("runningErr: " + (lastError == null ? "null" : lastError.getMessage()));
        out.println("socket connect: " + connection.isConnected());
        out.println("socket bufsize: " + connection.bufferSize);

        out.println("pending RPC: " + pendingRequests.size());
        out.println("pending Topic: " + pendingTopics.size());
        out.println("pending Timer: " + timers.size());
        out.println("subscribed Topics: " + new ArrayList<>(subscribedTopics).toString());
        out.println();
    }

    /**
     * serve forever, exit when receive /{nodeName}/exit; handler may be
     * null
     */
    public void serve(Handler2 handler) {
        // All socket reads and writes in serve use the owner's Connection buffer, so other threads
        // are refused.
        if (!Thread.currentThread().equals(ownerThread)) {
            throw new RuntimeException("not thread safe");
        }
        // Watchdog: every 3000 ms it checks the keepalive age and reschedules itself. Example:
        // with the last keepalive at 0 ms, the checks at 3000, 6000 and 9000 pass, and the one at
        // 12000 sees 12000 > 10000 and stops the client.
        lastKeepAlive = nowMillis();
        keepAliveTask = new Runnable() {
            @Override
            public void run() {
                if (nowMillis() - lastKeepAlive > 10 * 1000) {
                    running = false;
                    lastError = new RuntimeException("connection lost");
                } else {
                    schedule(keepAliveTask, 3000);
                }
            }
        };
        schedule(keepAliveTask, 3000);

        try {
            // Each pass has four phases: read whatever is available, answer queued requests,
            // deliver queued topics, then run due timers.
            while (running) {
                while (true) {
                    // handle messages
                    long now = nowMillis();
                    // Reading continues while the socket has data right now. Otherwise the loop
                    // breaks if a timer is due or either queue holds work; if not, it blocks in
                    // select until data arrives, the next timer is due, or wakeup is called (-1
                    // means no timer, so it waits indefinitely), and it breaks when select reports
                    // nothing ready.
                    if (!connection.hasReadyNow()
                            && ((timers.size() > 0 && now >= nextTimerTime)
                            || !pendingRequests.isEmpty()
                            || !pendingTopics.isEmpty()
                            || !connection.selectReady((timers.size() > 0) ? (nextTimerTime - now) : -1))) {
                        break;
                    }
                    // Blocks until a whole message is read, even if only part of it has arrived.
                    Message2 message = connection.readMessage();
                    String type = message.getString(0);
                    if (type.equals("publish")) {
                        pendingTopics.offer(message);
                    } else if (type.equals("request")) {
                        pendingRequests.offer(message);
                    } else if (type.equals("keepalive")) {
                        lastKeepAlive = nowMillis();
                    }
                }

                // handle rpc request
                while (!pendingRequests.isEmpty()) {
                    // Checked before each request because a handler, an exit request or another
                    // thread can clear running.
                    if (!running) {
                        break;
                    }
                    Message2 req = pendingRequests.poll();
                    // exit
                    if (new String(req.getPart(1)).equals("/" + name + "/exit")) {
                        try {
                            connection.writeMessage(new Message2().add("response"));
                        } catch (Exception ignore) {
                        }
                        // stop bus client
                        running = false;
                        LogUtil.info(logTag, name + "\texit");
                        break;
                    } else {
                        if (handler == null) {
                            // Without a handler every request gets an empty data part and the
                            // error "not implement".
                            connection.writeMessage(new Message2()
                                    .add("response").add("")
                                    .add("not implement"));
                        } else {
                            // The handler gets the path from part 1 and every part after it; an
                            // exception it throws leaves through the outer catch and ends serve
                            // with a BusException.
                            Response rsp = handler.request(req.getString(1),
                                    req.getParts(2, req.size()));
                            // Encoding: null or all-empty gives a bare "response"; an error gives
                            // data (or an empty part) then the error text; data alone gives one
                            // data part. Example: data null, error "bad" sends "response", "",
                            // "bad".
                            if (rsp == null || (rsp.data == null && rsp.error == null)) {
                                // empty response
                                connection.writeMessage(new Message2().add("response"));
                            } else {
                                if (rsp.data == null || rsp.error != null) {
                                    connection.writeMessage(new Message2()
                                            .add("response")
                                            .add(rsp.data == null ? "".getBytes()
                                                    : rsp.data).add(rsp.error));
                                } else {
                                    connection.writeMessage(new Message2()
                                            .add("response").add(rsp.data));
                                }
                            }
                        }
                    }
                }

                // handle topic
                while (!pendingTopics.isEmpty()) {
                    if (!running) {
                        break;
                    }
                    // Returns to the read phase as soon as the socket has data, so topic delivery
                    // never lets unread input pile up.
                    if ((!pendingTopics.isEmpty()) && connection.hasReadyNow()) {
                        break;
                    }
                    Message2 topic = pendingTopics.poll();
                    // Without a handler, topics are dequeued and dropped.
                    if (handler == null) {
                        continue;
                    }
                    String topicName = topic.getString(1);
                    // A task keyed by this topic name consumes the message in place of the
                    // handler.
                    if ((futures.size() > 0) && futures.containsKey(topicName)) {
                        FutureTask<Response> future = futures.get(topicName);
                        pendingResponse = new Response(topic.getPart(2));
                        future.run();
                        continue;
                    }

                    // discard it if user not subscribe it before
                    if (subscribedTopics.contains(topicName)) {
                        handler.publish(topicName,
                                topic.getParts(2, topic.size()));
                    } else if (logLevel <= 1) {
                        LogUtil.verbose(logTag, name + "\tdiscard unsubscribing topic: "
                                + topicName);
                    }

                    if (logLevel <= 1) {
                        // High-frequency audio and VAD topics are logged under logTagHf so they
                        // can be filtered apart.
                        if (topicName.equals("vad.speech")
                                || topicName.equals("vad.volume")
                                || topicName.endsWith("pcm")) {
                            LogUtil.verbose(logTagHf, name + "\t-\thandle\t\t"
                                    + topicName);
                        } else {
                            LogUtil.verbose(logTag, name + "\t-\thandle\t\t"
                                    + topicName);
                        }
                    }
                }
                long now = nowMillis();
                // The timer scan runs only once the earliest due time has passed, so quiet passes
                // skip the lock.
                if (nextTimerTime <= now) {
                    // Reset before the scan so it ends at Long.MAX_VALUE when no timers remain.
                    nextTimerTime = Long.MAX_VALUE;
                    expiredTimers.clear();
                    synchronized (BusClient2.this) {
                        for (Iterator<TimerEntry> it = timers.iterator(); it
                                .hasNext(); ) {
                            TimerEntry timer = it.next();
                            // Due entries move to expiredTimers and the rest set the next due
                            // time. Example: timers at 100 (id 1), 50 (id 2), 50 (id 3) and 200
                            // with now = 120 run as 50#2, 50#3, 100#1, and nextTimerTime becomes
                            // 200.
                            if (timer.time <= now) {
                                it.remove();
                                expiredTimers.add(timer);
                            } else if (timer.time < nextTimerTime) {
                                nextTimerTime = timer.time;
                            }
                        }
                    }
                    // Sorting and running happen outside the lock, so runnables and other threads
                    // can schedule new entries meanwhile.
                    Collections.sort(expiredTimers, timerComparator);
                    for (Iterator<TimerEntry> it = expiredTimers.iterator(); it
                            .hasNext(); ) {
                        // If running is cleared mid-pass, the remaining expired entries are
                        // dropped by the clear below, since they are already gone from timers.
                        if (!running) {
                            break;
                        }
                        TimerEntry timer = it.next();
                        // A runnable that throws ends serve through the outer catch.
                        timer.runnable.run();
                    }
                    expiredTimers.clear();
                }
            }
        } catch (ExitException e) {
            // ExitException passes through unchanged and does not set lastError.
            throw e;
        } catch (Exception e) {
            running = false;
            lastError = e;
        }
        // A stop, close or exit request without an error returns normally; any recorded error,
        // including keepalive loss, is rethrown.
        if (lastError != null) {
            throw new BusException(lastError);
        }
    }

    /**
     * 在 delay 时间之后执行 runnable
     * @return taskId
     *
     * runnable 不保证准时执行，退出bus 的时候有可能得不到执行
     */
    public synchronized long schedule(Runnable runnable, long delay) {
        // Synchronized with close and serve's timer scan. The delay is in milliseconds from
        // nowMillis; the return is the entry id, or -1 when the client is not running.
        long ret;
        if (!running) {
            LogUtil.error(logTag, "bus client is not running");
            ret = -1;
        } else {
            long time = BusClient2.nowMillis() + delay;
            // Lowering nextTimerTime lets serve's next select use the shorter timeout.
            if (time < nextTimerTime) {
                nextTimerTime = time;
            }
            timers.add(new TimerEntry(++timerSeq, runnable, time));
            // A caller on another thread may find serve blocked in select with an older timeout;
            // wakeup makes it recompute. The owner thread needs no wakeup because serve rereads
            // the timers before it next selects.
            if (!Thread.currentThread().equals(ownerThread) && connection != null) {
                connection.wakeup();
            }
            ret = timerSeq;
        }
        return ret;
    }

    // stops serving; the serve loop leaves on its next pass
    public void stop() {
        running = false;
        // wakes a loop blocked in select (schedule refuses once running is false)
        if (connection != null) {
            connection.wakeup();
        }
    }

    /**
     * Thrown by the constructor on create or join failure and by serve when it ends with an error.
     */
    public static class BusException extends RuntimeException {
        public BusException() {
        }

        public BusException(String msg) {
            super(msg);
        }

        public BusException(Throwable e) {
            super(e);
        }
    }

    /**
     * serve rethrows this as is, without wrapping it in a BusException.
     */
    public static class ExitException extends RuntimeException {
    }

    /**
     * time is an absolute due time in nowMillis units; id is the timerSeq value and breaks ties
     * between equal times.
     */
    private static class TimerEntry {
        private long time = 0;
        private long id = 0;
        private Runnable runnable;

        public TimerEntry(long id, Runnable runnable, long time) {
            this.id = id;
            this.runnable = runnable;
            this.time = time;
        }
    }

    /**
     * Wraps one non-blocking channel registered on its own selector with a single key. One
     * ByteBuffer serves as scratch for both reads and writes, so all I/O must stay on one thread,
     * and it exists only after connect succeeds.
     */
    private static class Connection {
        private ByteBuffer buffer;
        private Selector selector;
        private SocketChannel channel;
        private SelectionKey selectionKey;
        private StringBuilder builder;
        private boolean connected = false;
        private byte[] crlf = "\r\n".getBytes();
        private String name;
        private int bufferSize;

        public Connection(String name, int size) {
            this.name = name == null ? "????" : name;
            // A size of zero or less becomes 8192 bytes.
            this.bufferSize = size <= 0 ? 8 * 1024 : size;
        }

        private void log(char type, Message2 message) {
            // High-frequency messages are a single-part keepalive, or a publish with more than two
            // parts on vad.speech, vad.volume or a topic ending in "pcm"; these are traced only at
            // level 1, others at level 2 or lower.
            boolean hf = message.size() == 1 && message.getString(0).equals("keepalive");

            if (message.size() > 2) {
                String cmd = message.getString(0);
                String topic = message.getString(1);
                if (cmd.equals("publish")
                        && (topic.equals("vad.speech")
                        || topic.equals("vad.volume")
                        || topic.endsWith("pcm"))) {
                    hf = true;
                }
            }
            if ((hf && logLevel == 1) || (!hf && logLevel <= 2)) {
                builder.delete(0, builder.length());
                builder.append(name).append("\t").append(type).append("\t");
                for (int i = 0; i < message.size(); i++) {
                    byte[] bytes = message.getPart(i);
                    // Parts over 200 bytes are shown by length only. Example: a 1000-byte part
                    // prints "...#1000".
                    builder.append(new String(bytes.length > 200 ? "..." + ("#" + bytes.length) : new String(bytes)));
                    builder.append(" ");
                }
                if (hf) {
                    LogUtil.verbose(logTagHf, builder.toString());
                } else {
                    LogUtil.debug(logTag, builder.toString());
                }
                builder.delete(0, builder.length());
            }
        }

        /**
         * Each part is a length line, that many bytes, and a trailing line; an empty line ends the
         * message. Example: "7\r\npublish\r\n3\r\nabc\r\n\r\n" yields parts "publish" and "abc",
         * and a lone "\r\n" yields a message with no parts.
         */
        public Message2 readMessage() throws IOException {
            Message2 message = new Message2();
            String line;
            while (true) {
                line = readLine();
                if (line.length() == 0) {
                    break;
                }
                int size;
                try {
                    size = Integer.parseInt(line);
                } catch (NumberFormatException e) {
                    // A non-numeric length is reported as an IOException, which the callers treat
                    // as a connection failure.
                    throw new IOException("invalid part length: " + line);
                }
                message.add(readBytes(size));
                // Consumes the CRLF that follows the data; its content is not checked.
                readLine();
            }
            if (logLevel <= 2) {
                log('>', message);
            }
            return message;
        }

        /**
         * Copies b into the buffer; each time it fills, the buffer is drained completely, waiting
         * in selectWritable for the socket. Example: a 20000-byte array and an empty 8192-byte
         * buffer sends 8192, then 8192, and leaves 3616 buffered until a flush.
         */
        public void write(byte[] b, boolean flush) throws IOException {
            int len = b.length;
            int needWrite = b.length;
            while (needWrite > 0) {
                int writeSize;
                if (needWrite > buffer.remaining()) {
                    writeSize = buffer.remaining();
                } else {
                    writeSize = needWrite;
                }

                // len - needWrite is the offset of the first byte of b not yet copied.
                buffer.put(b, len - needWrite, writeSize);
                if (!buffer.hasRemaining()) {
                    ((Buffer) buffer).flip();
                    while (buffer.hasRemaining()) {
                        selectWritable(-1);
                        channel.write(buffer);
                    }
                    ((Buffer) buffer).clear();
                }
                needWrite -= writeSize;
            }
            if (flush) {
                ((Buffer) buffer).flip();
                while (buffer.hasRemaining()) {
                    selectWritable(-1);
                    channel.write(buffer);
                }
                ((Buffer) buffer).clear();
            }
        }

        /**
         * Clears the buffer first because reads also use it as scratch; only the final CRLF
         * flushes, so a message goes out in as few writes as the buffer size allows. Example: a
         * bare "response" is sent as "8\r\nresponse\r\n\r\n".
         */
        public void writeMessage(Message2 message) throws IOException {
            ((Buffer) buffer).clear();
            for (int i = 0; i < message.size(); i++) {
                byte[] b = message.getPart(i);
                // The length is the byte count in decimal ASCII, matching what readMessage parses.
                write(String.valueOf(b.length).getBytes(), false);
                write(crlf, false);
                write(b, false);
                write(crlf, false);
            }
            write(crlf, true);

            if (logLevel <= 2) {
                log('<', message);
            }
        }

        /**
         * Reads one byte per call by setting the limit to position + 1, so it never consumes bytes
         * that belong to the next part.
         */
        private String readLine() throws IOException {
            /**
             * read line from socket
             */
            ((Buffer) buffer).clear();
            while (true) {
                ((Buffer) buffer).limit(buffer.position()+1);
                int nread = channel.read(buffer);
                if (nread == -1) {
                    throw new IOException("EOF");
                } else if (nread == 0) {
                    selectReady(-1);
                } else if (buffer.get(buffer.position() - 1) == '\n') {
                    // The last two bytes, taken to be CR and LF, are dropped. Example: "12\r\n"
                    // ends at position 4, so data has length 2 and holds "12".
                    byte[] data = new byte[buffer.position() - 2];
                    ((Buffer) buffer).flip();
                    buffer.get(data);
                    ((Buffer) buffer).clear();
                    return new String(data);
                }
            }
        }

        /**
         * Reads size bytes in chunks of at most the buffer capacity, filling each chunk before
         * moving on. Example: size 20000 with capacity 8192 reads 8192, 8192 and then 3616; size 0
         * returns an empty array without reading.
         */
        private byte[] readBytes(int size) throws IOException {
            /**
             * read fixed size bytes from socket
             */
            if (size < 0) {
                throw new IOException("invalid part length: " + size);
            }
            // The initial capacity is capped at the buffer size, so a large declared length does
            // not allocate it all up front.
            ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(size, buffer.capacity()));
            int remaining = size;
            while (remaining > 0) {
                int needRead;
                if (remaining > buffer.capacity()) {
                    needRead = buffer.capacity();
                } else {
                    needRead = remaining;
                }
                ((Buffer) buffer).clear();
                ((Buffer) buffer).limit(needRead);
                while (true) {
                    if (channel.read(buffer) == -1) {
                        throw new IOException("EOF");
                    }
                    if (buffer.position() == needRead) {
                        ((Buffer) buffer).flip();
                        data.write(buffer.array(), buffer.arrayOffset(), needRead);
                        remaining -= needRead;
                        break;
                    }
                    // A partial chunk waits for readability instead of spinning on zero-byte
                    // reads.
                    selectReady(-1);
                }
            }
            ((Buffer) buffer).clear();
            return data.toByteArray();
        }

        public void connect(String address) throws IOException,
                TimeoutException {
            // The address must be host:port; a missing or non-numeric port throws a runtime
            // exception, which the constructor reports as "unavailable".
            String[] parts = address.split(":");
            String host = parts[0];
            int port = Integer.parseInt(parts[1]);

            channel = SocketChannel.open();

            channel.configureBlocking(false);

            channel.socket().setKeepAlive(true);
            channel.socket().setTcpNoDelay(true);
            channel.socket().setReuseAddress(true);
            channel.socket().setSoTimeout(3000);

            selector = Selector.open();

            // A non-blocking connect may finish at once; otherwise it waits up to 3000 ms for
            // OP_CONNECT, and finishConnect completes it or throws on refusal.
            connected = channel.connect(new InetSocketAddress(host, port));
            selectionKey = channel.register(selector, SelectionKey.OP_CONNECT);
            if (!connected) {
                selector.select(3000);
                if (selectionKey.isValid() && selectionKey.isConnectable()) {
                    if (channel.finishConnect()) {
                        connected = true;
                    }
                }
            }

            if (!connected) {
                throw new IOException("not available");
            }
            // Allocated only after a successful connect, so reads, writes and log need a connected
            // Connection.
            buffer = ByteBuffer.allocate(bufferSize);
            builder = new StringBuilder();
        }

        public boolean isConnected() {
            return connected;
        }

        public boolean hasReadyNow() throws IOException {
            // Interest is reset to OP_READ on every call because selectWritable switches it to
            // OP_WRITE.
            selectionKey.interestOps(SelectionKey.OP_READ);

            int keyCount = selector.selectNow();

            if (keyCount > 0) {
                // Removing the key from the selected set lets the next select report it again.
                selector.selectedKeys().remove(selectionKey);
            }

            return keyCount > 0;
        }

        public void wakeup() {
            selector.wakeup();
        }

        /**
         * A timeout of 0 polls, -1 blocks until the channel is ready or wakeup is called, and any
         * other value waits up to that many milliseconds; false means nothing became ready.
         */
        public boolean selectReady(long timeout) throws IOException {
            int keyCount;

            selectionKey.interestOps(SelectionKey.OP_READ);

            if (timeout == 0) {
                keyCount = selector.selectNow();
            } else if (timeout == -1) {
                keyCount = selector.select(0);
            } else {
                keyCount = selector.select(timeout);
            }

            if (keyCount > 0) {
                selector.selectedKeys().remove(selectionKey);
            }

            return keyCount > 0;
        }

        /**
         * Same as selectReady but for OP_WRITE; write calls it with -1, so a stalled peer blocks
         * the writer.
         */
        public boolean selectWritable(long timeout) throws IOException {
            int keyCount;

            selectionKey.interestOps(SelectionKey.OP_WRITE);

            if (timeout == 0) {
                keyCount = selector.selectNow();
            } else if (timeout == -1) {
                keyCount = selector.select(0);
            } else {
                keyCount = selector.select(timeout);
            }

            if (keyCount > 0) {
                selector.selectedKeys().remove(selectionKey);
            }

            return keyCount > 0;
        }

        /**
         * Called by BusClient2.close and by the create timeout on the timer thread; errors while
         * closing are ignored.
         */
        public void close() {
            try {
                if (channel != null) {
                    channel.close();
                }
                if (selector != null) {
                    selector.close();
                }
            } catch (RuntimeException | IOException ignored) {
            }
        }
    }

    private static class LogUtil { // android.util.Log wrapper, falls back to stdout
        private static Method verboseMethod = null;
        private static Method debugMethod = null;
        private static Method infoMethod = null;
        private static Method warnMethod = null;
        private static Method errorMethod = null;

        static {
            // When android.util.Log is found, its v, d, i, w and e methods are looked up once;
            // otherwise every method stays null and output goes to stdout.
            try {
                Class clz = Class.forName("android.util.Log");
                if (clz != null) {
                    verboseMethod = clz.getMethod("v", String.class, String.class);
                    debugMethod = clz.getMethod("d", String.class, String.class);
                    infoMethod = clz.getMethod("i", String.class, String.class);
                    warnMethod = clz.getMethod("w", String.class, String.class);
                    errorMethod = clz.getMethod("e", String.class, String.class);
                }
            } catch (Exception ignored) {
            }
        }

        public static void log(Method method, String tag, String msg) {
            if (method != null) {
                try {
                    if (logLevel == 1) {
                        // At level 1, messages are prefixed with nanoTime in seconds as a float.
                        method.invoke(null, tag, ((float) (System.nanoTime()) / 1000000000) + "\t" + msg);
                    } else {
                        method.invoke(null, tag, msg);
                    }
                } catch (Exception ignore) {
                }
            } else {
                // The stdout fallback prints the message without its tag.
                System.out.println(msg);
            }
        }

        public static void verbose(String tag, String msg) {
            log(verboseMethod, tag, msg);
        }

        public static void debug(String tag, String msg) {
            log(debugMethod, tag, msg);
        }

        public static void info(String tag, String msg) {
            log(infoMethod, tag, msg);
        }

        public static void warn(String tag, String msg) {
            log(warnMethod, tag, msg);
        }

        public static void error(String tag, String msg) {
            log(errorMethod, tag, msg);
        }
    }

    /**
     * Both methods are called by serve on the owner thread; an exception from either ends serve
     * with a BusException.
     */
    public interface Handler2 {
        /**
         * 处理request请求，同步方法必须实现。
         */
        Response request(String topic, byte[]... data) throws Exception;

        /**
         * 处理订阅事件。
         */
        void publish(String topic, byte[]... data) throws Exception;
    }

    /**
     * data and error both null means an empty reply; serve then sends a bare "response".
     */
    public static class Response {
        public byte[] data = null;
        public String error = null;

        public Response(byte[] data) {
            this.data = data;
        }

        public Response(byte[] data, String error) {
            this.data = data;
            this.error = error;
        }
    }

    /**
     * every bus message contains one or more parts; every part is byte array
     * <p>
     * message format is:
     * parts + '\r\n'
     * <p>
     * part's format is:
     * {part.length} + '\r\n' + part.data + '\r\n'
     */
    public static class Message2 {
        private ArrayList<byte[]> parts = new ArrayList<>();

        public Message2 add(List<String> datas) {
            for (String data : datas) {
                // A null string becomes an empty part; getBytes uses the platform default charset.
                parts.add(data == null ? "".getBytes() : data.getBytes());
            }
            return this;
        }

        public Message2 add(String... datas){
            for (String data : datas) {
                parts.add(data == null ? "".getBytes() : data.getBytes());
            }
            return this;
        }

        public Message2 add(byte[]... datas) {
            for (byte[] data : datas) {
                parts.add(data == null ? "".getBytes() : data);
            }
            return this;
        }

        public byte[] getPart(int index) {
            // An index past the end returns null instead of throwing; getString behaves the same.
            return index >= parts.size() ? null : parts.get(index);
        }

        public String getString(int index) {
            return index >= parts.size() ? null : new String(parts.get(index));
        }

        /**
         * end is exclusive; serve passes size() to take every part after the topic.
         */
        public byte[][] getParts(int start, int end) {
            return parts.subList(start, end).toArray(new byte[0][]);
        }

        public int size() {
            return parts.size();
        }
    }
}

/*
 * Runs BusClient against the bus that lasa.execute starts before each test. It covers RPC calls,
 * publishing, sticky topics, async calls, timers, and failure when the bus stops or a peer cuts an
 * answer short. Node runs a client's spin loop on a daemon thread and hands received messages and
 * the loop's end to the test through blocking queues. It answers every call by upper-casing the
 * first part. Because nodes run on their own threads, the test orders events by waiting on those
 * queues or by making a blocking call.
 */
package com.quavador.dui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quavador.lasa;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * BusClient against the runtime stand-in started as DDSBootloader starts it (lasa.execute).
 */
@RunWith(RobolectricTestRunner.class)
public class BusClientTest {

    /** A client spinning on its own thread, as a BaseNode runs it. */
    static class Node implements BusClient.Handler {
        /**
         * One entry per message, as "topic firstPart"; next() gives null if none arrives within 5
         * s.
         */
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();
        /**
         * How spin ended: a marker Exception if it returned normally, otherwise the Throwable it
         * threw.
         */
        final BlockingQueue<Throwable> ended = new LinkedBlockingQueue<>();
        /**
         * Set in the constructor once the spin thread has made the client; null if that took
         * longer than 5 s.
         */
        volatile BusClient bc;

        Node(String name, String... topics) throws InterruptedException {
            BlockingQueue<BusClient> made = new LinkedBlockingQueue<>();
            Thread t = new Thread(() -> {
                BusClient c = new BusClient(name);
                // Subscribes before handing the client over, so the constructor returns only after
                // subscribe has been called on it.
                c.subscribe(topics);
                made.add(c);
                try {
                    c.spin(this);
                    ended.add(new Exception("exit"));
                } catch (Throwable e) {
                    ended.add(e);
                }
            });
            t.setDaemon(true);
            t.start();
            bc = made.poll(5, TimeUnit.SECONDS);
        }

        public void onMessage(String topic, byte[]... parts) {
            // Only the first part is kept; a message without parts is logged as the topic followed
            // by a space.
            got.add(topic + " " + (parts.length > 0 ? new String(parts[0]) : ""));
        }

        public BusClient.RPCResult onCall(String url, byte[]... parts) {
            // E.g. url "/svc/upper" with part "abc" returns "/svc/upper:ABC".
            return new BusClient.RPCResult(url + ":" + new String(parts[0]).toUpperCase());
        }

        String next() throws InterruptedException {
            return got.poll(5, TimeUnit.SECONDS);
        }
    }

    @Before
    public void startRuntime() {
        // Sets DATA_HOME in the player configuration and loads luabin; the test requires execute
        // to return 0.
        assertEquals(0, lasa.execute("playerconf={\nDATA_HOME='/tmp/bus-test';\n};\nrequire('luabin')", "test"));
    }

    @Test
    public void callPublishStickyAndTimers() throws Exception {
        Node svc = new Node("svc", "news", "state");
        BusClient caller = new BusClient("caller");

        // call with response, routed to the node joined as "svc"; an unknown node is an error
        BusClient.RPCResult r = caller.call("/svc/upper", "abc");
        assertEquals("/svc/upper:ABC", new String(r.retval));
        // A call to a node that never joined fails with an error text that names it.
        assertTrue(caller.call("/nobody/x", "a").error.contains("nobody"));

        // publish reaches subscribers only
        caller.publish("news", "hello");
        // "other" has no subscriber, so the next two messages svc sees must be news, then state.
        caller.publish("other", "ignored");
        caller.publishSticky("state", "on");
        assertEquals("news hello", svc.next());
        assertEquals("state on", svc.next());

        // sticky topics are replayed to a later subscriber until removed
        Node late = new Node("late", "state");
        // late subscribed after publishSticky, yet still receives the retained value.
        assertEquals("state on", late.next());
        caller.removeSticky("state");
        // A blocking call used as a barrier: once its reply is back, the bus has handled
        // removeSticky, so later cannot be given a replayed "state on".
        caller.call("/svc/upper", "sync");
        Node later = new Node("later", "state");
        later.bc.publish("state", "fresh");
        assertEquals("state fresh", later.next());
        // svc's next message being "state fresh" shows that no second "state on" reached it
        // either.
        assertEquals("state fresh", svc.next());

        // acall from another thread completes with the callee's result
        assertEquals("/svc/upper:Q", new String(later.bc.acall("/svc/upper", "q").get(5, TimeUnit.SECONDS).retval));

        // timers run on the spin thread in due order; a killed one never runs
        List<String> fired = new CopyOnWriteArrayList<>();
        // Timers are set out of order (200, 100, 400 and 10 ms) and the 100 ms one is killed; the
        // expected order is "a" at 10 ms, then "b" at 200 ms.
        svc.bc.setTimer(() -> fired.add("b"), 200);
        long killed = svc.bc.setTimer(() -> fired.add("x"), 100);
        // Reports the list through svc.got, so the test thread can read it with next() at 400 ms.
        svc.bc.setTimer(() -> svc.got.add("timers " + fired), 400);
        svc.bc.setTimer(() -> fired.add("a"), 10);
        svc.bc.killTimer(killed);
        assertEquals("timers [a, b]", svc.next());
        caller.delete();
    }

    @Test
    public void lostLinkEndsSpinAndNewClientsFail() throws Exception {
        Node node = new Node("node");
        // A null error means the bus accepted the exit request; the stopping bus then ends node's
        // spin with a BusClientRuntimeException.
        assertNull(new BusClient().call("/bus/exit").error);
        Throwable end = node.ended.poll(5, TimeUnit.SECONDS);
        assertTrue(String.valueOf(end), end instanceof BusClient.BusClientRuntimeException);
        try {
            new BusClient("again");
            fail("joined a stopped bus");
        } catch (BusClient.BusClientRuntimeException expected) {
        }
    }

    @Test
    public void peerClosingMidPartEndsTheCall() throws Exception {
        // The client is pointed straight at the fake peer's address, and the call's error text
        // must be "EOF".
        assertEquals("EOF", errorFromAPeerClosingMidPart(address -> new BusClient(null, address, 0).call("/x/y").error));
    }

    /**
     * The error that a call to a peer gives when the peer closes within its answer's part; the call
     * gets 5 s on its own thread.
     */
    public static String errorFromAPeerClosingMidPart(Function<String, String> call) throws Exception {
        // Port 0 lets the system choose a free port; the socket listens on loopback with a backlog
        // of 1.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket peer = server.accept()) {
                    // Reads up to 64 bytes of the request without parsing it, just enough to
                    // answer after the call has been sent.
                    peer.getInputStream().read(new byte[64]);
                    // Announces an 8-byte part but sends only the 4 bytes "resp";
                    // try-with-resources then closes the socket in the middle of the part.
                    peer.getOutputStream().write("8\r\nresp".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            // The call runs on a daemon thread, so a call that hangs cannot keep the JVM alive;
            // task.get throws a TimeoutException after 5 s.
            FutureTask<String> task = new FutureTask<>(() -> call.apply("127.0.0.1:" + server.getLocalPort()));
            Thread caller = new Thread(task);
            caller.setDaemon(true);
            caller.start();
            return task.get(5, TimeUnit.SECONDS);
        }
    }
}

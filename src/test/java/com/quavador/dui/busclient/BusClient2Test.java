package com.quavador.dui.busclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quavador.dui.BusClientTest;
import com.quavador.lasa;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * BusClient2 and BaseNode2 against the runtime stand-in started as DDSBootloader starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class BusClient2Test {

    /** A BaseNode2 that answers requests and records what it is sent. */
    static class Node extends BaseNode2 {
        /**
         * Every handler adds one string here; a blocking queue lets next() wait for entries added
         * on the node's serve thread.
         */
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();
        final String name;
        final String[] topics;

        Node(String name, String... topics) {
            this.name = name;
            this.topics = topics;
        }

        public String generateName() {
            return name;
        }

        public void onJoin() {
            busClient.subscribe(topics);
            got.add("join");
        }

        public void publish(String topic, byte[]... data) {
            // With no payload the entry is the topic plus a trailing space, as in "news ".
            got.add(topic + " " + (data.length > 0 ? new String(data[0]) : ""));
        }

        /**
         * Reads data[0], so a request handled here needs at least one payload; "/svc2/upper" with
         * "abc" answers "/svc2/upper:ABC".
         */
        public BusClient2.Response request(String topic, byte[]... data) {
            return new BusClient2.Response((topic + ":" + new String(data[0]).toUpperCase()).getBytes());
        }

        /**
         * Returns null after 5 s with nothing queued, so a missing event fails the assertion
         * instead of hanging the test.
         */
        String next() throws InterruptedException {
            return got.poll(5, TimeUnit.SECONDS);
        }
    }

    @Before
    public void startRuntime() {
        // Runs before each test; setup stops here unless lasa.execute returns 0.
        assertEquals(0, lasa.execute("playerconf={\nDATA_HOME='/tmp/bus-test';\n};\nrequire('luabin')", "test"));
    }

    @Test
    public void requestPublishStickyAndTimers() throws Exception {
        Node svc = new Node("svc2", "news");
        svc.start();
        assertEquals("join", svc.next());
        BusClient2 caller = new BusClient2("caller2");

        assertEquals("/svc2/upper:ABC", new String(caller.request("/svc2/upper", "abc").data));
        // A path whose node never joined gives an error naming that node, not data.
        assertTrue(caller.request("/nobody/x").error.contains("nobody"));

        caller.publish("news", "hello");
        assertEquals("news hello", svc.next());

        // a sticky post is replayed to a node that subscribes later
        caller.publishSticky("mode", "night");
        Node late = new Node("late2", "mode");
        late.start();
        assertEquals("join", late.next());
        assertEquals("mode night", late.next());

        // timers run on the serve thread, in due order
        svc.getBusClient().schedule(() -> svc.got.add("second"), 200);
        // The shorter delay is scheduled second, so "first" before "second" shows the order comes
        // from due time, not from the order of scheduling.
        svc.getBusClient().schedule(() -> svc.got.add("first"), 10);
        assertEquals("first", svc.next());
        assertEquals("second", svc.next());
        // "/<node>/exit" ends a node's serve loop
        caller.request("/svc2/exit");
        caller.request("/late2/exit");
        // Once svc2 has left through "/svc2/exit", requests to it get an error.
        assertNotNull(caller.request("/svc2/x", "y").error);
        caller.close();
    }

    @Test
    public void lostLinkMakesTheNodeJoinAgain() throws Exception {
        Node node = new Node("node2");
        node.start();
        assertEquals("join", node.next());
        // a runtime restart drops every link; the node joins the new one by itself
        assertEquals(0, lasa.execute("playerconf={\nDATA_HOME='/tmp/bus-test';\n};\n", "test"));
        // A second "join" arrives without start() being called again.
        assertEquals("join", node.next());
        BusClient2 asker = new BusClient2("asker");
        assertEquals("/node2/x:Y", new String(asker.request("/node2/x", "y").data));
        asker.request("/node2/exit");
        asker.close();
    }

    @Test
    public void peerClosingMidPartEndsTheRequest() throws Exception {
        // A peer that closes partway through a part makes the request fail with "EOF".
        assertEquals("EOF", BusClientTest.errorFromAPeerClosingMidPart(address -> new BusClient2(null, address, 0).request("/x/y").error));
    }
}

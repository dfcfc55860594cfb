// Stand-in for the voice-assistant runtime's message bus server (native in the real SDK, started by
// com.quavador.lasa). It listens on 127.0.0.1:50001 and speaks the frames of BusClient/BusClient2:
// join, subscribe, publish, sticky topics replayed to later subscribers, requests routed to the
// client joined under the node name or to the runtime's services (Services), keepalive every 3 s,
// and /bus/exit, which stops it.
package com.quavador.busserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class BusServer {
    public static final int PORT = 50001;
    private static final byte[] CRLF = "\r\n".getBytes();

    private final ServerSocket server;
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private final Map<String, Link> names = new ConcurrentHashMap<>();
    private final Map<String, byte[][]> stickies = new ConcurrentHashMap<>();
    /** all service work runs here, one task at a time, in arrival order */
    private final ExecutorService work = Executors.newSingleThreadExecutor(daemon("bus-services"));
    private final ScheduledExecutorService keepalive = Executors.newSingleThreadScheduledExecutor(daemon("bus-keepalive"));
    private final Services services;
    private volatile boolean running = true;

    public BusServer(Map<String, String> conf) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", PORT));
        services = new Services(this, conf);
        daemon("bus-accept").newThread(this::accept).start();
        keepalive.scheduleAtFixedRate(() -> {
            for (Link l : links) l.send(new byte[][]{"keepalive".getBytes()});
        }, 3, 3, TimeUnit.SECONDS);
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void shutdown() {
        if (!running) return;
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Link l : links) l.close();
        keepalive.shutdownNow();
        work.shutdownNow();
    }

    private void accept() {
        while (running) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                Link l = new Link(s);
                links.add(l);
                daemon("bus-link").newThread(l).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Publishes to the subscribed clients and hands the topic to the services. */
    public void publish(String topic, byte[]... parts) {
        byte[][] frame = concat(new byte[][]{"publish".getBytes(), topic.getBytes()}, parts);
        for (Link l : links) {
            if (l.topics.contains(topic)) l.send(frame);
        }
        if (running) {
            work.execute(() -> services.onPublish(topic, parts));
        }
    }

    public void publish(String topic, String... parts) {
        byte[][] b = new byte[parts.length][];
        for (int i = 0; i < parts.length; i++) b[i] = parts[i].getBytes();
        publish(topic, b);
    }

    private void request(Link from, byte[][] f) throws Exception {
        String path = new String(f[1]);
        byte[][] args = Arrays.copyOfRange(f, 2, f.length);
        if (path.equals("/bus/join")) {
            for (String n : (args.length > 0 ? new String(args[0]) : "").split(",")) {
                if (!n.isEmpty()) names.put(n, from);
            }
            from.respond();
        } else if (path.equals("/bus/subscribe")) {
            for (byte[] t : args) from.topics.add(new String(t));
            from.respond();
            for (byte[] t : args) {
                byte[][] sticky = stickies.get(new String(t));
                if (sticky != null) from.send(concat(new byte[][]{"publish".getBytes(), t}, sticky));
            }
        } else if (path.equals("/bus/unsubscribe")) {
            for (byte[] t : args) from.topics.remove(new String(t));
            from.respond();
        } else if (path.equals("/bus/exit")) {
            // no new link once the caller knows the bus is going
            server.close();
            from.respond();
            shutdown();
        } else if (services.serves(path)) {
            try {
                from.respond(work.submit(() -> services.call(path, args)).get(10, TimeUnit.SECONDS));
            } catch (ExecutionException e) {
                from.respond("".getBytes(), String.valueOf(e.getCause()).getBytes());
            }
        } else {
            String node = path.split("/").length > 1 ? path.split("/")[1] : "";
            Link to = names.get(node);
            if (to == null || !links.contains(to)) {
                from.respond("".getBytes(), ("no such node: " + node).getBytes());
                return;
            }
            String resultTopic = path.substring(1).replace("/", ".") + ".result";
            to.ask(f, resp -> {
                byte[][] rest = Arrays.copyOfRange(resp, 1, resp.length);
                from.respond(rest);
                // what BusClient.acall waits for
                publish(resultTopic, rest.length > 0 ? rest[0] : new byte[0]);
            });
        }
    }

    private static byte[][] concat(byte[][] a, byte[][] b) {
        byte[][] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** One client connection; its thread reads frames and routes them. */
    private class Link implements Runnable {
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        final Set<String> topics = ConcurrentHashMap.newKeySet();
        final ArrayDeque<Consumer<byte[][]>> pending = new ArrayDeque<>();

        Link(Socket s) throws IOException {
            socket = s;
            in = new BufferedInputStream(s.getInputStream());
            out = new BufferedOutputStream(s.getOutputStream());
        }

        public void run() {
            try {
                while (running) {
                    byte[][] f = read();
                    if (f.length < 1) continue;
                    String type = new String(f[0]);
                    String topic = f.length > 1 ? new String(f[1]) : "";
                    byte[][] rest = Arrays.copyOfRange(f, Math.min(2, f.length), f.length);
                    if (type.equals("request") && f.length > 1) {
                        request(this, f);
                    } else if (type.equals("response")) {
                        Consumer<byte[][]> c;
                        synchronized (pending) {
                            c = pending.poll();
                        }
                        if (c != null) c.accept(f);
                    } else if (type.equals("publish")) {
                        publish(topic, rest);
                    } else if (type.equals("publishsticky")) {
                        stickies.put(topic, rest);
                        publish(topic, rest);
                    } else if (type.equals("removesticky")) {
                        stickies.remove(topic);
                    }
                }
            } catch (Exception e) {
                // the link is gone (EOF, reset, or the server stopped)
            }
            close();
        }

        void close() {
            links.remove(this);
            names.values().removeIf(l -> l == this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            // callers still waiting on this node get an error
            List<Consumer<byte[][]>> left;
            synchronized (pending) {
                left = new ArrayList<>(pending);
                pending.clear();
            }
            for (Consumer<byte[][]> c : left) {
                c.accept(new byte[][]{"response".getBytes(), new byte[0], "node exited".getBytes()});
            }
        }

        /** Sends a request to this client; its response goes to onResponse, in order. */
        void ask(byte[][] frame, Consumer<byte[][]> onResponse) {
            synchronized (pending) {
                pending.add(onResponse);
                send(frame);
            }
        }

        void respond(byte[]... parts) {
            send(concat(new byte[][]{"response".getBytes()}, parts));
        }

        synchronized void send(byte[][] parts) {
            try {
                for (byte[] p : parts) {
                    out.write(String.valueOf(p.length).getBytes());
                    out.write(CRLF);
                    out.write(p);
                    out.write(CRLF);
                }
                out.write(CRLF);
                out.flush();
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        byte[][] read() throws IOException {
            List<byte[]> parts = new ArrayList<>();
            String line;
            while (!(line = readLine()).isEmpty()) {
                int len = Integer.parseInt(line.trim());
                byte[] p = new byte[len];
                int off = 0;
                while (off < len) {
                    int n = in.read(p, off, len - off);
                    if (n < 0) throw new EOFException();
                    off += n;
                }
                parts.add(p);
                readLine();
            }
            return parts.toArray(new byte[0][]);
        }

        private String readLine() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != '\n') {
                if (c < 0) throw new EOFException();
                if (c != '\r') b.write(c);
            }
            return b.toString();
        }
    }
}

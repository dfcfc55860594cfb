package com.quavador.dui;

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
import java.util.Arrays;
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
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;

public class BusClient {

	// private args, internal use only
	private String name = null;
	private boolean running = true;
	private Exception runningException = null;
	private XSocket sock = null;
	private Queue<Multipart> receivedRequestQueue = new LinkedList<Multipart>();
	private Queue<Multipart> receivedDataQueue = new LinkedList<Multipart>();
	private LinkedList<TimerItem> timerItems = new LinkedList<TimerItem>();
	/**
	 * Long.MAX_VALUE means no timer is pending.
	 */
	private long timerMinTimeout = Long.MAX_VALUE;
	private long timerInc = 0;
	private Map<String, FutureTask<RPCResult>> acallFutures = new Hashtable<String, FutureTask<RPCResult>>();
	private Set<String> subtopics = Collections.synchronizedSet(new HashSet<String>());
	private RPCResult acallRPCResult = null;
	private List<TimerItem> timerTimeoutItems = new LinkedList<TimerItem>();
	private long keepaliveLatest;
	private Runnable keepaliveRunnable;
	/**
	 * The owning thread is the one that constructs the client.
	 */
	private Thread thread = Thread.currentThread();
	private static final Timer timeoutWatcher = new Timer(true);

	// public config args, global use
	public static String TAG = "AIN-BusClient ";
	public static String TAG_HIGHFREQ = "AIHF-BusClient ";
	public static int DEFAULT_LOGLEVEL = 3;
	public static String DEFAULT_BUS_SERVER = "127.0.0.1:50001";

	// comparator for order sort, sort timer by timeout and id
	private Comparator<TimerItem> timerItemComparator = new Comparator<TimerItem>() {
		@Override
		public int compare(TimerItem a, TimerItem b) {
			if (a.timeout > b.timeout) return 1;
			if (a.timeout < b.timeout) return -1;
			if (a.id > b.id) return 1;
			if (a.id < b.id) return -1;
			return 0;
		}
	};

	static {
		try {
			System.setProperty("java.net.preferIPv4Stack" , "true");
			System.setProperty("java.net.preferIPv6Addresses" , "false");
		} catch (Exception e) {
		}
	}

	// timer entry
	private static class TimerItem {
		private long timeout = 0;
		private long id = 0;
		private Runnable runnable;

		public TimerItem(long id, Runnable runnable, long timeout) {
			this.id = id;
			this.runnable = runnable;
			this.timeout = timeout;
		}
	}

	private static class Log {
		private static Method androidLogv = null;
		private static Method androidLogd = null;
		private static Method androidLogi = null;
		private static Method androidLogw = null;
		private static Method androidLoge = null;
		static {
			try{
				Class<?> log = Class.forName("android.util.Log");
				if (log != null) {
					androidLogv = log.getMethod("v", String.class, String.class);
					androidLogd = log.getMethod("d", String.class, String.class);
					androidLogi = log.getMethod("i", String.class, String.class);
					androidLogw = log.getMethod("w", String.class, String.class);
					androidLoge = log.getMethod("e", String.class, String.class);
				}
			} catch (Exception e) {
			}
		}
		public static void print(Method log, String tag, String msg) {
			if (log != null) {
				try {
					if (DEFAULT_LOGLEVEL == 1) {
						// prefix the message with a timestamp in seconds
						log.invoke(null, tag, (System.nanoTime() / 1000000000.0f) + "\t" + msg);
					} else {
						log.invoke(null, tag, msg);
					}
				} catch (Exception e) {
				}
			} else {
				// Without android.util.Log the tag is dropped and the message goes to standard
				// output.
				System.out.println(msg);
			}
		}
		public static void verbose(String tag, String msg) {
			print(androidLogv, tag, msg);
		}
		public static void debug(String tag, String msg) {
			print(androidLogd, tag, msg);
		}
		public static void info(String tag, String msg) {
			print(androidLogi, tag, msg);
		}
		public static void warn(String tag, String msg) {
			print(androidLogw, tag, msg);
		}
		public static void error(String tag, String msg) {
			print(androidLoge, tag, msg);
		}
	}

	// handler for onmessage and oncall
	public interface Handler {
		public void onMessage(String topic, byte[]... parts) throws Exception;
		public RPCResult onCall(String url, byte[]... parts) throws Exception;
	}

	// return type of call result
	public static class RPCResult {
		public byte[] retval = null;
		public String error = null;

		public RPCResult(String retval) {
			this.retval = retval.getBytes();
			this.error = null;
		}
		public RPCResult(byte[] retval) {
			this.retval = retval;
			this.error = null;
		}
		public RPCResult(byte[] retval, String error) {
			this.retval = retval;
			this.error = error;
		}
	}

	// exception type for implement error
	public static class BusClientImplementException extends RuntimeException {
		public BusClientImplementException() {super();}
		public BusClientImplementException(String msg) {super(msg);}
		public BusClientImplementException(String msg, Throwable throwable) {super(msg, throwable);}
		public BusClientImplementException(Throwable throwable) {super(throwable);}
	}

	// exception type for runtime error
	public static class BusClientRuntimeException extends RuntimeException {
		public BusClientRuntimeException() {super();}
		public BusClientRuntimeException(String msg) {super(msg);}
		public BusClientRuntimeException(String msg, Throwable throwable) {super(msg, throwable);}
		public BusClientRuntimeException(Throwable throwable) {super(throwable);}
	}

	// class to handle low level socket io
	private static class XSocket {

		public static final int DEFAULT_BYTE_BUFFER_SIZE = 8192;
		private ByteBuffer buffer;
		private String name;
		private boolean log;
		private int bufferSize;
		private SocketChannel channel;
		private Selector selector;
		private SelectionKey selkey;
		private boolean isConnected = false;
		private byte[] CRLF = "\r\n".getBytes();
		private StringBuilder logstr;

		// size<=0 uses the default buffer size
		public XSocket(String name, int bufferSize) {
			this.name = name == null ? "????" : name;
			this.bufferSize = bufferSize <= 0 ? DEFAULT_BYTE_BUFFER_SIZE : bufferSize;
		}

		// log multipart if necessary
		private void logMultipart(char direction, Multipart multipart) {
			boolean highFrequence = false;
			if (multipart.size() == 1 && multipart.getString(0).equals("keepalive")) {
				highFrequence = true;
			}
			if (multipart.size() > 2) {
				String type = multipart.getString(0);
				String topic = multipart.getString(1);
				if (type.equals("publish") && (topic.equals("vad.speech") || topic.equals("vad.volume") || topic.endsWith("pcm")) || topic.contains("local_recorder.volume")) {
					highFrequence = true;
				}
			}
			// High-frequency frames (keepalive, vad and pcm topics) log only at level 1. Other
			// frames log at level 2 or lower.
			if (highFrequence && (DEFAULT_LOGLEVEL == 1) || !highFrequence && (DEFAULT_LOGLEVEL <= 2)) {
				logstr.delete(0, logstr.length());
				logstr.append(name).append("\t").append(direction).append("\t");
				for (int i = 0; i < multipart.size(); i++) {
					byte[] item = multipart.get(i);
					// Parts over 200 bytes are logged as "...#" plus their length, not their
					// content.
					String itemstr = new String(item.length > 200 ? "...#" + item.length : new String(item));
					logstr.append(itemstr).append(" ");
				}
				if (highFrequence) {
					Log.verbose(TAG_HIGHFREQ, logstr.toString());
				} else {
					Log.debug(TAG, logstr.toString());
				}
				logstr.delete(0, logstr.length());
			}
		}

		// receive a multipart, terminated by an empty line
		public Multipart receiveMultipart() throws IOException {
			String line;
			int len;
			// An empty length line ends the frame, so a frame with zero parts is possible.
			Multipart multipart = new Multipart();
			while (true) {
				line = readLine();
				if (line.length() == 0) {
					break;
				}
				len = Integer.parseInt(line);
				if (len < 0) {
					throw new IOException("invalid part length: " + len);
				}
				multipart.addBytesParts(read(len));
				// Consumes the CRLF that follows each payload.
				readLine(); // ignore 0D0A for each sub part
			}
			if (DEFAULT_LOGLEVEL <= 2) {
				logMultipart('>', multipart);
			}
			return multipart;
		}

		// buffered write
		public void write(byte[] dataToWrite, boolean flush) throws IOException {
			int dataLength = dataToWrite.length;
			// off stays at the full length, so off - len is always the index of the next byte not
			// yet copied.
			int off = dataLength;
			int len = dataLength;
			while (len > 0) {
				int writeCapacity = len > buffer.remaining() ? buffer.remaining() : len;
				buffer.put(dataToWrite, off - len, writeCapacity);
				if (!buffer.hasRemaining()) {
					buffer.flip();
					while (buffer.hasRemaining()) {
						waitWritable(-1);
						channel.write(buffer);
					}
					buffer.clear();
				}
				len -= writeCapacity;
			}
			if (flush) {
				buffer.flip();
				while (buffer.hasRemaining()) {
					waitWritable(-1);
					channel.write(buffer);
				}
				buffer.clear();
			}
		}

		// send a multipart
		public void sendMultipart(Multipart multipart) throws IOException {
			// The same buffer serves reads and writes. Anything left in it is discarded before a
			// new frame is built.
			buffer.clear();
			// Wire format per part is its decimal length, CRLF, the bytes, CRLF. An extra CRLF
			// ends the frame, so "hi" is sent as "2\r\nhi\r\n\r\n".
			for (int i = 0; i < multipart.size(); i++) {
				byte[] part = multipart.get(i);
				write(String.valueOf(part.length).getBytes(), false);
				write(CRLF, false);
				write(part, false);
				write(CRLF, false);
			}
			write(CRLF, true);
			if (DEFAULT_LOGLEVEL <= 2) {
				logMultipart('<', multipart);
			}
		}

		// read a string end with 0D0A
		private String readLine() throws IOException {
			int readCnt;
			buffer.clear();
			while (true) {
				// Raising the limit one byte at a time means no byte past the line ending is
				// consumed, so the part payload that follows stays in the channel for read().
				buffer.limit(buffer.position() + 1);
				if ((readCnt = channel.read(buffer)) == -1) {
					throw new IOException("EOF");
				}
				if (readCnt == 0) {
					waitReadable(-1);
					continue;
				}
				if (buffer.get(buffer.position() - 1) == '\n') {
					// The returned line excludes the trailing CRLF, so a line is expected to end
					// with "\r\n".
					byte[] line = new byte[buffer.position() - 2];
					buffer.flip();
					buffer.get(line);
					buffer.clear();
					return new String(line);
				}
			}
		}

		// read a sub part
		private byte[] read(int len) throws IOException {
			int tmpLen, viewLen;
			int offset = 0;
			byte[] data;
			int remaining = len;
			// grow the part as data arrives instead of trusting the announced length up front
			data = new byte[Math.min(len, buffer.capacity())];
			while(remaining > 0) {
				buffer.clear();
				int capacity = buffer.capacity();
				viewLen = remaining > capacity ? capacity : remaining;
				buffer.limit(viewLen);
				while (true) {
					if (channel.read(buffer) == -1) {
						throw new IOException("EOF");
					}
					if (buffer.position() == viewLen) {
						if (offset + viewLen > data.length) {
							long grown = Math.max((long) data.length * 2, (long) offset + viewLen);
							data = Arrays.copyOf(data, (int) Math.min(len, grown));
						}
						buffer.flip();
						buffer.get(data, offset, viewLen);
						tmpLen = viewLen;
						offset += tmpLen;
						remaining -= tmpLen;
						break;
					} else {
						waitReadable(-1);
					}
				}
			}
			buffer.clear();
			return data;
		}

		// connect to "host:port", waiting up to 3s
		public void connect(String server) throws IOException, TimeoutException {
			String[] parts = server.split(":");
			String serverHost = parts[0];
			int serverPort = Integer.parseInt(parts[1]);
			channel = SocketChannel.open();
			channel.configureBlocking(false); // non-blocking
			channel.socket().setKeepAlive(true);
			channel.socket().setTcpNoDelay(true);
			channel.socket().setReuseAddress(true);
			channel.socket().setSoTimeout(3000);
			selector = Selector.open();
			// A non-blocking connect may finish at once. Otherwise it gets up to 3 s to become
			// connectable.
			isConnected = channel.connect(new InetSocketAddress(serverHost, serverPort));
			selkey = channel.register(selector, SelectionKey.OP_CONNECT);
			if (!isConnected) {
				selector.select(3000); // 3s to call finishConnect
				if (selkey.isValid() && selkey.isConnectable()) {
					if (channel.finishConnect()) {
						isConnected = true;
					}
				}
			}
			if (!isConnected) {
				throw new IOException("not available");
			}
			// The buffer exists only after a successful connect, so reads and writes before that
			// fail.
			buffer = ByteBuffer.allocate(bufferSize);
			logstr = new StringBuilder();
		}

		// isConnected API
		public boolean isConnected() {
			return isConnected;
		}

		// poll readable without block
		public boolean isReadable() throws IOException {
			int selectCnt;
			selkey.interestOps(SelectionKey.OP_READ);
			selectCnt = selector.selectNow(); // return immediately even with 0 item
			if (selectCnt > 0) {
				// The key is removed from the selected set so a later select can report it again.
				selector.selectedKeys().remove(selkey);
			}
			return selectCnt > 0;
		}

		// force raise attention on selector
		public void wakeup() {
			selector.wakeup();
		}

		// block if not readable
		// wakeup by other thread or timeout(ms)
		public boolean waitReadable(long timeout) throws IOException {
			int selectCnt;
			selkey.interestOps(SelectionKey.OP_READ);
			// timeout 0 polls, -1 waits until readable or woken, and any other value waits that
			// many milliseconds.
			if (timeout == 0) {
				selectCnt = selector.selectNow();
			} else if (timeout == -1) {
				selectCnt = selector.select(0); // return when chann readable or wakeup
			} else {
				selectCnt = selector.select(timeout);
			}
			if (selectCnt > 0) {
				selector.selectedKeys().remove(selkey);
			}
			return selectCnt > 0;
		}

		// block if not writable, timeout(ms): 0 polls, -1 waits without limit
		public boolean waitWritable(long timeout) throws IOException {
			int selectCnt;
			selkey.interestOps(SelectionKey.OP_WRITE);
			if (timeout == 0) {
				selectCnt = selector.selectNow();
			} else if (timeout == -1) {
				selectCnt = selector.select(0);
			} else {
				selectCnt = selector.select(timeout);
			}
			if (selectCnt > 0) {
				selector.selectedKeys().remove(selkey);
			}
			return selectCnt > 0;
		}

		// client delete
		public void close() {
			try {
				if (channel != null) {
					channel.close();
				}
				if (selector != null) {
					selector.close();
				}
			} catch (RuntimeException e) {
			} catch (IOException e) {
			}
		}
	}

	// constructor
	public BusClient(String name, String addr, int bufferSize) {
		// Only the text before the first comma is used locally for logs and the exit url. The full
		// name is still sent to /bus/join.
		this.name = name == null || name.equals("") ? "????" : name.split(",")[0];
		this.sock = new XSocket(this.name, bufferSize);
		TimerTask timeoutTask = new TimerTask() { // init watcher, for block IO create timeout
			@Override
			public void run() {
				Log.info(TAG, BusClient.this.name + "\t create timeout, force close");
				if (BusClient.this.sock != null) {
					BusClient.this.sock.close();
				}
			}
		};
		// If connecting and joining take more than 3 s, the watcher closes the socket so blocked
		// IO fails. The task is cancelled in finally.
		timeoutWatcher.schedule(timeoutTask, 3000); // 3s create timeout
		try {
			sock.connect(addr);
			// Without a name the client only connects. It neither joins nor subscribes to
			// "bus.event".
			if (name != null && !name.equals("")) { // join and subscribe if a name is given
				RPCResult joinResult = call("/bus/join", name);
				if (joinResult.error != null) {
					this.delete();
					throw new BusClientRuntimeException(joinResult.error);
				}
				subscribe("bus.event");
			}
		} catch (Exception e) {
			Log.warn(TAG, this.name + "\tcreate failed: " + e.getMessage());
			this.delete();
			// Join errors keep their own message, and every other failure is reported as
			// "unavailable".
			if (e instanceof BusClientRuntimeException) {
				throw (BusClientRuntimeException)e;
			}
			throw new BusClientRuntimeException("unavailable");
		} catch (Error e) { // fail-safe
			Log.warn(TAG, this.name + "\tcreate failed: " + e.getMessage());
			this.delete();
			throw new BusClientRuntimeException("Error");
		} finally { // kill timer
			timeoutTask.cancel();
		}
		Log.info(TAG, this.name + "\tcreated");
	}

	// some minor constructor
	public BusClient() {
		this(null);
	}
	public BusClient(String name) {
		this(name, DEFAULT_BUS_SERVER, 0);
	}
	public BusClient(String name, int bufferSize) {
		this(name, DEFAULT_BUS_SERVER, bufferSize);
	}

	// multipart, join topic and data or url and args
	public static class Multipart {
		private ArrayList<byte[]> parts = new ArrayList<byte[]>();

		public Multipart addStrings(List<String> strings) {
			for (String s : strings) {
				// null strings are sent as empty parts.
				parts.add(s == null ? "".getBytes() : s.getBytes());
			}
			return this;
		}

		public Multipart addStringParts(String... strings) {
			for (String s : strings) {
				parts.add(s == null ? "".getBytes() : s.getBytes());
			}
			return this;
		}

		public Multipart addBytesParts(byte[]... parts) {
			for (byte[] part : parts) {
				this.parts.add(part == null ? "".getBytes() : part);
			}
			return this;
		}

		public byte[] get(int index) {
			// An index past the end returns null rather than throwing.
			return index >= parts.size() ? null : parts.get(index);
		}

		public String getString(int index) {
			return index >= parts.size() ? null : new String(parts.get(index));
		}

		public byte[][] toArray(int fromIndex, int toIndex) {
			return parts.subList(fromIndex, toIndex).toArray(new byte[0][]);
		}

		public int size() {
			return parts.size();
		}
	}

	// create sticky topic, "publishsticky, topic, parts"
	public static Multipart createStickyTopic(String topic, String... parts) {
		return new Multipart().addStringParts("publishsticky").addStringParts(topic).addStringParts(parts);
	}

	// remove sticky topic, "removesticky, topic"
	public static Multipart createRemoveStickyTopic(String topic) {
		return new Multipart().addStringParts("removesticky").addStringParts(topic);
	}

	// milliseconds from a monotonic clock
	private static long monotonicTime() {
		// nanoTime is used so timers and keepalive do not follow wall-clock changes.
		return System.nanoTime() / 1000000;
	}

	// public interface, is client running or not
	public boolean isReady() {
		return running;
	}

	// public interface, delete client, and release resource
	public void delete() {
		try {
			// Marking the client stopped first makes later publish, call and setTimer calls return
			// errors instead of using the socket.
			this.running = false;
			this.receivedDataQueue.clear();
			this.receivedRequestQueue.clear();
			synchronized (this) {
				this.timerItems.clear();
			}
			if (sock != null) {
				if (sock.isConnected()) { // print delete log for connected socket
					Log.info(TAG, name + "\tdeleted");
				}
				sock.close();
			}
		} catch (RuntimeException e) { // ignore java exception when delete
			Log.warn(TAG, "ignore runtime exception: " + e.getMessage());
		} finally {
			// sock is dropped even if close throws, so delete can be called more than once.
			sock = null;
		}
	}

	// public interface, subscribe a topic, only topic already being subscribed will get the topic's publish data
	public void subscribe(String... topics) {
		List<String> tmpargs = new ArrayList<String>();
		for (String topic : topics) {
			// Only topics not yet subscribed are sent to the bus. Each call fills its own list,
			// as acall subscribes from other threads.
			if (!subtopics.contains(topic)) {
				subtopics.add(topic);
				tmpargs.add(topic);
			}
		}
		if (tmpargs.size() > 0) {
			call("/bus/subscribe", tmpargs);
		}
	}

	// public interface, unsubscribe a topic, only topic already being subscribed will get the topic's publish data
	public void unsubscribe(String... topics) {
		List<String> tmpargs = new ArrayList<String>();
		for (String topic : topics) {
			// Only topics currently subscribed are sent for removal.
			if (subtopics.contains(topic)) {
				subtopics.remove(topic);
				tmpargs.add(topic);
			}
		}
		if (tmpargs.size() > 0) {
			call("/bus/unsubscribe", tmpargs);
		}
	}

	// public interface, publish a topic without data
	public void publish(String topic) {
		publish(new Multipart().addStringParts("publish").addStringParts(topic));
	}

	// public interface, publish a topic with string data
	public void publish(String topic, String... parts) {
		publish(new Multipart().addStringParts("publish").addStringParts(topic).addStringParts(parts));
	}

	// public interface, publish a topic with binary data
	public void publish(String topic, byte[]... parts) {
		publish(new Multipart().addStringParts("publish").addStringParts(topic).addBytesParts(parts));
	}

	// public interface, publish a sticky topic with string data
	public boolean publishSticky(String topic, String... parts) {
		return publish(new Multipart().addStringParts("publishsticky").addStringParts(topic).addStringParts(parts));
	}

	// public interface, remove a sticky topic
	public boolean removeSticky(String topic) {
		return publish(new Multipart().addStringParts("removesticky").addStringParts(topic));
	}

	// public interface, pure publish a multipart, caller should guarantee the multipart's correctness
	public boolean publish(final Multipart multipart) {
		if (!running) {
			Log.error(TAG, "bus client is not running");
			return false;
		}
		// The socket is only touched on the thread that created the client. Other threads hand the
		// send to the spin loop as a zero-delay timer and return true before it is sent.
		if (Thread.currentThread().equals(thread)) {
			try {
				if (sock != null) {
					sock.sendMultipart(multipart);
				}
			} catch (IOException e) { // io error
				running = false;
				runningException = e;
				return false;
			}
		} else {
			setTimer(new Runnable() {
				@Override
				public void run() {
					BusClient.this.publish(multipart);
				}
			}, 0);
		}
		return true;
	}

	// public interface, call without args
	public RPCResult call(String url) {
		return call(new Multipart().addStringParts("request").addStringParts(url));
	}

	// public interface, call with multiple string args
	public RPCResult call(String url, List<String> args) {
		return call(new Multipart().addStringParts("request").addStringParts(url).addStrings(args));
	}

	// public interface, call with multiple string args
	public RPCResult call(String url, String... args) {
		return call(new Multipart().addStringParts("request").addStringParts(url).addStringParts(args));
	}

	// public interface, call with multiple binary args
	public RPCResult call(String url, byte[]... args) {
		return call(new Multipart().addStringParts("request").addStringParts(url).addBytesParts(args));
	}

	// pure call, caller should guarantee the multipart's correctness
	private RPCResult call(final Multipart multipart) {
		RPCResult retval = null;
		if (!running) {
			Log.error(TAG, "bus client is not running");
			retval = new RPCResult(null, "bus client is not running");
		} else if (Thread.currentThread().equals(thread)) { // direct call on thread
			try {
				sock.sendMultipart(multipart);
				// Publishes and requests that arrive while waiting for the response are queued so
				// spin can dispatch them later. Only a "response" frame ends the wait.
				while (true) {
					Multipart multipart_recv = sock.receiveMultipart();
					String multipart_type = multipart_recv.getString(0);
					if (multipart_type.equals("publish")) { // queue publish data for later scheduler
						receivedDataQueue.offer(multipart_recv);
					} else if (multipart_type.equals("response")) {
						// Part 1 of the response is the return value and part 2 is the error.
						// Missing parts come back as null.
						retval = new RPCResult(multipart_recv.get(1), multipart_recv.getString(2));
						break;
					} else if (multipart_type.equals("request")) { // queue rpc calls for later scheduler
						receivedRequestQueue.offer(multipart_recv);
					} else if (multipart_type.equals("keepalive")) { // refresh keepalive
						keepaliveLatest = monotonicTime();
					}
				}
			} catch (IOException e) {
				running = false;
				runningException = e;
				retval = new RPCResult(null, e.getMessage());
			}
		} else { // setTimer(...) if call on other thread
			// The calling thread waits in future.get until the spin thread runs this task on its
			// own thread, which performs the real call.
			FutureTask<RPCResult> future = new FutureTask<RPCResult>(new Callable<RPCResult>() {
				@Override
				public RPCResult call() throws Exception {
					return BusClient.this.call(multipart);
				}
			});
			setTimer(future, 0);
			try {
				retval = future.get();
			} catch (Exception e) {
				retval = new RPCResult(null, "timer future get error: " + e.getMessage());
			}
		}
		return retval;
	}

	// dump client status
	public void dump(PrintWriter pw) {
		pw.println("DUMP OF CLIENT " + name + ":");
		pw.println("running: " + running);
		pw.println("runningErr: " + (runningException == null ? "null" : runningException.getMessage()));
		pw.println("socket connect: " + sock.isConnected());
		pw.println("socket bufsize: " + sock.bufferSize);
		pw.println("pending RPC: " + receivedRequestQueue.size());
		pw.println("pending Topic: " + receivedDataQueue.size());
		pw.println("pending Timer: " + timerItems.size());
		pw.println("subscribed Topics: " + new ArrayList<String>(subtopics).toString());
		pw.println();
	}

	// public interface, main event loop, must run on the thread that created the client
	public void spin(Handler handler) {
		// spin must run on the thread that constructed the client, because all socket access
		// happens there.
		if (!Thread.currentThread().equals(thread)) { // spin disable call out of thread
			throw new RuntimeException("not thread safe");
		}
		// The connection counts as lost when no keepalive arrives for more than 10 s. This is
		// checked every 3 s by a timer that reschedules itself.
		keepaliveLatest = monotonicTime();
		keepaliveRunnable = new Runnable() { // keepalive checker
			@Override
			public void run() {
				if (monotonicTime() - keepaliveLatest > 10000) {
					running = false;
					runningException = new RuntimeException("connection lost");
				} else {
					setTimer(keepaliveRunnable, 3000);
				}
			}
		};
		setTimer(keepaliveRunnable, 3000);
		try {
			// running and receive any message or has other stuff to do
			while (running) {
				while (true) {
					long currentTime = monotonicTime();
					// nothing to read: handle queued requests, queued data and due timers
					if (!sock.isReadable() && (timerItems.size() > 0 && currentTime >= timerMinTimeout || !receivedRequestQueue.isEmpty() || !receivedDataQueue.isEmpty() || !sock.waitReadable(timerItems.size() > 0 ? timerMinTimeout - currentTime : -1))) {
						while (!receivedRequestQueue.isEmpty() && running) {
							Multipart multipart_recv = receivedRequestQueue.poll();
							// A "/<name>/exit" request gets an empty response, then stops the
							// loop. Requests still queued behind it are not served.
							if (new String(multipart_recv.get(1)).equals("/" + name + "/exit")) { // serve /exit request
								try {
									sock.sendMultipart(new Multipart().addStringParts("response"));
								} catch (Exception e) {
									// ignore exception for send response while exit()
								}
								running = false;
								Log.info(TAG, name + "\texit");
								break;
							} else { // handle call
								if (handler == null) {
									sock.sendMultipart(new Multipart().addStringParts("response").addStringParts("").addStringParts("not implement"));
								} else {
									RPCResult retval = handler.onCall(multipart_recv.getString(1), multipart_recv.toArray(2, multipart_recv.size()));
									// A null result, or one with neither value nor error, sends a
									// bare "response". A value alone sends one part.
									if (retval == null || retval.retval == null && retval.error == null) { // return null or both null, response no data
										sock.sendMultipart(new Multipart().addStringParts("response"));
									} else if (retval.retval != null && retval.error == null) { // retval only, just response data
										sock.sendMultipart(new Multipart().addStringParts("response").addBytesParts(retval.retval));
									} else {
										// send an empty retval before the error when retval is null
										sock.sendMultipart(new Multipart().addStringParts("response").addBytesParts(retval.retval == null ? "".getBytes() : retval.retval).addStringParts(retval.error));
									}
								}
							}
						}
						// Dispatch of topic data stops as soon as the socket is readable again, so
						// new frames, and requests among them, are read first.
						while (!receivedDataQueue.isEmpty() && running && !sock.isReadable()) {
							Multipart multipart_recv = receivedDataQueue.poll();
							if (handler != null ) {
								String topic = multipart_recv.getString(1);
								// An acall result is stored in the shared acallRPCResult and the
								// bound future is run. That future removes the binding and
								// unsubscribes, and continue skips the handle log.
								if (acallFutures.size() > 0 && acallFutures.containsKey(topic)) { // acall()
									FutureTask<RPCResult> future = acallFutures.get(topic);
									acallRPCResult = new RPCResult(multipart_recv.get(2));
									future.run();
									continue;
								} else if (subtopics.contains(topic)) {
									handler.onMessage(multipart_recv.getString(1), multipart_recv.toArray(2, multipart_recv.size()));
								} else {
									if (DEFAULT_LOGLEVEL <= 1) {
										Log.verbose(TAG, name + "\tdiscard unsubscribing topic: " + topic);
									}
								}
								if (DEFAULT_LOGLEVEL <= 1) {
									if (topic.equals("vad.speech") || topic.equals("vad.volume") || topic.endsWith("pcm")) {
										Log.verbose(TAG_HIGHFREQ, name + "\t-\thandle\t\t" + topic);
									} else {
										Log.verbose(TAG, name + "\t-\thandle\t\t" + topic);
									}
								}
							}
						}
						currentTime = monotonicTime();
						if (timerMinTimeout <= currentTime) { // fire timer
							// The earliest pending timeout is reset and recomputed from the items
							// that remain.
							timerMinTimeout = Long.MAX_VALUE;
							timerTimeoutItems.clear();
							synchronized (this) {
								Iterator<TimerItem> iterator = timerItems.iterator();
								while (iterator.hasNext()) {
									TimerItem item = iterator.next();
									if (item.timeout <= currentTime) {
										iterator.remove();
										timerTimeoutItems.add(item);
									} else if (item.timeout < timerMinTimeout) {
										timerMinTimeout = item.timeout;
									}
								}
							}
							// Due timers run in timeout order, and ties keep creation order by id.
							// They run outside the lock so other threads can add timers meanwhile.
							Collections.sort(timerTimeoutItems, timerItemComparator);
							// If a timer stops the client, the remaining due timers are skipped.
							for (Iterator<TimerItem> iterator = timerTimeoutItems.iterator(); iterator.hasNext() && running; ) {
								TimerItem item = iterator.next();
								item.runnable.run();
							}
							timerTimeoutItems.clear();
						}
						break;
					}
					Multipart multipart_recv = sock.receiveMultipart();
					String multipart_type = multipart_recv.getString(0);
					if (multipart_type.equals("publish")) { // data only
						receivedDataQueue.offer(multipart_recv);
					} else if (multipart_type.equals("request")) { // rpc call
						receivedRequestQueue.offer(multipart_recv);
					} else if (multipart_type.equals("keepalive")) { // keepalive
						if (DEFAULT_LOGLEVEL <= 1) {
							Log.verbose(TAG_HIGHFREQ, "\t" + name + "\t>\tkeepalive");
						}
						keepaliveLatest = monotonicTime();
					}
				}
			}
		} catch (BusClientImplementException e) {
			throw e; // rethrow implementation errors
		} catch (Exception e) { // any extra exception quit running together
			running = false;
			runningException = e;
		}
		// An /exit or interrupt ends spin normally. Any recorded failure, including a lost
		// keepalive, is rethrown wrapped.
		if (runningException != null) {
			throw new BusClientRuntimeException(runningException);
		}
	}

	// public interface, setTimer
	public synchronized long setTimer(Runnable runnable, long delay) {
		if (!running) {
			Log.error(TAG, "bus client is not running");
			return -1;
		}
		long timeout = delay + monotonicTime();
		if (timeout < timerMinTimeout) {
			timerMinTimeout = timeout;
		}
		// Timer ids start at 1 and only grow. A return of -1 means the client is not running and
		// nothing was scheduled.
		timerItems.add(new TimerItem(++timerInc, runnable, timeout));
		// A new timer may be earlier than the one spin is waiting on, so the selector is woken to
		// recompute the wait.
		if (!Thread.currentThread().equals(thread) && sock != null) { // wake up the spin thread for the new timer
			sock.wakeup();
		}
		return timerInc;
	}

	// public interface, clear timer
	public synchronized void killTimer(long id) {
		// Only the first item with the given id is removed. An unknown id does nothing.
		for (Iterator<TimerItem> iterator = timerItems.iterator(); iterator.hasNext(); ) {
			TimerItem item = iterator.next();
			if (item.id == id) {
				iterator.remove();
				break;
			}
		}
	}

	// public interface, interrupt spin
	public void interrupt() {
		running = false;
		// wake the selector (setTimer refuses once running is false) so spin notices it
		if (sock != null) {
			sock.wakeup();
		}
	}

	// public interface, async call Future
	public Future<RPCResult> acall(String url, String... args) {
		// acall blocks through call(), which needs the spin thread to make progress, so it is
		// rejected on that thread.
		if (Thread.currentThread().equals(thread)) { // acall error called at Bus Client Thread
			throw new RuntimeException("acall() can not be called in bus thread");
		}
		// For example, "/a/b" gives the result topic "a.b.result". The url is expected to start
		// with "/".
		final String acallReturnTopic = url.substring(1).replace("/", ".") + ".result";
		subscribe(acallReturnTopic); // subscribe the "<url>.result" topic
		final FutureTask<RPCResult> future = new FutureTask<RPCResult>(new Callable<RPCResult>() {
			@Override
			public RPCResult call() throws Exception {
				acallFutures.remove(acallReturnTopic);
				unsubscribe(acallReturnTopic);
				return acallRPCResult;
			}
		});
		acallFutures.put(acallReturnTopic, future); // bind call
		RPCResult callResult = call(url, args); // send call
		// If the call itself fails, the future completes at once with that error instead of
		// waiting for the result topic.
		if (callResult.error != null) { // complete immediately if the call failed
			acallRPCResult = callResult;
			future.run();
		}
		return future;
	}
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import PelbeRa.microedition.lcdui.TextBox;

/**
 * <p>The browser's engines. A page engine loads data block 0 from the server, or
 * from the bundled resources when the server can't be had, and shows it; a
 * connection engine makes the request of a network stream and feeds its reader.
 * The static part holds the display, the bundled resources, their table and the
 * loader, which opens network streams.</p>
 */
public class Engine extends Thread {
	// Modes; 0 is a page engine
	private static final char CONNECTION = 1, TABLE = 2, LOADER = 3;
	public static Display display;
	public static MIDlet midlet;
	public static Engine loader;
	static int colorCount;
	private static byte[] resourceData;
	private static Engine resourceTable;
	private static String[] names;
	private static InflateInputStream openStreams;

	// A page's address, a connection's stream, or the table's block lengths
	private final Object target;
	private final char mode;
	private final Engine peer;
	private InflateInputStream source;
	private InflateInputStream inflater;
	private final byte[] chunk = new byte[1024];
	private HttpConnection connection;
	private InputStream input;

	public Engine(Object target, char mode) {
		this.target = target;
		this.mode = mode;
		Thread current = Thread.currentThread();
		// peer is the engine whose thread builds this one. From any other thread, such as the one
		// calling initialize, it is null.
		peer = current instanceof Engine ? (Engine) current : null;
	}

	public static void setColorCount(int count) {
		colorCount = count;
	}

	/**
	 * Reads the resource file (short header length, header: the blocks' names, one a
	 * line; short block count; each block: int length, short 0, its bytes), builds its
	 * table and the loader.
	 */
	public static void initialize() {
		try {
			InputStream in = Engine.class.getResourceAsStream("/blocks.bin");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Copies the whole resource file into memory. A missing file makes in null, and this
			// throws NullPointerException.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			resourceData = out.toByteArray();
			DataInputStream data = new DataInputStream(new ByteArrayInputStream(resourceData));
			// readUTF takes the header's unsigned short length first.
			String header = data.readUTF();
			int[] lengths = new int[data.readShort()];
			names = new String[lengths.length];
			for (int i = 0, from = 0; i < lengths.length; i++) {
				int to = header.indexOf('\n', from);
				// The last name may lack a trailing newline. Then indexOf gives -1 and the rest of
				// the header is taken.
				names[i] = header.substring(from, to < 0 ? header.length() : to);
				from = to + 1;
				lengths[i] = data.readInt();
				// The short after each length is read and left unused.
				data.readShort();
				// Steps over the block's bytes to the next block's length.
				skip(data, lengths[i]);
			}
			resourceTable = new Engine(lengths, TABLE);
		} catch (IOException e) {
			// Only the text of the exception is kept.
			throw new RuntimeException(e.toString());
		}
		// Reached only when the table was built, since a failure above throws.
		loader = new Engine(null, LOADER);
	}

	/**
	 * The server's address made from the settings.
	 */
	public static Object startTarget() {
		return (Core.isHttps() ? "https://" : "http://") + Core.config[7];
	}

	public static byte[] resourceData() {
		return resourceData;
	}

	public static Engine resourceTable() {
		return resourceTable;
	}

	/**
	 * Sums the lengths of the earlier blocks: lengths 10, 20 and 5 give offset 30 for block 2.
	 * This works only on the table engine, whose target is the length array.
	 */
	public int blockOffset(int index) {
		int offset = 0;
		for (int i = 0; i < index; i++)
			offset += blockLength(i);
		return offset;
	}

	public int blockLength(int index) {
		return ((int[]) target)[index];
	}

	/**
	 * The last part of a block's request address: its file name.
	 */
	public static String sourceName(int index) {
		// "img/a.png" gives "a.png", and a name without a slash is returned whole.
		return names[index].substring(names[index].lastIndexOf('/') + 1);
	}

	/**
	 * The first part of a block's request address: the server's address and the
	 * block's folder.
	 */
	public static String sourcePath(int index, String url) {
		return url + '/' + names[index].substring(0, names[index].lastIndexOf('/') + 1);
	}

	/**
	 * The state of a network stream for an address: 1 over https, 0 over http.
	 */
	public static int stateFor(String url, Object owner) {
		// The owner is not used, and the check is case sensitive.
		return url.startsWith("https:") ? 1 : 0;
	}

	/**
	 * Opens a network stream on path + name and starts its connection engine.
	 */
	public InflateInputStream open(String name, String path) {
		// Slot 53 holds the address and slot 9 the request properties. connect reads both back
		// from the stream's shared state.
		Object[] shared = new Object[91];
		Hashtable properties = new Hashtable();
		// Hashtable refuses null values, so a missing user agent setting throws
		// NullPointerException here.
		properties.put("User-Agent", Core.config[9]);
		String address = path + name;
		shared[53] = address;
		shared[9] = properties;
		InflateInputStream stream = new InflateInputStream(shared, new int[47],
				stateFor(address, null));
		// Same lock as release. The new stream goes to the head of the chain.
		synchronized (Engine.class) {
			stream.setNext(openStreams);
			openStreams = stream;
		}
		// Returns before the connection is made. connect wakes the stream once its response can be
		// read.
		new Engine(stream, CONNECTION).start();
		return stream;
	}

	/**
	 * Closes the stream's connection, unlinks it from the chain of open streams and
	 * releases its state; a failed stream's reader gets an IOException.
	 */
	public static void release(InflateInputStream stream, boolean failed) {
		Engine owner = stream.getOwner();
		// The owner is null until the connection engine attaches to the stream.
		if (owner != null)
			owner.disconnect();
		synchronized (Engine.class) {
			if (openStreams != null)
				openStreams = openStreams.unlink(stream);
		}
		stream.clearOwner();
		stream.releaseState();
		if (failed)
			stream.finishAt(0);
	}

	public static void wake(Object o) {
		synchronized (o) {
			o.notifyAll();
		}
	}

	public static void sleep(Object o, int millis) {
		// An interrupt ends the wait early and is dropped. A wait of 0 lasts until the object is
		// woken.
		synchronized (o) {
			try {
				o.wait(millis);
			} catch (InterruptedException e) {
			}
		}
	}

	public static void skip(DataInputStream in, int n) throws IOException {
		while (n > 0) {
			// skip may move fewer bytes than asked, hence the loop. A skip of 0 counts as the end
			// of the data.
			int skipped = (int) in.skip(n);
			if (skipped <= 0)
				throw new EOFException();
			n -= skipped;
		}
	}

	public static void close(DataInputStream in) throws IOException {
		if (in != null)
			in.close();
	}

	/**
	 * Whether the response is there to be read.
	 */
	public boolean isReady() {
		return input != null;
	}

	/**
	 * Whether a connection is open.
	 */
	public boolean isActive() {
		return connection != null;
	}

	/**
	 * The page engine that started this one.
	 */
	public Engine getPeer() {
		return peer;
	}

	public void run() {
		if (mode == CONNECTION) {
			connect((InflateInputStream) target);
			return;
		}
		try {
			String text;
			try {
				text = load((String) target);
			} catch (IOException e) {
				// Any load failure, including a stream that ends before the final block, shows the
				// bundled page instead.
				text = offlinePage();
			}
			// The title is the address, and the size limit is the text's length.
			TextBox box = new TextBox((String) target, text, text.length(), TextField.ANY);
			box.addCommand(new Command("Thoát * ", Command.EXIT, 1));
			box.setCommandListener(Browser.core);
			display.setCurrent(box);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Inflates data block 0 from the server
	private String load(String address) throws IOException {
		source = InflateInputStream.open(0, address);
		inflater = new InflateInputStream();
		inflater.setOwner(this);
		inflater.initWindow();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			// state 7: the final block is read
			while (inflater.getState() != 7) {
				int n = inflater.read(buf, 0, buf.length);
				// 0 means the inflater needs input, and out.write then adds nothing.
				if (n == 0)
					awaitInput(true);
				out.write(buf, 0, n);
			}
		} finally {
			// Closed on failure too, before run falls back to the bundled page.
			source.close();
		}
		return new String(out.toByteArray(), "UTF-8");
	}

	// Data block 0 of the bundled resources
	private static String offlinePage() throws IOException {
		InflateInputStream block = InflateInputStream.fromResourceIndex(0);
		// getBufferEnd is the block's byte count, so exactly that many counted reads fit.
		byte[] text = new byte[block.getBufferEnd()];
		for (int i = 0; i < text.length; i++)
			text[i] = (byte) block.readCountedByte();
		return new String(text, "UTF-8");
	}

	/**
	 * Hands the next chunk of the network stream to the page's inflater; the end of
	 * the stream is an EOFException where more input is required.
	 */
	public void awaitInput(boolean required) throws IOException {
		int n = source.read(chunk, 0, chunk.length);
		if (n < 0 && required)
			throw new EOFException();
		if (n > 0)
			inflater.setInput(chunk, 0, n);
	}

	// Requests the stream's address, following redirects, and attaches to it on 200
	private void connect(InflateInputStream stream) {
		try {
			while (!stream.isFlagSet()) {
				stream.setFlag();
				// Closes the previous redirect's connection before the next attempt.
				disconnect();
				connection = (HttpConnection) Connector.open(
						Core.prepareUrl((String) stream.getSharedState()[53]));
				Hashtable properties = stream.takeProperties(false);
				for (Enumeration keys = properties.keys(); keys.hasMoreElements();) {
					String key = (String) keys.nextElement();
					connection.setRequestProperty(key, (String) properties.get(key));
				}
				int code = connection.getResponseCode();
				String location = connection.getHeaderField("Location");
				// A 3xx response without a Location header is treated as an error below.
				if (code / 100 == 3 && location != null) {
					// reopen clears the flag, so the loop connects again
					if (!stream.reopen(location))
						throw new IOException("Too many redirects");
				} else if (code != HttpConnection.HTTP_OK)
					throw new IOException("HTTP " + code);
			}
			// input is set before attach and wake, so isReady is already true when the reader
			// wakes.
			input = connection.openInputStream();
			// getLength is -1 when the server sends no length.
			stream.attach(this, (int) connection.getLength());
			wake(stream);
		} catch (IOException e) {
			disconnect();
			release(stream, true);
		}
	}

	/**
	 * Reads what the stream's reader asks for; the end of the response ends the
	 * stream.
	 */
	public void process(InflateInputStream stream) throws IOException {
		// Reads at most the pending count, to the buffer's end. The count read becomes the new
		// pending value.
		int n = input.read(stream.getInBuf(), stream.getBufLen(), stream.getPending());
		if (n < 0) {
			stream.markEndOfStream();
			stream.finishAt(0);
			n = 0;
		}
		stream.setPending(n);
	}

	private void disconnect() {
		try {
			if (input != null)
				input.close();
			if (connection != null)
				connection.close();
		} catch (IOException e) {
		}
		// Cleared even when close fails, so isReady and isActive turn false.
		input = null;
		connection = null;
	}
}

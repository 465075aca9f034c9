/*
 * Runs the browser headless against stub servers on loopback. Setup starts http and https stubs on
 * free ports, trusts the stub's key and points Browser-Host at the http stub in a temporary JAD.
 * Tests then open pages with page engines, run ping tasks by hand and drive the TextBox clipboard
 * commands, polling with await for results made on other threads.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

import PelbeRa.microedition.lcdui.TextBox;

/**
 * Starts the browser headless in this JVM against the stub server on loopback.
 */
public class BrowserTest {
	static final String PAGE = "Trang khởi đầu\nChào mừng đến với trình duyệt.\n";
	static final String OFFLINE = "Trang khởi đầu (ngoại tuyến)\n";
	static String host;
	static int httpsPort;
	static TextBox startPage;

	@BeforeClass
	public static void start() throws Exception {
		File site = new File("stubs/site");
		// Port 0 lets the system pick a free port; host becomes localhost:PORT, the form
		// Core.config[7] takes.
		host = "localhost:" + StubServer.start(HttpServer.create(StubServer.address(0), 0), site)
				.getAddress().getPort();
		httpsPort = StubServer.startHttps(0, site).getAddress().getPort();
		// Lets the https ping accept the stub's self-signed key, which startHttps has made by now.
		System.setProperty("javax.net.ssl.trustStore", StubServer.KEY_STORE);
		System.setProperty("javax.net.ssl.trustStorePassword", new String(StubServer.PASSWORD));
		Path jad = Files.createTempFile("browser", ".jad");
		// Only the Browser-Host value changes, so the Core reads the stub's host from the
		// application properties.
		Files.write(jad, new String(Files.readAllBytes(new File("Browser.jad").toPath()), "UTF-8")
				.replaceAll("Browser-Host: .*", "Browser-Host: " + host).getBytes("UTF-8"));
		Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
				"--logCallLocation", "false", "Browser", "--propertiesjad", jad.toString()});
		startPage = page("http://" + host);
		// the Core's first ping, over http as the settings say
		await(() -> Browser.core.reachable ? Boolean.TRUE : null);
	}

	static <T> T await(Callable<T> value) throws Exception {
		// Polls up to 200 times, 100 ms apart, about 20 seconds in all; a null result means not
		// yet.
		for (int i = 0; i < 200; i++) {
			T result = value.call();
			if (result != null)
				return result;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	// The text box the browser shows for an address
	static TextBox page(String address) throws Exception {
		return await(() -> {
			Displayable current = Engine.display == null ? null : Engine.display.getCurrent();
			// Matches on the title because a page engine titles its TextBox with its address.
			return current instanceof TextBox && address.equals(current.getTitle()) ? (TextBox) current : null;
		});
	}

	static TextBox open(String address) throws Exception {
		// Mode 0 makes a page engine; started from this thread, which is no Engine, it has no
		// peer.
		new Engine(address, (char) 0).start();
		return page(address);
	}

	@Test
	public void startShowsThePageFromTheServer() throws Exception {
		assertEquals(PAGE, startPage.getString());
	}

	@Test
	public void redirectsAreFollowedThreeTimes() throws Exception {
		// The stub drops one /go/ per redirect, so three hops reach the page; the fourth is
		// refused and the bundled page is shown.
		assertEquals(PAGE, open("http://" + host + "/go/go/go").getString());
		assertTrue(open("http://" + host + "/go/go/go/go").getString().startsWith(OFFLINE));
	}

	@Test
	public void serverDownGivesTheOfflinePage() throws Exception {
		// The port was freed on return, so nothing listens, the load fails and the offline page is
		// shown.
		assertTrue(open("http://localhost:" + closedPort()).getString().startsWith(OFFLINE));
	}

	static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static boolean ping(String target, boolean https) throws Exception {
		String saved = Core.config[7];
		Core.config[7] = target;
		// Flipped first, so a task that leaves the flag alone can't pass on an earlier ping's
		// value.
		Browser.core.reachable = !Browser.core.reachable;
		(https ? new HttpsPingTask(Browser.core) : (Runnable) new HttpPingTask(Browser.core)).run();
		// Restored because the Core's own timer pings read the same static setting.
		Core.config[7] = saved;
		return Browser.core.reachable;
	}

	@Test
	public void pingsSetReachable() throws Exception {
		assertTrue(ping(host, false));
		// The stub answers 404 for a missing file, which must count as unreachable.
		assertFalse(ping(host + "/missing", false));
		assertFalse(ping("localhost:" + closedPort(), false));
		assertTrue(ping("localhost:" + httpsPort, true));
		assertFalse(ping("localhost:" + httpsPort + "/missing", true));
		assertFalse(ping("localhost:" + closedPort(), true));
	}

	static Command command(String name) throws Exception {
		Field field = TextBox.class.getDeclaredField(name);
		field.setAccessible(true);
		return (Command) field.get(null);
	}

	static List stored() {
		List list = new List("", List.IMPLICIT);
		PelbeRa.MIDlet.addList(list);
		return list;
	}

	@Test
	public void clipboardCommands() throws Exception {
		TextBox box = new TextBox("clipboard", "copied", 0, 0);
		box.commandAction(command("copyAllCommand"), box);
		// addList puts the newest entry first, so index 0 is the one just copied.
		assertEquals("copied", stored().getString(0));
		box.commandAction(command("deleteAllCommand"), box);
		assertEquals("", box.getString());
		TextBox.list.setSelectedIndex(0, true);
		// Paste takes the selected list entry back into the emptied box.
		box.commandAction(command("pasteCommand"), TextBox.list);
		assertEquals("copied", box.getString());

		box.commandAction(command("editCommand"), TextBox.list);
		PelbeRa.TextBox edit = (PelbeRa.TextBox) PelbeRa.MIDlet.display.getCurrent();
		edit.setString("edited");
		box.commandAction(command("saveCommand"), edit);
		assertEquals("edited", TextBox.list.getString(0));
		assertEquals("edited", stored().getString(0));

		box.commandAction(command("deleteCommand"), TextBox.list);
		assertEquals(0, stored().size());
		assertEquals(0, TextBox.list.size());
	}

	@Test
	public void unknownCommandReachesTheOutsideListener() {
		TextBox box = new TextBox("listener", "", 0, 0);
		Command[] got = new Command[1];
		box.setCommandListener((c, d) -> got[0] = c);
		Command other = new Command("other", Command.SCREEN, 1);
		box.commandAction(other, box);
		assertSame(other, got[0]);
	}

	@Test
	public void textTakesMoreThanTheSizeAskedFor() {
		String text = "longer than five";
		// A maximum size of 5 doesn't cut a longer text.
		assertEquals(text, new PelbeRa.TextBox("", text, 5, 0).getString());
		assertEquals(text, new PelbeRa.TextField("", text, 5, 0).getString());
	}
}

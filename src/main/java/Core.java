import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * <p>The browser's core: its settings, its display and the <code>Timer</code>
 * that pings the server and exits.</p>
 */
public class Core implements CommandListener {
	/**
	 * Settings from the application properties: [7] server host, [8] "true" when the
	 * server is reached over https, [9] user agent.
	 */
	public static final String[] config = new String[10];
	private static final long PING_INTERVAL = 60000;
	final Browser midlet;
	boolean reachable;
	private final Timer timer = new Timer();

	public Core(Browser midlet) {
		this.midlet = midlet;
		// Set before the page engine starts, which hands the Core to the page as its listener.
		Browser.core = this;
		// getAppProperty gives null for a missing property, and a null https setting means http.
		config[7] = midlet.getAppProperty("Browser-Host");
		config[8] = midlet.getAppProperty("Browser-Https");
		config[9] = midlet.getAppProperty("Browser-User-Agent");
		midlet.initDisplay();
		// The scheme of the ping is picked once, here. The first ping runs at once, then one runs
		// every 60 s.
		TimerTask ping = isHttps() ? new HttpsPingTask(this) : new HttpPingTask(this);
		timer.schedule(ping, 0, PING_INTERVAL);
	}

	static boolean isHttps() {
		return "true".equals(config[8]);
	}

	/**
	 * Makes an address fit for <code>Connector.open</code>: spaces are escaped.
	 */
	public static String prepareUrl(String url) {
		StringBuffer buf = new StringBuffer();
		// Only spaces are escaped, so "a b" becomes "a%20b".
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c == ' ')
				buf.append("%20");
			else
				buf.append(c);
		}
		return buf.toString();
	}

	/**
	 * The page's Exit command.
	 */
	public void commandAction(Command c, Displayable d) {
		// Timer runs its tasks one at a time on its own thread, so the exit waits for a running
		// ping to finish.
		timer.schedule(new NotifyDestroyTask(this, new DummyTag()), 0);
	}
}

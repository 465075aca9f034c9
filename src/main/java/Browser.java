/*
 * MIDlet lifecycle entry point. startApp creates the single Core once and hands it this MIDlet.
 * initDisplay binds the display to Engine and PelbeRa.MIDlet, then starts an Engine only on a call
 * that neither follows a pause nor repeats an earlier start.
 */
import javax.microedition.midlet.MIDlet;

import javax.microedition.lcdui.Display;

/** 
 * <code>MIDlet</code> entry point of the browser, which creates the
 * <code>Core</code>.
 */
public class Browser extends MIDlet implements HandlerUIIFace {
	private static boolean initialized;
	private boolean paused;
	public static Core core;

	protected void destroyApp(boolean unconditional) {
		initialized = false;
	}

	protected void pauseApp() {
		paused = true;
	}

	public void initDisplay() {
		Engine.display = PelbeRa.MIDlet.display = Display.getDisplay(this);
		Engine.midlet = this;
		Engine.setColorCount(Engine.display.numColors());
		
		// A call after pauseApp only clears the flag. Because initialized is static, only
		// destroyApp lets a later call start another Engine.
		if (paused) {
			paused = false;
			return;
		} 
		if (initialized)
			return;
		initialized = true;
		Engine.initialize();
		new Engine(Engine.startTarget(), (char) 0).start();
	}

	public final void exit() {
		destroyApp(false);
		notifyDestroyed();
	}

	public void startApp() {
  	    if(core == null) core = new Core(this);
	}
	
	public void resume()
	{}
}

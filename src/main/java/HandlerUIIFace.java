/**
 * <p>What the <code>Core</code> asks of the MIDlet that hosts it.</p>
 */
public interface HandlerUIIFace {
	/**
	 * Core calls this in its constructor, before it schedules the first ping.
	 */
	void initDisplay();

	void exit();

	void resume();
}

package PelbeRa.microedition.lcdui;

/**
 * <p>Base class of the browser's <code>MIDlet</code>.</p>
 */
public abstract class MIDlet extends javax.microedition.midlet.MIDlet {
}

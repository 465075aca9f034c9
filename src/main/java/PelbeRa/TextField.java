/*
 * Platform text field whose constructor ignores maxSize and always requests 999999999 characters.
 */
package PelbeRa;

public class TextField extends javax.microedition.lcdui.TextField{
	public TextField(String label, String text, int maxSize, int constraints) {
		super(label, text, 999999999, constraints);
	}
}

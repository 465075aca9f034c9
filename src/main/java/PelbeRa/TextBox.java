/*
 * Platform text box whose constructor ignores maxSize and always requests 999999999 characters.
 */
package PelbeRa;

public class TextBox extends javax.microedition.lcdui.TextBox{
	public TextBox(String title, String text, int maxSize, int constraints) {
		super(title, text, 999999999, constraints);
	}
}

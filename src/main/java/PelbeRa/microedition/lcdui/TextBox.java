/*
 * Adds a shared clipboard screen to a text box. A single static List, registered with MIDlet when
 * the class loads, holds the clipboard entries, and each instance handles both its own commands
 * and the list's commands in commandAction, which switches the display between the box, the list
 * and a temporary edit box. MIDlet.copyText and MIDlet.saveItem are called alongside each
 * addition, edit and deletion in the list. Commands not handled here are forwarded to the listener
 * stored by setCommandListener.
 */
package PelbeRa.microedition.lcdui;

import PelbeRa.MIDlet;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class TextBox extends PelbeRa.TextBox implements CommandListener
{
	private CommandListener listener;
	/**
	 * Shared by all instances; its commands reach whichever instance opened it most recently.
	 */
	public static final List list;
	private static final Command clipboardCommand;
	private static final Command backCommand;
	private static final Command pasteCommand;
	private static final Command editCommand;
	private static final Command saveCommand;
	private static final Command cancelCommand;
	private static final Command addItemCommand;
	private static final Command copyAllCommand;
	private static final Command deleteCommand;
	private static final Command deleteAllCommand;
	
	static {
		list = new List("Clipboard *", List.IMPLICIT);
		clipboardCommand = new Command("Clipboard *", Command.EXIT, 1);
		backCommand = new Command("Trở về * ", Command.BACK, 1);
		pasteCommand = new Command("Dán * ", Command.EXIT, 1);
		editCommand = new Command("Chỉnh sửa * ", Command.OK, 1);
		saveCommand = new Command("Lưu * ", Command.OK, 1);
		cancelCommand = new Command("Hủy * ", Command.CANCEL, 1);
		addItemCommand = new Command("Thêm * ", Command.OK, 1);
		copyAllCommand = new Command("Sao chép Tất cả * ", Command.EXIT, 1);
		deleteCommand = new Command("Xoá * ", Command.SCREEN, 1);
		deleteAllCommand = new Command("Xoá hết * ", Command.CANCEL, 1);
		MIDlet.addList(list);
		
		// Add Commands to List
		list.addCommand(pasteCommand);
		// Making paste the select command means choosing an entry pastes it directly.
		list.setSelectCommand(pasteCommand);
		list.addCommand(deleteCommand);
		list.addCommand(editCommand);
		list.addCommand(backCommand);
	}
	
	public TextBox(String title, String text, int maxSize, int constraints)
	{
		super(title, text, maxSize, constraints);
		// Goes to the platform method because the override below only stores a listener, so this
		// instance stays the one receiving commands.
		super.setCommandListener(this);
		super.addCommand(clipboardCommand);
		super.addCommand(copyAllCommand);
		super.addCommand(deleteAllCommand);
	}
	
	/**
	 * Keeps the caller's listener for delegation without replacing this instance as the platform
	 * listener.
	 */
	public void setCommandListener(CommandListener l) {
        listener = l;
    }
	
	public void commandAction(Command c, Displayable d) {
		if (c == deleteAllCommand) {
			// Delete All
			setString("");
		} else if (c == clipboardCommand) {
			// Open clipboard
			list.setCommandListener(this);
			// The list's listener was just set to this instance, so a later paste inserts into the
			// box that opened the clipboard.
			MIDlet.display.setCurrent(list);
		} else if (c == pasteCommand) {
			// Paste
			if (list.size() > 0 && list.getSelectedIndex() >= 0) {
				try {
					// Inserts at the caret; any exception is ignored so the display still returns
					// to this box.
					insert(list.getString(list.getSelectedIndex()), getCaretPosition());
				} catch (Exception e) {}
			}
			// Back to default display
			MIDlet.display.setCurrent(this);
		} else if (c == deleteCommand) {
			// Delete from clipboard
			int index;
			if (list.size() > 0 && (index = list.getSelectedIndex()) >= 0) {
				// Passes null as the new text, unlike the save path, which passes the edited text.
				MIDlet.saveItem(list.getString(index), null);
				list.delete(index);
			}
		} else if (c == backCommand) {
			MIDlet.display.setCurrent(this);
		} else if (c == copyAllCommand) {
			String text = getString();
			// The new entry goes in at index 0, so the most recent copy is listed first.
			MIDlet.copyText(text);
			// Show the copied text in the clipboard list
			list.insert(0, text, null);
		} else if (c == editCommand) {
			// Edit Item from clipboard
			int index;
			if (list.size() > 0 && (index = list.getSelectedIndex()) >= 0) {
				String text = list.getString(index);
				// A plain PelbeRa.TextBox, so it has none of the clipboard commands; its maxSize
				// argument is ignored by that constructor.
				PelbeRa.TextBox editBox = new PelbeRa.TextBox("Chỉnh sửa * ", text, text.length() + 4096, 0);
				editBox.addCommand(saveCommand);
				editBox.addCommand(cancelCommand);
				editBox.addCommand(addItemCommand);
				editBox.setCommandListener(this);
				MIDlet.display.setCurrent(editBox);
			}
		} else if (c == saveCommand) {
			// Save Item
			int index = list.getSelectedIndex();
			// The cast holds because only the edit box carries the save command. The index above
			// assumes the list selection has not changed since editing began.
			String newText = ((PelbeRa.TextBox) d).getString();
			String oldText = list.getString(index);
			// Unchanged text skips both the saveItem call and the list update.
			if (!oldText.equals(newText)) {
				MIDlet.saveItem(oldText, newText);
				list.set(index, newText, null);
			}
			// Back
			MIDlet.display.setCurrent(list);
		} else if (c == addItemCommand) {
			// Add new text to Clipboard
			String newText = ((PelbeRa.TextBox) d).getString();
			// Adds the edited text as a new entry while the original entry is left as it was.
			MIDlet.copyText(newText);
			// Show the added text in the clipboard list
			list.insert(0, newText, null);
			// Back
			MIDlet.display.setCurrent(list);
		} else if (c == cancelCommand) {
			MIDlet.display.setCurrent(list);
		} else if (listener != null) {
			// Commands that no branch above matches are handed to the stored listener, if one is
			// set.
			listener.commandAction(c, d);
		}
	}
}

package PelbeRa;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * <p>The display the browser shows its screens on, and the clipboard, kept in a
 * <code>RecordStore</code> with one record an entry.</p>
 */
public class MIDlet {
	public static Display display;
	private static final String STORE = "clipboard";

	/**
	 * Appends the clipboard's entries to the list, newest first.
	 */
	public static void addList(List list) {
		try {
			// The store is created empty on first use, so an empty clipboard appends nothing.
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			try {
				// Record IDs start at 1 and grow, so counting down lists the newest first. Deleted
				// IDs give null and are skipped.
				for (int id = store.getNextRecordID() - 1; id > 0; id--) {
					String text = read(store, id);
					if (text != null)
						list.append(text, null);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds an entry to the clipboard.
	 */
	public static void copyText(String text) {
		saveItem(null, text);
	}

	/**
	 * Replaces the newest entry holding the old text with the new one, deletes it when
	 * the new text is null, or adds the new text when the old one is null.
	 */
	public static void saveItem(String oldText, String newText) {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			try {
				int id = store.getNextRecordID() - 1;
				// Searches from the newest entry. id ends at 0 when no entry matches.
				while (oldText != null && id > 0 && !oldText.equals(read(store, id)))
					id--;
				byte[] data = newText == null ? null : newText.getBytes("UTF-8");
				// With no match the store is left unchanged, and finally still closes it.
				if (oldText == null)
					store.addRecord(data, 0, data.length);
				else if (id == 0)
					return;
				else if (data == null)
					store.deleteRecord(id);
				else
					store.setRecord(id, data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The text of a record, or null where the record was deleted
	private static String read(RecordStore store, int id)
			throws RecordStoreException, IOException {
		try {
			byte[] data = store.getRecord(id);
			// getRecord gives null for an empty record, which reads as the empty string, unlike a
			// deleted record.
			return data == null ? "" : new String(data, "UTF-8");
		} catch (InvalidRecordIDException e) {
			return null;
		}
	}
}

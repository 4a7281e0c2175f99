/*
 * Tests the search results window. The tests create documents and items for the first member,
 * answer the search dialogs from a background thread, and check the listed rows, the goto action
 * and search-and-replace. type() is started before the action that opens a dialog, because the
 * action runs through invokeAndWait and the test thread is held there until the dialog is done.
 * search() combines the two and waits for the expected row count.
 */
package documents;

import static org.junit.Assert.*;
import static valrono.TestDB.account;
import static valrono.TestDB.sql;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import valrono.DBAccess;
import valrono.TestDB;

public class JSearchResultsTest {
	static JDoc doc;
	static int md, bank, food;

	@BeforeClass
	public static void data() throws Exception {
		doc = TestDB.startJDoc();
		md = Integer.parseInt(DBAccess.get("select min(mdid) from md"));
		bank = account("1", "V");
		food = account("4", "A");
	}

	static int document(String date, String text) throws Exception {
		int blid = DBAccess.getKey();
		sql("insert into bl (blid, version, mdid, bldat, bltext) values (?, 0, ?, ?, ?)", blid, md, java.sql.Date.valueOf(date), text);
		return blid;
	}

	static int item(int blid, int koid, int amount, String text) throws Exception {
		int bzid = DBAccess.getKey();
		sql("insert into bz (bzid, version, blid, koid, bzbetrag, bzmenge, bztext) values (?, 0, ?, ?, ?, 0, ?)", bzid, blid, koid, amount, text);
		return bzid;
	}

	/** Types the texts into the text fields of the next dialog that shows and clicks OK. */
	static Thread type(final String... texts) {
		// Polls up to 300 times, 50 ms apart, for a showing dialog with exactly as many text
		// fields as texts. It fills the fields in component order and clicks OK on the event
		// thread. It stops after the first such dialog and gives up silently if none appears.
		Thread t = new Thread(() -> {
			try {
				for (int i = 0; i < 300; i++) {
					for (final Window w : Window.getWindows()) {
						final List<JTextField> fields = new ArrayList<JTextField>();
						if (w instanceof JDialog && w.isShowing() && fields(w, fields).size() == texts.length) {
							SwingUtilities.invokeAndWait(() -> {
								for (int f = 0; f < texts.length; f++) fields.get(f).setText(texts[f]);
								TestDB.find(w, "OK").doClick();
							});
							return;
						}
					}
					Thread.sleep(50);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.start();
		return t;
	}

	/**
	 * Collects text fields depth first in component order; a text field's own children are not
	 * searched.
	 */
	static List<JTextField> fields(Container c, List<JTextField> list) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTextField) list.add((JTextField) child);
			else if (child instanceof Container) fields((Container) child, list);
		}
		return list;
	}

	static JSearchResults search(String s, int rows) throws Exception {
		type(s);
		SwingUtilities.invokeAndWait(() -> doc.aSearchAction.actionPerformed(null));
		// The window is there at once but fills later, so its row count is polled.
		JSearchResults w = JSearchResults.getWindow();
		while (w.search.getRowCount() != rows) Thread.sleep(100);
		return w;
	}

	@Test(timeout = 60000)
	public void searchListsMatchingItemsNewestFirstAndGotoSelectsTheItem() throws Exception {
		int old = document("2026-01-20", "Coffee with Anna");
		item(old, bank, -8, "cash");
		int cafe = item(old, food, 8, "Migros cafe");
		int shop = document("2026-02-15", "Grocery shop MIGROS");
		item(shop, bank, -50, "paid");
		item(shop, food, 50, "vegetables");
		document("2026-03-01", "Rent");

		// "migros" matches regardless of case. The shop document's text brings both of its items,
		// the older document only its "Migros cafe" item, and Rent nothing, giving 3 rows with the
		// newest date first.
		final JSearchResults w = search("migros", 3);
		assertEquals("Grocery shop MIGROS,Grocery shop MIGROS,Coffee with Anna", w.search.getValueAt(0, 1) + ","
				+ w.search.getValueAt(1, 1) + "," + w.search.getValueAt(2, 1));
		assertEquals("Migros cafe", w.search.getValueAt(2, 3));

		// Row 2 is the cafe item. Goto must select both its document and the item itself in the
		// documents window.
		SwingUtilities.invokeAndWait(() -> {
			w.tab.setRowSelectionInterval(2, 2);
			w.aGotoAction.actionPerformed(null);
		});
		while (doc.sel_bl_blid != old || selectedItem() != cafe) Thread.sleep(100);
	}

	static int selectedItem() {
		int row = JDoc.tabBz.getSelectedRow();
		// Returns the bzid of the item selected in the documents window, or -1 when nothing is
		// selected or the selection lies past the model's rows.
		return row < 0 || row >= doc.bz.getRowCount() ? -1 : doc.bz.getList().get(row).getBzID();
	}

	@Test(timeout = 60000)
	public void searchAndReplaceRenamesTheDocumentsAndShowsTheNewResults() throws Exception {
		int a = document("2026-04-01", "Lunch at O'Brien");
		item(a, food, 20, "lunch");
		int b = document("2026-04-08", "Lunch at O'Brien");
		item(b, food, 25, "lunch");
		int c = document("2026-04-09", "Dinner at O'Brien");
		item(c, food, 40, "dinner");

		final JSearchResults w = search("o'brien", 3);
		// The replace dialog takes two texts, the text to find and its replacement. A second
		// thread waits for that typing to finish and then answers the following prompt with OK.
		final Thread t = type("Lunch at O'Brien", "Lunch at Brien's");
		new Thread(() -> {
			try {
				t.join();
				TestDB.answer("OK");
			} catch (InterruptedException e) {
			}
		}).start();
		SwingUtilities.invokeAndWait(() -> w.aReplaceAction.actionPerformed(null));
		while (w.search.getRowCount() != 1) Thread.sleep(100);
		// Only Dinner still matches after the rename. The renamed document's version went from 0
		// to 1.
		assertEquals("Dinner at O'Brien", w.search.getValueAt(0, 1));
		assertEquals("Lunch at Brien's,Lunch at Brien's,Dinner at O'Brien",
				DBAccess.get("select bltext from bl where blid in (" + a + "," + b + "," + c + ") order by blid", ","));
		assertEquals("1", DBAccess.get("select version from bl where blid=" + a));
	}
}

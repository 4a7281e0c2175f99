/*
 * Tests the Lists window and its table models. The first test drives the whole window against a
 * document with three items inserted by SQL: it takes selected items into a new list, signs, saves
 * and deletes them, and jumps back to the document. The later tests cover a name typed with no
 * list, deletes that find nothing, the balance, and the validation of list rows. open() and
 * waitFor() poll because the window loads and reacts after the calling event returns.
 */
package lists;

import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.function.BooleanSupplier;

import javax.swing.JLabel;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTable;
import org.junit.Test;

import documents.JDoc;
import valrono.DBAccess;
import valrono.TestDB;

public class JListsTest {

	@Test(timeout = 90000)
	public void listTakesTheSelectedItemsSignsSavesDeletesAndJumpsToTheDocument() throws Exception {
		final JDoc doc = TestDB.startJDoc();
		DBAccess.execute("insert into ko (koid,version,konr,kotext,koart,kobebuchbar,mdid) values (900001,0,'1000','Cash','V',true,(select min(mdid) from md))");
		DBAccess.execute("insert into ko (koid,version,konr,kotext,koart,kobebuchbar) values (900002,0,'4000','Food','E',true)");
		DBAccess.execute("insert into bl (blid,version,mdid,bldat,bltext,blwdh,blwdhkonst,blperiod,blwiz) values (900010,0,(select min(mdid) from md),'2020-05-05','Grocer',0,false,202005,' ')");
		DBAccess.execute("insert into bz (bzid,version,blid,koid,bzbetrag,bzmenge,bztext) values (900011,0,900010,900002,25.50,0,'Bread')");
		DBAccess.execute("insert into bz (bzid,version,blid,koid,bzbetrag,bzmenge,bztext) values (900012,0,900010,900002,10,2,'Apples')");
		DBAccess.execute("insert into bz (bzid,version,blid,koid,bzbetrag,bzmenge,bztext) values (900013,0,900010,900001,-35.50,0,'Paid')");
		final java.sql.Date day = java.sql.Date.valueOf("2020-05-05");
		final JXTable tabBz = (JXTable) TestDB.named(doc, "tabBz");
		final JXTable tabBl = (JXTable) TestDB.named(doc, "tabBl");
		// gotosearch shows the document in the documents window. Rows 0 and 1 are Bread and
		// Apples, the items taken into the list below.
		SwingUtilities.invokeAndWait(() -> doc.gotosearch(900010, 900011, day));
		waitFor(() -> tabBz.getRowCount() == 3);
		SwingUtilities.invokeAndWait(() -> tabBz.setRowSelectionInterval(0, 1));

		final JLists l = open(doc); // opens with no list
		SwingUtilities.invokeAndWait(() -> {
			l.aNewListAction.actionPerformed(null);
			l.dtAbDat.setDate(day);
			l.txAbText.setText("Groceries");
			// The name is applied on focus loss, so the listeners are called directly rather than
			// moving the focus.
			for (FocusListener f : l.txAbText.getFocusListeners()) f.focusLost(new FocusEvent(l.txAbText, FocusEvent.FOCUS_LOST));
			l.aNewItemAction.actionPerformed(null);
			l.aNewItemAction.actionPerformed(null); // the same items are not taken twice
		});
		// Two rows although the action ran twice. The balance is 25.50 + 10 = 35.50.
		assertEquals(2, l.ap.getRowCount());
		assertEquals("35.50", l.txAbBalance.getText());
		SwingUtilities.invokeAndWait(() -> {
			l.tabAp.setValueAt(true, 1, 5); // sign on Apples
			l.aSaveAllAction.actionPerformed(null);
		});
		// Signing Apples turns its 10 into a subtraction: 25.50 - 10 = 15.50.
		assertEquals("15.50", l.txAbBalance.getText());
		assertEquals("Groceries", DBAccess.get("select abtext from ab"));
		assertEquals("2020-05-05", DBAccess.get("select abdat from ab"));
		assertEquals("900011,900012", DBAccess.get("select bzid from ap order by bzid", ","));
		assertEquals("900012", DBAccess.get("select bzid from ap where apvorz", ","));

		// sorted by amount, the first row is Apples (-10.00): Delete Item removes Apples
		SwingUtilities.invokeAndWait(() -> {
			l.tabAp.setSortOrder(2, SortOrder.ASCENDING);
			l.tabAp.setRowSelectionInterval(0, 0);
		});
		// TestDB.answer clicks Yes on the confirmation, and join waits until it has done so.
		Thread answer = TestDB.answer("Yes");
		SwingUtilities.invokeAndWait(() -> l.aDelItemAction.actionPerformed(null));
		answer.join();
		waitFor(() -> l.ap.getRowCount() == 1);
		assertEquals("Bread", l.ap.getList().get(0).getBztext());
		assertEquals("900011", DBAccess.get("select bzid from ap"));

		// a double-click on the item selects its document in the Documents window
		SwingUtilities.invokeAndWait(() -> doc.gotosearch(900010, 900013, day));
		waitFor(() -> tabBz.getSelectedRow() == 2);
		SwingUtilities.invokeAndWait(() -> {
			l.tabAp.setRowSelectionInterval(0, 0);
			l.tabAp.dispatchEvent(new MouseEvent(l.tabAp, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
					InputEvent.BUTTON1_MASK, 5, 5, 2, false, MouseEvent.BUTTON1));
		});
		// Bread is row 0 of the items, and its document is row 0 of tabBl.
		waitFor(() -> tabBz.getSelectedRow() == 0 && tabBl.getSelectedRow() == 0);

		answer = TestDB.answer("Yes");
		SwingUtilities.invokeAndWait(() -> l.aDelListAction.actionPerformed(null));
		answer.join();
		// DBAccess.get gives an empty string when the query finds no row.
		assertEquals("", DBAccess.get("select abid from ab"));
		assertEquals("", DBAccess.get("select apid from ap"));
		SwingUtilities.invokeAndWait(() -> l.close());
		assertNull(JLists.getWindow());
	}

	@Test(timeout = 60000)
	public void aNameTypedWithNoListSelectedBreaksNothing() throws Exception {
		final JDoc doc = TestDB.startJDoc();
		final JLists l = open(doc);
		SwingUtilities.invokeAndWait(() -> {
			l.txAbText.setText("Groceries");
			for (FocusListener f : l.txAbText.getFocusListeners()) f.focusLost(new FocusEvent(l.txAbText, FocusEvent.FOCUS_LOST));
			l.close();
		});
		assertNull(JLists.getWindow());
	}

	@Test(timeout = 60000)
	public void deletingTheSplitsOfAListOrOfASecurityReportsSuccess() throws Exception {
		TestDB.create();
		// With no rows for id -1, both deletes still report true.
		assertTrue(new AP_Model().deleteAb(-1));
		assertTrue(new AP_Model().deleteVa(-1));
	}

	@Test
	public void balanceSubtractsSignedItemsAndCountsMissingAmountsAsZero() {
		AP_Model ap = new AP_Model();
		ap.getList().add(new AP_Row(1, 0, 1, 1, null, "", new BigDecimal("10"), null, "", false, 1));
		ap.getList().add(new AP_Row(2, 0, 1, 2, null, "", new BigDecimal("4"), null, "", true, 1));
		ap.getList().add(new AP_Row(3, 0, 1, 3, null, "", null, null, "", true, 1));
		// 10 - 4 - 0 = 6: the third row is signed but has no amount, so it counts as zero. Column
		// 2 shows the signed row's amount negated.
		assertEquals(0, new BigDecimal("6").compareTo(ap.getBalance()));
		assertEquals(new BigDecimal("-4"), ap.getValueAt(1, 2));
	}

	@Test
	public void aChangedListNeedsADateAndAName() {
		AB_Model ab = new AB_Model();
		AB_Row a = new AB_Row(1, 0, "", null);
		ab.getList().add(a);
		assertTrue(ab.isValid(0)); // unchanged rows are not checked
		a.setAbtext("");
		assertFalse(ab.isValid(0));
		// With both text and date missing the error is 1, and with only the name missing it is 2,
		// so the date is checked first.
		assertEquals(1, ab.getErrorNo());
		a.setAbdat(new java.util.Date());
		assertFalse(ab.isValid(0));
		assertEquals(2, ab.getErrorNo());
		a.setAbtext("Groceries");
		assertTrue(ab.isValid(0));
	}

	/** Opens the Lists window and waits until it has read its lists, none yet. */
	static JLists open(final JDoc doc) throws Exception {
		final JLists[] w = new JLists[1];
		SwingUtilities.invokeAndWait(() -> {
			w[0] = new JLists(doc);
			w[0].setVisible(true);
		});
		// The status message is the label inside the first component of the status bar.
		final JLabel message = (JLabel) ((Container) w[0].statusbar.getComponent(0)).getComponent(0);
		waitFor(() -> "0 lists read".equals(message.getText()));
		return w[0];
	}

	static void waitFor(BooleanSupplier ok) throws Exception {
		while (!ok.getAsBoolean()) Thread.sleep(100);
		// The empty invokeAndWait lets events already queued on the event thread run before the
		// caller checks anything more.
		SwingUtilities.invokeAndWait(() -> { });
	}
}

/*
 * Exercises the accounts window against a shared database and an open Documents window: creating
 * and saving an account, validation messages, deleting with a merge target, renumbering, and
 * refreshing with pending changes. data starts the Documents window and adds four accounts,
 * keeping the ids of two for later tests. Each window test opens its own window with open, acts on
 * the event thread and closes it, arranging a TestDB answer ahead of a call that asks.
 * accountChecks tests KO_EditModel on its own, without a window.
 */
package documents;

import static org.junit.Assert.*;
import static valrono.TestDB.account;
import static valrono.TestDB.sql;

import java.awt.Container;
import java.math.BigDecimal;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.TreeTableNode;
import org.junit.BeforeClass;
import org.junit.Test;

import valrono.DBAccess;
import valrono.TestDB;

public class JAccountsTest {
	static JDoc doc;
	static String md;
	/**
	 * Ids of Expenses and Food, used later to check merge targets and to renumber.
	 */
	static int expenses, food;

	@BeforeClass
	public static void data() throws Exception {
		doc = TestDB.startJDoc();
		md = DBAccess.get("select min(mdid) from md");
		account("1", "Assets", "V");
		account("13", "Cash", "V");
		expenses = account("4", "Expenses", "A");
		food = account("41", "Food", "A");
	}

	static JAccounts open() throws Exception {
		// The constructor runs on the event thread and registers the window that getWindow
		// returns.
		SwingUtilities.invokeAndWait(() -> new JAccounts(doc, md));
		return JAccounts.getWindow();
	}

	static void select(final JAccounts a, int koid) throws Exception {
		// The node is looked up before the event task, and the selection path runs from the root
		// down to that node.
		final TreeTableNode n = a.kotree.findByID(koid);
		SwingUtilities.invokeAndWait(() -> a.ttAcct.getTreeSelectionModel().setSelectionPath(new TreePath(a.kotree.getPathToRoot(n))));
	}

	static String status(JAccounts a) throws Exception {
		// Lets pending events update the status bar before its text is read.
		SwingUtilities.invokeAndWait(() -> {});
		// The text is in the first label of the status bar's first container.
		return ((JLabel) ((Container) a.statusbar.getComponent(0)).getComponent(0)).getText();
	}

	/** Types the text into the cell's editor and ends the edit, as a user does. */
	static void edit(JAccounts a, int row, int col, String text) {
		// Runs on the event thread; the row is selected before the edit starts, and
		// stopCellEditing passes the typed text to the model.
		a.ttAcct.getTreeSelectionModel().setSelectionPath(a.ttAcct.getPathForRow(row));
		a.ttAcct.editCellAt(row, col);
		((JTextField) a.ttAcct.getEditorComponent()).setText(text);
		a.ttAcct.getCellEditor().stopCellEditing();
	}

	@Test(timeout = 60000)
	public void newAccountIsEditedSavedAndTheDocumentsWindowRefreshedOnClose() throws Exception {
		final JAccounts a = open();
		SwingUtilities.invokeAndWait(() -> {
			a.aNewKoAction.actionPerformed(null);
			edit(a, 0, CI.KOTEXT, "Savings account at the cantonal bank in Bern"); // 44 characters
			edit(a, 0, CI.KONR, "1345");
			// Type and owner are set through the tree model instead of an editor; per the check
			// below, TYPETEXT[3] is saved as koart 'V'.
			a.kotree.setValueAt(KO_Row.TYPETEXT[3], a.kotree.getChild(a.kotree.getRoot(), 0), CI.KOTYPE);
			a.kotree.setValueAt(md + "~owner", a.kotree.getChild(a.kotree.getRoot(), 0), CI.MDID);
			a.aSaveAllAction.actionPerformed(null);
		});
		// The saved row keeps the first 40 of the 44 characters and the first three digits of
		// 1345, so it is found as konr '134'; trim removes the padding that the char(10) cast adds
		// to the owner id.
		assertEquals("134|Savings account at the cantonal bank in |V|" + md,
				DBAccess.get("select konr || '|' || kotext || '|' || koart || '|' || cast(mdid as char(10)) from ko where konr='134'").trim());

		SwingUtilities.invokeAndWait(() -> a.aCloseAction.actionPerformed(null));
		// Close clears getWindow at once, but the Documents window picks up the new account later,
		// so the loop below polls until the test's timeout.
		assertNull(JAccounts.getWindow());
		while (!inDocuments("134")) Thread.sleep(100);
	}

	static boolean inDocuments(String no) {
		try {
			// IDforNr gives -1 when the number isn't found for that owner.
			return doc.ko.IDforNr(no, Integer.parseInt(md)) > -1;
		} catch (IndexOutOfBoundsException e) {
			return false; // the Documents window is reading its accounts
		}
	}

	@Test(timeout = 60000)
	public void saveLeavesAnInvalidAccountUnsavedAndSaysWhy() throws Exception {
		final JAccounts a = open();
		SwingUtilities.invokeAndWait(() -> {
			a.aNewKoAction.actionPerformed(null);
			a.ttAcct.getTreeSelectionModel().setSelectionPath(a.ttAcct.getPathForRow(0));
		});
		// the row just selected is not reported as invalid while it is being edited
		assertEquals("1 row(s) with unsaved changes. ", status(a));
		SwingUtilities.invokeAndWait(() -> {
			edit(a, 0, CI.KOTEXT, "Orphan");
			edit(a, 0, CI.KONR, "27");
			a.aSaveAllAction.actionPerformed(null);
		});
		// get returns "" when no row matches, so nothing was saved.
		assertEquals("", DBAccess.get("select koid from ko where konr='27'"));
		assertEquals("1 invalid row(s): No parent for no.: '27 Orphan'", status(a));
		// The answer is arranged before close, which runs inside invokeAndWait and blocks until it
		// returns.
		TestDB.answer("No");
		SwingUtilities.invokeAndWait(() -> a.close());
	}

	@Test
	public void accountChecks() {
		KO_EditModel m = new KO_EditModel();
		m.getList().add(new KO_Row("4", "Expenses", 1, 0, "A", true, 0, null, null, 0, null, BigDecimal.ZERO));
		m.getList().add(new KO_Row("41", "Food", 2, 0, "A", true, 0, null, null, 0, null, BigDecimal.ZERO));
		m.getList().add(new KO_Row("41", "Food of Anna", 3, 0, "A", true, 7, null, null, 0, null, BigDecimal.ZERO));
		m.getList().add(new KO_Row("5", "Revenues", 4, 0, "K", true, 0, null, null, 0, null, BigDecimal.ZERO));
		KO_Row k = new KO_Row(5, "P");
		m.getList().add(k);
		// Rows 1 and 2 share number 41 and are still valid because their owners differ, 0 and 7.
		assertTrue(m.isValid(0) && m.isValid(1) && m.isValid(2));
		// The new row reports one missing field at a time: No, Text, then Post revenues to for
		// this P row, and Type once it is cleared.
		assertInvalid(m, "'No' is a required field");
		k.setKoNr("51");
		assertInvalid(m, "'Text' is a required field");
		k.setKoText("Depot");
		assertInvalid(m, "'Post revenues to' is a required field");
		k.setKoErtrag(4);
		assertTrue(m.isValid(4));
		k.setKoArt(null);
		assertInvalid(m, "'Type' is a required field");
		k.setKoArt("A");
		k.setKoNr("41");
		// Duplicates are found among rows of the same owner: with owner 0 the match is '41 Food',
		// with owner 7 it is '41 Food of Anna'.
		assertInvalid(m, "Duplicate no.: '41 Depot' and '41 Food'");
		k.setMdID(7);
		assertInvalid(m, "Duplicate no.: '41 Depot' and '41 Food of Anna'");
		k.setKoNr("62");
		// No row is numbered 6, so 62 has no parent; 42 has parent 4.
		assertInvalid(m, "No parent for no.: '62 Depot'");
		k.setKoNr("42");
		// With this usage row added, owner 7 is reported invalid for the account, and owner 0 is
		// accepted.
		m.usage.getList().add(new KOuse_Row(5, 8, BigDecimal.ONE));
		assertInvalid(m, "Invalid owner for account '42 Depot'");
		k.setMdID(0);
		assertTrue(m.isValid(4));
	}

	static void assertInvalid(KO_EditModel m, String error) {
		// Index 4 is row k, the row under test.
		assertFalse(m.isValid(4));
		assertEquals(error, m.getError());
	}

	@Test(timeout = 60000)
	public void deleteMovesTheBookingsToTheChosenAccountOfTheSameType() throws Exception {
		int sweets = account("42", "Sweets", "A");
		int blid = DBAccess.getKey();
		sql("insert into bl (blid, version, mdid, bldat, bltext) values (?, 0, ?, '2026-05-01', 'Chocolate')", blid, Integer.parseInt(md));
		int bzid = DBAccess.getKey();
		sql("insert into bz (bzid, version, blid, koid, bzbetrag, bzmenge, bztext) values (?, 0, ?, ?, 5, 0, 'bar')", bzid, blid, sweets);
		final JAccounts a = open();
		select(a, sweets);
		// The merge choices start with 4 Expenses and exclude the account itself and 13 Cash,
		// whose type V differs from A.
		Object[] options = a.ko.getMergeOptions(a.ko.findRowByKo("42 Sweets"));
		assertEquals("4 Expenses", options[0]);
		assertFalse(Arrays.asList(options).contains("13 Cash") || Arrays.asList(options).contains("42 Sweets"));
		// The delete is answered ahead, with OK and then Yes.
		TestDB.answer("OK");
		TestDB.answer("Yes");
		SwingUtilities.invokeAndWait(() -> a.aDelKoAction.actionPerformed(null));
		while (!status(a).endsWith("accounts and categories read")) Thread.sleep(100);
		// The item now points at Expenses, the Sweets row is gone, and exactly one FK_BZ_KOID
		// constraint exists afterwards.
		assertEquals("" + expenses, DBAccess.get("select koid from bz where bzid=" + bzid));
		assertEquals("", DBAccess.get("select koid from ko where koid=" + sweets));
		assertEquals("1", DBAccess.get("select count(*) from sys.sysconstraints where cast(constraintname as varchar(20))='FK_BZ_KOID'"));
		SwingUtilities.invokeAndWait(() -> a.close());
	}

	@Test(timeout = 60000)
	public void renumberingAParentPassesOverANewChildWithoutNumber() throws Exception {
		final JAccounts a = open();
		select(a, food);
		SwingUtilities.invokeAndWait(() -> {
			a.aNewKoAction.actionPerformed(null); // a new row beside Food
			// Changing Expenses from 4 to 5 renumbers its child Food from 41 to 51; the new row
			// without a number must not stop this.
			a.kotree.setValueAt("5", a.kotree.findByID(expenses), CI.KONR);
		});
		assertEquals("5", a.ko.getList().get(a.ko.findRowByID(expenses)).getKoNr());
		assertEquals("51", a.ko.getList().get(a.ko.findRowByID(food)).getKoNr());
		TestDB.answer("No");
		SwingUtilities.invokeAndWait(() -> a.close());
	}

	@Test(timeout = 60000)
	public void deleteRefusedByTheDatabaseKeepsTheBudgetAssignments() throws Exception {
		int interest = account("44", "Interest", "A");
		int depot = account("14", "Depot", "P");
		sql("update ko set koertrag=?, version=version+1 where koid=?", interest, depot); // still in use
		int cm = DBAccess.getKey(), cd = DBAccess.getKey();
		sql("insert into cm (cmid, version, cmtext) values (?, 0, 'Plan')", cm);
		sql("insert into cd (cdid, version, cmid, cdtext) values (?, 0, ?, 'Interest')", cd, cm);
		// This budget assignment to Interest is expected to survive the refused delete.
		sql("insert into ck (ckid, version, cdid, koid) values (?, 0, ?, ?)", DBAccess.getKey(), cd, interest);
		final JAccounts a = open();
		select(a, interest);
		TestDB.answer("Yes");
		SwingUtilities.invokeAndWait(() -> a.aDelKoAction.actionPerformed(null));
		while (!status(a).endsWith("accounts and categories read")) Thread.sleep(100);
		// The database refused the delete, so Interest keeps its number 44 and its single ck row.
		assertEquals("44", DBAccess.get("select konr from ko where koid=" + interest));
		assertEquals("1", DBAccess.get("select count(*) from ck where koid=" + interest));
		SwingUtilities.invokeAndWait(() -> a.close());
	}

	@Test(timeout = 60000)
	public void deleteIsRefusedForParentsAndWithPendingChangesAndRefreshAsksFirst() throws Exception {
		int leaf = account("43", "Drinks", "A");
		final JAccounts a = open();
		select(a, expenses);
		// Expenses has children, so the delete stops with a status message.
		SwingUtilities.invokeAndWait(() -> a.aDelKoAction.actionPerformed(null));
		assertEquals("This node has children - first remove the children", status(a));

		// a change to the first row counts as pending
		a.ko.getList().get(0).setKoText("All assets");
		// Drinks is a leaf, so only the pending change blocks its delete, and it remains in the
		// database.
		select(a, leaf);
		SwingUtilities.invokeAndWait(() -> a.aDelKoAction.actionPerformed(null));
		assertEquals("There are pending changes - first save and refresh", status(a));
		assertEquals("43", DBAccess.get("select konr from ko where koid=" + leaf));

		// With pending changes, refresh asks first: No keeps the edited text, and Yes rereads the
		// rows so that none is dirty and firstDirty gives -1.
		TestDB.answer("No");
		SwingUtilities.invokeAndWait(() -> a.refresh());
		assertEquals("All assets", a.ko.getList().get(0).getKoText());
		TestDB.answer("Yes");
		SwingUtilities.invokeAndWait(() -> a.refresh());
		assertEquals("Assets", a.ko.getList().get(0).getKoText());
		assertEquals(-1, a.ko.firstDirty());
		SwingUtilities.invokeAndWait(() -> a.close());
	}
}

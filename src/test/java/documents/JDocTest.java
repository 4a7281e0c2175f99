/*
 * Runs the Documents window end to end against one database built in data. It holds two members
 * with their own bank and transfer accounts, accounts without an owner, and a EUR currency at
 * 1.25. Tests run in name order and share the database and window, so documents from one job
 * remain for the next, and a test removes only rows that would disturb later ones. Helpers do each
 * Swing step on the event thread, answer option dialogs from a background thread and wait in idle
 * for the window's worker threads, so assertions see finished results. Totals are read directly
 * from the database to check sharing and budgets.
 */
package documents;

import static org.junit.Assert.*;
import static valrono.TestDB.edt;
import static valrono.TestDB.sql;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.jfree.chart.plot.CategoryPlot;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import valrono.DBAccess;
import valrono.JAbout;
import valrono.TestDB;

/** The Documents window: one test per job, then the rules they rest on. Exit runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JDocTest {
	/**
	 * ME is the current user's name and the text of the first member's check box; ANNA is both the
	 * second member's text and user name.
	 */
	static final String ME = System.getProperty("user.name"), ANNA = "anna";
	static final java.sql.Date TODAY = java.sql.Date.valueOf(LocalDate.now());
	static JDoc doc;
	/**
	 * Ids set once in data and used across the tests.
	 */
	static int me, anna, bankMe, bankAnna, transMe, transAnna, food, hobby, eur;

	@BeforeClass
	public static void data() throws Exception {
		TestDB.create();
		// The lowest member id is taken as the current user's member.
		me = Integer.parseInt(DBAccess.get("select min(mdid) from md"));
		anna = DBAccess.getKey();
		sql("insert into md (mdid, version, mdtext, username) values (?, 0, ?, ?)", anna, ANNA, ANNA);
		account("1", "Assets", "V", false, 0);
		account("10", "Banks", "V", false, 0);
		// Group accounts and Food have owner 0, stored as null; the Bank and Transfer accounts and
		// Hobby belong to a single member.
		bankMe = account("100", "Bank me", "V", true, me);
		bankAnna = account("101", "Bank anna", "V", true, anna);
		account("11", "Transfers", "V", false, 0);
		transMe = account("110", "Transfer me", "V", true, me);
		transAnna = account("111", "Transfer anna", "V", true, anna);
		account("3", "Expenses", "A", false, 0);
		food = account("30", "Food", "A", true, 0);
		hobby = account("31", "Hobby", "A", true, me);
		sql("update ko set kotransab='2000-01-01', version=version+1 where koid=?", food);
		// Each member gets its own transfer account, whose totals the sharing tests check.
		sql("update md set mdtranskoid=?, version=version+1 where mdid=?", transMe, me);
		sql("update md set mdtranskoid=?, version=version+1 where mdid=?", transAnna, anna);
		eur = DBAccess.getKey();
		sql("insert into va (vaid, version, vatext, vatyp, vavaluta, valocked) values (?, 0, 'EUR', 4, 0, false)", eur);
		// One rate of 1.25 from 2000, so an amount of -50 shows as -50 / 1.25 = -40 in EUR.
		sql("insert into vw (vwid, version, vaid, vwdat, vwkurs) values (?, 0, ?, '2000-01-01', 1.25)", DBAccess.getKey(), eur);
		doc = TestDB.startJDoc();
		// The window reads in background threads; idle lets the first test start from a loaded
		// window.
		idle();
	}

	static int account(String no, String text, String type, boolean postable, int owner) throws Exception {
		int koid = DBAccess.getKey();
		// Owner 0 is written as SQL null, and any other owner as its id.
		sql("insert into ko (koid, version, konr, kotext, koart, kobebuchbar, mdid) values (?, 0, ?, ?, ?, ?, "
				+ (owner == 0 ? "null" : "" + owner) + ")", koid, no, text, type, postable);
		return koid;
	}

	/** A document with items given as account, amount, account, amount... */
	static int document(int mdid, java.sql.Date date, String text, Object... items) throws Exception {
		int blid = DBAccess.getKey();
		// The period is derived from the date with BL_Row.getBlPeriod, so the period queries below
		// find these rows.
		sql("insert into bl (blid, version, mdid, bldat, bltext, blwdh, blwdhkonst, blperiod) values (?, 0, ?, ?, ?, 0, false, ?)",
				blid, mdid, date, text, BL_Row.getBlPeriod(date));
		// Items come in pairs, account then amount; toString lets both ints and strings such as
		// "12.5" become exact amounts, and an odd count fails on the missing amount.
		for (int i = 0; i < items.length; i += 2)
			sql("insert into bz (bzid, version, blid, koid, bzbetrag, bzmenge, bztext) values (?, 0, ?, ?, ?, 0, '')",
					DBAccess.getKey(), blid, items[i], new BigDecimal(items[i + 1].toString()));
		return blid;
	}

	static <T> T on(Callable<T> c) throws Exception {
		// Runs the task on the event thread and returns its result; an exception in the task comes
		// back from get wrapped in an ExecutionException.
		FutureTask<T> f = new FutureTask<>(c);
		SwingUtilities.invokeAndWait(f);
		return f.get();
	}

	/** Waits for the window's reading and sharing threads and the events they leave. */
	static void idle() throws Exception {
		// Four rounds, because a thread may be started by an event handled in the previous round;
		// each join is capped at 30 seconds per thread.
		for (int i = 0; i < 4; i++) {
			edt(() -> {});
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (Arrays.asList("followMdID", "bl_read", "share all").contains(t.getName())) t.join(30000);
		}
		// A last pass handles events that the joined threads queued.
		edt(() -> {});
	}

	/** Clicks the button in the next option dialog and gives the dialog's message. */
	static CompletableFuture<String> reply(final String button) {
		final CompletableFuture<String> f = new CompletableFuture<>();
		// Polls about every 50 ms, at most 300 times. It must start before the action, because the
		// action then waits on the event thread while the modal dialog shows.
		new Thread(() -> {
			for (int i = 0; i < 300 && !f.isDone(); i++) {
				for (Window w : Window.getWindows()) {
					AbstractButton b = w instanceof JDialog && w.isShowing() ? TestDB.find(w, button) : null;
					if (b != null) {
						// The message is read before the click closes the dialog; if no dialog
						// appears, the future never completes and get blocks until the test's
						// timeout.
						f.complete("" + ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage());
						SwingUtilities.invokeLater(b::doClick);
						return;
					}
				}
				try { Thread.sleep(50); } catch (InterruptedException e) { return; }
			}
		}).start();
		return f;
	}

	/** Ticks the members, applies the filter as Refresh does and waits for the documents. */
	static void show(String... members) throws Exception {
		edt(() -> {
			// Every other member is unticked, so show(ME) hides the other member's documents.
			for (Component c : doc.pMembers.getComponents())
				if (c instanceof JCheckBox) ((JCheckBox) c).setSelected(Arrays.asList(members).contains(((JCheckBox) c).getText()));
			doc.aRefreshAction.actionPerformed(null);
		});
		idle();
	}

	static void select(int blid) throws Exception {
		// The selection change can be refused while the current document is invalid or unsaved, as
		// job3 checks.
		edt(() -> JDoc.tabBl.changeSelection(doc.bl.getRow(blid), 0, false, false));
		idle();
	}

	static BL_Row selected() throws Exception {
		return on(JDocTest::selected0);
	}

	static BL_Row selected0() {
		// Must run on the event thread; selected takes care of that.
		return doc.bl.getList().get(JDoc.tabBl.getSelectedRow());
	}

	/** Types into an item row as the user does; null leaves a cell as it is. */
	static void item(int row, String amount, String text, String konr) throws Exception {
		edt(() -> {
			// An open editor is cancelled first so it can't overwrite the values set here; with
			// all three values null, the call only cancels the edit.
			if (JDoc.tabBz.isEditing()) JDoc.tabBz.getCellEditor().cancelCellEditing();
			// Column 0 is the amount, 2 the text and 3 the account number.
			if (amount != null) JDoc.tabBz.setValueAt(amount, row, 0);
			if (text != null) JDoc.tabBz.setValueAt(text, row, 2);
			if (konr != null) JDoc.tabBz.setValueAt(konr, row, 3);
		});
	}

	static BigDecimal balance(int koid) throws Exception {
		// The balance shown for the account in the window's account list.
		return on(() -> doc.ko.getList().get(doc.ko.findRowByID(koid)).getAmount());
	}

	static String status() throws Exception {
		idle();
		// Read after idle so the text reflects finished background work.
		return ((JLabel) ((Container) doc.statusbar.getComponent(0)).getComponent(0)).getText();
	}

	static BigDecimal total(int mdid, int koid, int period) {
		BigDecimal b = DBAccess.getBigDecimal("select sum(bzbetrag) from bz join bl on bz.blid=bl.blid where bl.mdid=" + mdid
				+ " and bz.koid=" + koid + " and bl.blperiod=" + period);
		// A period without items gives null, taken as zero; stripping zeros makes 20.00 and 20
		// compare equal with equals, as job7 relies on.
		return b == null ? BigDecimal.ZERO : b.stripTrailingZeros();
	}

	@Test(timeout = 90000)
	public void job1_filterMembersBalanceDateAccountsAndHome() throws Exception {
		int rent = document(anna, TODAY, "Rent", food, 300, bankAnna, -300);
		document(me, TODAY, "Coffee", food, 5, bankMe, -5);
		show(ME);
		// With only ME ticked, anna's Rent isn't listed, and getRow gives -1.
		assertEquals(-1, doc.bl.getRow(rent));
		show(ANNA, ME);
		// With both members ticked, the description is prefixed by the member.
		assertEquals("anna - Rent", doc.bl.getValueAt(doc.bl.getRow(rent), 1));
		BigDecimal now = balance(bankAnna);
		// balances as of yesterday leave out today's document; an empty date counts as the selection end
		edt(() -> { doc.cbBalance.setSelectedIndex(2); doc.dtAsof.setDate(java.sql.Date.valueOf(LocalDate.now().minusDays(1))); });
		show(ANNA, ME);
		// Yesterday's balance leaves out today's -300 on Bank anna, so it is 300 higher than now.
		assertEquals(0, now.add(new BigDecimal(300)).compareTo(balance(bankAnna)));
		edt(() -> doc.dtAsof.setDate(null));
		show(ANNA, ME);
		assertEquals(0, now.compareTo(balance(bankAnna)));
		// an account picked in the tree shows only its documents
		edt(() -> {
			// Display index 2 with an account picked in the tree limits the list to documents with
			// an item on that account; each listed document is checked, and at least one must be
			// listed.
			doc.cbDisplay.setSelectedIndex(2);
			doc.ttAcct.getTreeSelectionModel().setSelectionPath(new TreePath(doc.kotree.getPathToRoot(doc.kotree.findByID(bankAnna))));
		});
		show(ANNA, ME);
		for (BL_Row b : doc.bl.getList())
			assertNotNull(DBAccess.get("select bzid from bz where koid=" + bankAnna + " and blid=" + b.getBlID()));
		assertTrue(doc.bl.getRowCount() > 0);
		// Home returns to the user's own member, no account, the balance display and the
		// document-to date.
		edt(() -> doc.aGoHomeAction.actionPerformed(null));
		idle();
		assertEquals(ME, doc.filter.getMdText());
		assertEquals("", doc.filter.getKoid());
		assertEquals(JDoc.Acct.BALANCE, doc.filter.getAcct());
		assertEquals(JDoc.Asof.DOCTO, JDoc.Asof.values()[doc.cbBalance.getSelectedIndex()]);
	}

	@Test(timeout = 90000)
	public void job2_newDocumentWithItemsAndChooserIsSaved() throws Exception {
		show(ME);
		// With one member ticked, the new document gets that member without asking.
		edt(() -> doc.aNewBlAction.actionPerformed(null));
		idle();
		BL_Row b = selected();
		assertEquals(me, b.getMdID());
		BigDecimal bank = balance(bankMe);
		// The repeat fields are set through the window and are saved below as blwdh 2 and
		// blwdhkonst true.
		edt(() -> { b.setBlText("Groceries"); doc.txBlWdh.setText("2"); doc.chBlWdhKonst.setSelected(true); });
		item(0, "50", "bread", "30");
		// A single item of 50 leaves the document unbalanced, shown in yellow.
		assertEquals(Color.YELLOW, doc.txBlBalance.getBackground());
		edt(() -> doc.aNewBzAction.actionPerformed(null));
		assertEquals(1, (int) on(() -> JDoc.tabBz.getSelectedRow()));
		// The root total is taken after the 50 on Food; the -50 on the bank then lowers both the
		// bank and the root by 50.
		BigDecimal all = on(() -> doc.kotree.getRow(doc.kotree.getRoot()).getAmount());
		item(1, "-50", null, "100");
		assertNotEquals(Color.YELLOW, doc.txBlBalance.getBackground());
		assertEquals(0, bank.subtract(new BigDecimal(50)).compareTo(balance(bankMe)));
		assertEquals(0, all.subtract(new BigDecimal(50)).compareTo(on(() -> doc.kotree.getRow(doc.kotree.getRoot()).getAmount())));
		// a currency change shows every item in that currency
		int[] last = { -1 };
		// The listener records the last row of each change; the currency change must reach row 1,
		// the last item.
		doc.bz.addTableModelListener(e -> last[0] = e.getLastRow());
		edt(() -> doc.cbBlCurr.setSelectedValue(eur));
		assertEquals(1, last[0]);
		// In EUR the -50 item shows as -40, while the saved amounts below stay 50 and -50.
		assertEquals(0, new BigDecimal(-40).compareTo((BigDecimal) JDoc.tabBz.getValueAt(1, 0)));
		edt(() -> doc.aSaveAllAction.actionPerformed(null));
		idle();
		assertEquals("Groceries", DBAccess.get("select bltext from bl where blid=" + b.getBlID()));
		assertEquals("2", DBAccess.get("select blwdh from bl where blid=" + b.getBlID()));
		assertEquals("true", DBAccess.get("select blwdhkonst from bl where blid=" + b.getBlID()));
		assertEquals("" + eur, DBAccess.get("select blvaluta from bl where blid=" + b.getBlID()));
		assertEquals("2", DBAccess.get("select count(*) from bz where blid=" + b.getBlID() + " and bzbetrag in (50, -50)"));
		assertEquals(b.getBlID(), selected().getBlID());

		// with two members it asks for whom; the chooser offers only that member's postable accounts
		show(ANNA, ME);
		// Answers the member question that a new document asks when two members are ticked.
		reply(ANNA);
		edt(() -> doc.aNewBlAction.actionPerformed(null));
		idle();
		BL_Row a = selected();
		assertEquals(anna, a.getMdID());
		assertEquals(ANNA, a.getMdText());
		KO_CellEditor ed = (KO_CellEditor) JDoc.tabBz.getColumnModel().getColumn(3).getCellEditor();
		edt(() -> a.setBlText("Dinner"));
		item(0, null, null, null);
		// The listener count before the chooser opens; it must be the same after OK.
		int listeners = doc.ko.getTableModelListeners().length;
		// invokeLater, because the chooser shows a modal pane that would block the event thread;
		// the loop below waits until it is showing.
		SwingUtilities.invokeLater(() -> ed.editCell(JDoc.tabBz, "10", 0, 3));
		while (ed.pane == null || !ed.pane.isShowing()) Thread.sleep(50);
		assertFalse(on(() -> ed.btnOK.isEnabled()));
		// Page Down with fewer accounts than the list shows goes to the last one
		edt(() -> ed.txSearch.dispatchEvent(new KeyEvent(ed.txSearch, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED)));
		assertEquals(ed.tabKo.getRowCount() - 1, (int) on(() -> ed.tabKo.getSelectedRow()));
		edt(() -> {
			for (Component c : ((Container) ed.pane.getMessage()).getComponents())
				if (c instanceof JComboBox) ((JComboBox<?>) c).setSelectedIndex(1); // search in the text
		});
		edt(() -> ed.txSearch.setText("Bank"));
		// Every account the search leaves visible is common or anna's, never the current user's.
		for (int r = 0; r < ed.tabKo.getRowCount(); r++) {
			KO_Row k = doc.ko.getList().get(ed.tabKo.convertRowIndexToModel(r));
			assertTrue(k.getKoText(), k.getMdID() == 0 || k.getMdID() == anna);
		}
		assertTrue(on(() -> ed.btnOK.isEnabled()));
		edt(() -> ed.btnOK.doClick());
		idle();
		assertEquals(bankAnna, (int) doc.bz.getList().get(0).getKoID());
		assertEquals(listeners, doc.ko.getTableModelListeners().length);
		// -20 on Bank anna and +20 on Food make the document balance before saving.
		item(0, "-20", null, null);
		edt(() -> doc.aNewBzAction.actionPerformed(null));
		item(1, "20", null, "30");
		edt(() -> doc.aSaveAllAction.actionPerformed(null));
		idle();
		assertEquals("" + anna, DBAccess.get("select mdid from bl where blid=" + a.getBlID()));
		assertEquals("2", DBAccess.get("select count(*) from bz where blid=" + a.getBlID()));
	}

	@Test(timeout = 90000)
	public void job3_openingAnotherDocumentValidatesAndAsksToSave() throws Exception {
		int first = document(me, TODAY, "First", food, 10, bankMe, -10);
		int second = document(me, TODAY, "Second", food, 20, bankMe, -20);
		show(ME);
		select(first);
		// An empty text makes First invalid: the move to Second is refused, error 2 is kept (empty
		// text, as in rule1), and the text field gets the red border.
		edt(() -> doc.bl.getList().get(doc.bl.getRow(first)).setBlText(""));
		select(second);
		assertEquals(first, selected().getBlID());
		assertEquals(2, doc.bl.getErrorNo());
		assertSame(doc.red, doc.txBlText.getBorder());
		edt(() -> doc.bl.getList().get(doc.bl.getRow(first)).setBlText("First again"));
		// With valid but changed text, moving away asks to save; Yes saves First again and selects
		// Second.
		CompletableFuture<String> ask = reply("Yes");
		select(second);
		assertEquals("Document has been modified. Save changes?", ask.get());
		assertEquals(second, selected().getBlID());
		assertEquals("First again", DBAccess.get("select bltext from bl where blid=" + first));
		// an item with an amount needs an account
		edt(() -> doc.aNewBzAction.actionPerformed(null));
		// An amount of 5 on the new third row without an account keeps Second selected; the row is
		// then cancelled and deleted so it isn't left in the list.
		item(2, "5", null, null);
		select(first);
		assertEquals(second, selected().getBlID());
		item(2, null, null, null);
		edt(() -> doc.bz.delete(2));
	}

	@Test(timeout = 90000)
	public void job4_deleteItemAndDocumentUnlessListed() throws Exception {
		int d = document(me, TODAY, "To delete", food, 7, bankMe, -7);
		show(ME);
		select(d);
		// Row 1 is the bank item; Yes confirms its delete, which leaves one item in the database.
		edt(() -> JDoc.tabBz.setRowSelectionInterval(1, 1));
		reply("Yes");
		edt(() -> doc.aDelBzAction.actionPerformed(null));
		idle();
		assertEquals("1", DBAccess.get("select count(*) from bz where blid=" + d));
		int ab = DBAccess.getKey();
		sql("insert into ab (abid, version, abtext) values (?, 0, 'Taxes')", ab);
		// A list entry on the remaining item blocks deleting the document until the entry is
		// removed.
		sql("insert into ap (apid, version, abid, bzid) values (?, 0, ?, ?)", DBAccess.getKey(), ab, doc.bz.getList().get(0).getBzID());
		edt(() -> doc.aDelBlAction.actionPerformed(null));
		assertEquals("The document can't be deleted because it is used in a list", status());
		assertEquals("1", DBAccess.get("select count(*) from bl where blid=" + d));
		sql("delete from ap where abid=?", ab);
		reply("Yes");
		edt(() -> doc.aDelBlAction.actionPerformed(null));
		idle();
		assertEquals("0", DBAccess.get("select count(*) from bl where blid=" + d));
		assertEquals("0", DBAccess.get("select count(*) from bz where blid=" + d));
	}

	@Test(timeout = 90000)
	public void job5_summarizeSelectedItems() throws Exception {
		// The two selected rows give 12.5 + 7.5 = 20; the bank row isn't selected.
		int s = document(me, TODAY, "Sum", food, "12.5", hobby, "7.5", bankMe, -20);
		show(ME);
		select(s);
		edt(() -> JDoc.tabBz.setRowSelectionInterval(0, 1));
		assertTrue(doc.aSumBzAction.isEnabled());
		CompletableFuture<String> sum = reply("OK");
		edt(() -> doc.aSumBzAction.actionPerformed(null));
		assertEquals("The sum is " + BZ_Row.formatCurrency(new BigDecimal(20)), sum.get());
	}

	@Test(timeout = 90000)
	public void job6_handoverMovesItemsToAccountsOfTheOtherMember() throws Exception {
		int h = document(me, TODAY, "Handed over", food, 30, bankMe, -30);
		show(ANNA, ME);
		select(h);
		edt(() -> doc.aNewBzAction.actionPerformed(null)); // an empty row is left as it is
		reply(ANNA);
		// The handover goes to anna, the member chosen in the dialog.
		edt(() -> doc.aHandoverBlAction.actionPerformed(null));
		assertEquals(anna, selected().getMdID());
		// The bank item moves to anna's default account, which she may use; Food has no owner and
		// stays.
		int moved = doc.ko.getDefaultID(anna);
		assertTrue(doc.ko.getList().get(doc.ko.findRowByID(moved)).isUsable(anna));
		assertEquals(food, (int) doc.bz.getList().get(0).getKoID());
		assertEquals(moved, (int) doc.bz.getList().get(1).getKoID());
		edt(() -> doc.aSaveAllAction.actionPerformed(null));
		idle();
		assertEquals("" + anna, DBAccess.get("select mdid from bl where blid=" + h));
		assertEquals("" + moved, DBAccess.get("select koid from bz where bzbetrag=-30 and blid=" + h));
	}

	@Test(timeout = 90000)
	public void job6_otherMembersBookingOnASharedParentLeavesTheTreeWhole() throws Exception {
		// Pool has no owner and Pool me, numbered 40, sits under it; anna books 10 on Pool.
		int pool = account("4", "Pool", "V", true, 0), poolMe = account("40", "Pool me", "V", true, me);
		int p = document(anna, TODAY, "Pool", pool, 10, bankAnna, -10);
		show(ME);
		// With only ME shown, Pool still heads Pool me, and its balance leaves out anna's 10.
		assertSame(doc.kotree.findByID(pool), doc.kotree.findByID(poolMe).getParent());
		assertEquals(0, balance(pool).signum());
		show(ANNA, ME);
		assertEquals(0, new BigDecimal(10).compareTo(balance(pool)));
		// Removed so that later totals and sharing don't include it.
		sql("delete from bz where blid=?", p);
		sql("delete from bl where blid=?", p);
	}

	@Test(timeout = 90000)
	public void job7_shareEvensOutSharedAccountsUnlessTransfersDontSumToZero() throws Exception {
		// A transfer of 5 with no counterpart leaves the members' transfer accounts 5 apart, so
		// sharing stops and reports that amount.
		int wrong = document(me, TODAY, "Wrong transfer", transMe, 5, bankMe, -5);
		show(ME);
		edt(() -> doc.aShareAction.actionPerformed(null));
		assertEquals("Sharing aborted. Balance between members is " + BZ_Row.formatCurrency(new BigDecimal(5)), status());
		sql("delete from bz where blid=?", wrong);
		sql("delete from bl where blid=?", wrong);
		// The user pays 30 and anna 10 for Food; after sharing, both members' Food totals for the
		// period are equal and their transfers add up to zero.
		document(me, TODAY, "Market", food, 30, bankMe, -30);
		document(anna, TODAY, "Bakery", food, 10, bankAnna, -10);
		edt(() -> doc.aShareAction.actionPerformed(null));
		idle();
		int period = BL_Row.getBlPeriod(TODAY);
		assertEquals(total(me, food, period), total(anna, food, period));
		assertEquals(0, total(me, transMe, period).add(total(anna, transAnna, period)).signum());
		// Exactly two 'T' documents exist for the period after sharing.
		assertEquals("2", DBAccess.get("select count(*) from bl where blwiz='T' and blperiod=" + period));
	}

	@Test(timeout = 90000)
	public void job8_budgetChartShowsActualsOfTheChosenBudget() throws Exception {
		int cm = DBAccess.getKey(), cd = DBAccess.getKey();
		sql("insert into cm (cmid, version, cmtext) values (?, 0, 'Household')", cm);
		sql("insert into cd (cdid, version, cmid, cdtext, cdbudget, cdtrend) values (?, 0, ?, 'Food budget', 1200, 0)", cd, cm);
		sql("insert into ck (ckid, version, cdid, koid) values (?, 0, ?, ?)", DBAccess.getKey(), cd, food);
		document(me, TODAY, "Chart", food, 15, bankMe, -15);
		// The combo is refilled so it contains the new budget, then the budget is selected by its
		// id.
		edt(() -> { doc.populate_cbBudget(); doc.cbBudget.setSelectedValue(cm); });
		show(ME);
		assertTrue(doc.splitL.isVisible());
		CategoryPlot plot = (CategoryPlot) JDoc.chart.getPlot();
		// Actuals are compared with the sum of all Food items of any member between the filter's
		// budget dates.
		BigDecimal actual = DBAccess.getBigDecimal("select sum(bzbetrag) from bz join bl on bz.blid=bl.blid where koid=" + food
				+ " and bldat between '" + BL_Row.formatSQLdate(doc.filter.getBudFrom()) + "' and '" + BL_Row.formatSQLdate(doc.filter.getBudTo()) + "'");
		assertEquals(actual.doubleValue(), plot.getDataset().getValue("Actuals", "Food budget").doubleValue(), 0.001);
		assertTrue(plot.getDataset().getValue("Budget", "Food budget").doubleValue() > 0);
		// Index 0 resets the budget selection for later tests.
		edt(() -> doc.cbBudget.setSelectedIndex(0));
	}

	@Test(timeout = 60000)
	public void rule1_documentAndItemValidation() throws Exception {
		BL_Model m = new BL_Model();
		BL_Row r = new BL_Row(1, 0, me, null, "x", 0, false, ' ', 0, "", BigDecimal.ZERO, "");
		m.getList().add(r);
		assertTrue(m.isValid(0)); // unchanged rows are not checked
		r.setBlDat(null);
		// Error 1 is a missing date and error 2 an empty text.
		assertFalse(m.isValid(0));
		assertEquals(1, m.getErrorNo());
		r.setBlDat(TODAY);
		r.setBlText("");
		assertFalse(m.isValid(0));
		assertEquals(2, m.getErrorNo());
		r.setBlText("ok");
		assertTrue(m.isValid(0));
		// items take postable accounts that are common or the document member's
		show(ANNA, ME);
		// Food "30" has no owner and is usable by both members; "101" is anna's only, and "10" is
		// a group account that isn't postable.
		assertTrue(doc.ko.isUsable("30", me));
		assertTrue(doc.ko.isUsable("101", anna));
		assertFalse(doc.ko.isUsable("101", me));
		assertFalse(doc.ko.isUsable("10", me));
	}

	@Test(timeout = 60000)
	public void rule2_versionConflictOnSaveKeepsTheOtherChange() throws Exception {
		int v = document(me, TODAY, "Versioned", food, 1, bankMe, -1);
		show(ME);
		select(v);
		// The database row moves to a newer version with other text while the window still holds
		// the old one.
		sql("update bl set bltext='Theirs', version=version+1 where blid=?", v);
		edt(() -> selected0().setBlText("Mine"));
		CompletableFuture<String> conflict = reply("OK");
		edt(() -> doc.aSaveAllAction.actionPerformed(null));
		idle();
		// Saving the old version reports the conflict; the database keeps Theirs, and the list row
		// is reread with it.
		assertTrue(conflict.get().startsWith("This record had been changed by some other process"));
		assertEquals("Theirs", DBAccess.get("select bltext from bl where blid=" + v));
		assertEquals("Theirs", doc.bl.getList().get(doc.bl.getRow(v)).getBlText());
		// the same for an item
		BZ_Model z = new BZ_Model();
		z.read(v);
		sql("update bz set bztext='theirs', version=version+1 where blid=? and koid=?", v, food);
		z.getList().get(0).setBzText("mine");
		conflict = reply("OK");
		edt(() -> z.save(doc));
		assertTrue(conflict.get().startsWith("This record had been changed by some other process"));
		assertEquals("theirs", DBAccess.get("select bztext from bz where blid=" + v + " and koid=" + food));
	}

	@Test(timeout = 60000)
	public void rule3_sharingSumsPerPeriod() throws Exception {
		java.sql.Date past = java.sql.Date.valueOf(LocalDate.now().minusMonths(3).withDayOfMonth(15));
		int period = BL_Row.getBlPeriod(past);
		document(me, past, "Old market", food, 40, bankMe, -40);
		// shareAll is called directly, off the event thread, and idle waits for its work.
		doc.shareAll(doc.statusbar);
		idle();
		// each member bears half, the transfers balance, and each sharing document sums to zero
		assertEquals(0, new BigDecimal(20).compareTo(total(me, food, period)));
		assertEquals(0, new BigDecimal(20).compareTo(total(anna, food, period)));
		// The user's 40 is split 20 and 20; the user's transfer account gets +20 and anna's -20.
		assertEquals(0, new BigDecimal(20).compareTo(total(me, transMe, period)));
		assertEquals(0, new BigDecimal(-20).compareTo(total(anna, transAnna, period)));
		String t = "select blid from bl where blwiz='T' and blperiod=" + period + " order by blid";
		// No 'T' document in any period has items that sum to anything other than zero.
		assertEquals("", DBAccess.get("select bl.blid from bl join bz on bl.blid=bz.blid where blwiz='T' group by bl.blid having sum(bzbetrag)<>0", ","));
		// Sharing documents are dated on the last day of the month, the 30th for the 15th of a
		// 30-day month.
		assertEquals(past.toLocalDate().withDayOfMonth(past.toLocalDate().lengthOfMonth()).toString(),
				DBAccess.get("select max(bldat) from bl where blwiz='T' and blperiod=" + period));
		// a shared period is left alone
		String before = DBAccess.get(t, ",");
		doc.shareAll(doc.statusbar);
		idle();
		// A second share leaves the same 'T' documents for the period.
		assertEquals(before, DBAccess.get(t, ","));
	}

	@Test(timeout = 90000)
	public void z_job9_exitAsksToSaveClosesTheOtherWindowsAndStopsDerby() throws Exception {
		int e = document(me, TODAY, "Exit", food, 3, bankMe, -3);
		show(ME);
		select(e);
		// An extra window that exit must also close.
		edt(() -> new JAbout().setVisible(true));
		assertNotNull(JAbout.getWindow());
		// a document that isn't valid stops the close, and Exit can be used again
		edt(() -> selected0().setBlText(""));
		// Exit with an invalid document leaves the window open and the action enabled.
		edt(() -> doc.aExitAction.actionPerformed(null));
		idle();
		assertTrue(doc.isDisplayable());
		assertTrue(doc.aExitAction.isEnabled());
		edt(() -> selected0().setBlText("Not saved"));
		// No answers the save question, so exit continues without saving; the loop below then
		// waits for getWindow to clear.
		CompletableFuture<String> ask = reply("No");
		edt(() -> doc.aExitAction.actionPerformed(null));
		assertEquals("Document has been modified. Save changes?", ask.get());
		while (JDoc.getWindow() != null) Thread.sleep(100);
		idle();
		assertFalse(doc.isDisplayable());
		assertNull(JAbout.getWindow());
		// Derby removes db.lck from the database directory on shutdown, so its absence shows that
		// Derby has stopped.
		assertFalse(new File(DBAccess.getDatabase(), "db.lck").exists());
	}
}

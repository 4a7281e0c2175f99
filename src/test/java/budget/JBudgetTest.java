/*
 * Tests the budget window against a test database. open() seeds accounts, five bookings and the
 * budget Household once, opens the window from the documents toolbar and keeps it in a static
 * field, so all tests share one window and its data. Each test runs the window's actions on the
 * event thread through invokeAndWait, waits for its worker threads with workers(), and then checks
 * the tree, the tables or the database. The helpers find tree nodes by text, set the month range,
 * select tree rows, collect status bar texts and compare amounts rounded to two decimals.
 */
package budget;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTable;
import org.junit.Test;

import documents.JDoc;
import documents.JSearchResults;
import valrono.DBAccess;
import valrono.TestDB;

public class JBudgetTest {
	/**
	 * Stays null until the first open(); every test uses this one window afterwards.
	 */
	static JBudget jb;

	/** Accounts, bookings around January 2020 and the budget Household with the item Food on Groceries. */
	static synchronized JBudget open() throws Exception {
		// Later calls return the cached window, so the seeding below runs only on the first call.
		if (jb != null) return jb;
		JDoc doc = TestDB.startJDoc();
		// All seeded accounts and documents belong to the smallest mdid in md.
		String md = DBAccess.get("select min(mdid) from md");
		sql("insert into ko (koid,version,konr,kotext,koart,kobebuchbar,mdid) values (800001,0,'1','Bank','V',true," + md + ")");
		// Food (4) and Salary (6) are not bookable; the import test expects Food to take 4 and 41
		// and Salary to take 6 and 61.
		sql("insert into ko (koid,version,konr,kotext,koart,kobebuchbar,mdid) values (800002,0,'4','Food','A',false," + md + ")");
		sql("insert into ko (koid,version,konr,kotext,koart,kobebuchbar,mdid) values (800003,0,'41','Groceries','A',true," + md + ")");
		sql("insert into ko (koid,version,konr,kotext,koart,kobebuchbar,mdid) values (800004,0,'6','Salary','E',false," + md + ")");
		sql("insert into ko (koid,version,konr,kotext,koart,kobebuchbar,mdid) values (800005,0,'61','Wages','E',true," + md + ")");
		// Each entry is date, account and amount. The first and last dates lie just outside
		// January 2020 to test the range ends.
		String[][] docs = { { "2019-12-31", "800003", "1000" }, { "2020-01-01", "800003", "100" },
				{ "2020-01-15", "800005", "-500" }, { "2020-01-31", "800003", "20" }, { "2020-02-01", "800003", "7" } };
		for (int i = 0; i < docs.length; i++) {
			int blid = 800010 + 10 * i;
			sql("insert into bl (blid,version,mdid,bldat,bltext,blwiz) values (" + blid + ",0," + md + ",'" + docs[i][0] + "','Doc " + i + "',' ')");
			sql("insert into bz (bzid,version,blid,koid,bzbetrag) values (" + (blid + 1) + ",0," + blid + "," + docs[i][1] + "," + docs[i][2] + ")");
			sql("insert into bz (bzid,version,blid,koid,bzbetrag) values (" + (blid + 2) + ",0," + blid + ",800001,-(" + docs[i][2] + "))");
		}
		sql("insert into cm (cmid,version,cmtext) values (800100,0,'Household')");
		// Food has budget 1200 and trend 1000 and is linked to Groceries (800003) by the ck row
		// below.
		sql("insert into cd (cdid,version,cmid,cdtext,cdbudget,cdtrend) values (800101,0,800100,'Food',1200,1000)");
		sql("insert into ck (ckid,version,cdid,koid) values (800102,0,800101,800003)");
		SwingUtilities.invokeAndWait(() -> TestDB.find(doc, "Budget").doClick());
		jb = JBudget.getWindow();
		// Waits for the loading threads the window starts before the tests read it.
		workers("budget.JBudget$");
		return jb;
	}

	@Test(timeout = 60000)
	public void budgetOpensFromTheDocumentsToolbarWithActualsGapAndGapPercent() throws Exception {
		open();
		assertTrue(jb.isShowing());
		// January to December 2020 with compare mode 1.
		range(0, 11, 1);
		refresh();
		assertEquals("Actuals (12)", jb.ttCd.getColumnModel().getColumn(3).getHeaderValue());
		assertEquals("Actuals - Budget", jb.ttCd.getColumnModel().getColumn(4).getHeaderValue());
		CD_Row food = node("Household", "Food");
		assertAmount("1200", jb.cdtree.getValueAt(food, 1));
		assertAmount("1000", jb.cdtree.getValueAt(food, 2));
		assertAmount("127", jb.cdtree.getValueAt(food, 3)); // 100 + 20 + 7
		// Actuals minus budget: 127 - 1200 = -1073.
		assertAmount("-1073", jb.cdtree.getValueAt(food, 4));
		// Gap over budget in percent: -1073 / 1200 * 100 = -89.42 after rounding.
		assertAmount("-89.42", jb.cdtree.getValueAt(food, 5));
		// The budget node, passed with a null item, sums its items' actuals.
		assertAmount("127", jb.cdtree.getValueAt(node("Household", null), 3));
	}

	@Test(timeout = 60000)
	public void actualsCountTheBookingsOfTheRangeWithBothEndsIncluded() throws Exception {
		open();
		range(0, 0, 0);
		assertEquals(CD_Row.formatSQLdate(new GregorianCalendar(2020, 0, 1).getTime()), CD_Row.formatSQLdate(jb.filter.getFrom()));
		assertEquals(CD_Row.formatSQLdate(new GregorianCalendar(2020, 0, 31).getTime()), CD_Row.formatSQLdate(jb.filter.getTo()));
		assertEquals(1, jb.filter.countMonths());
		CD_Model cd = new CD_Model();
		cd.read(jb.filter.getFrom(), jb.filter.getTo());
		CD_Row food = null;
		for (CD_Row r : cd.getList()) if (r.getCdid() == 800101) food = r;
		// Only 2020-01-01 (100) and 2020-01-31 (20) fall within January: 100 + 20 = 120.
		assertAmount("120", food.getBzbetrag()); // not 2019-12-31 nor 2020-02-01
		CKsel_Model ck = new CKsel_Model();
		ck.read(jb.filter.getFrom(), jb.filter.getTo(), "800101");
		assertEquals("41", ck.getList().get(0).getKonr());
		assertAmount("120", ck.getList().get(0).getBzbetrag());
	}

	@Test(timeout = 10000)
	public void gapAndGapPercentFollowTheCompareModeAndAZeroBaseGivesZero() {
		CD_Model cd = new CD_Model();
		CM_Model cm = new CM_Model();
		cm.getList().add(new CM_Row(1, 0, "B"));
		// From the expected values, the amounts are budget 200, trend 100 and actuals 150.
		cd.getList().add(new CD_Row(2, 0, "I", 1, new BigDecimal("200"), new BigDecimal("100"), new BigDecimal("150"), null));
		cd.getList().add(new CD_Row(3, 0, "J", 1, new BigDecimal("50"), BigDecimal.ZERO, new BigDecimal("30"), null));
		CD_TreeModel tree = new CD_TreeModel(cd, cm);
		tree.read();
		Object item = cd.getList().get(0);
		// Mode 0: 150 - 100 = 50, 50 / 100 = 50 %; mode 1: 150 - 200 = -50, -25 %; mode 2: 100 -
		// 200 = -100, -50 %.
		String[][] expected = { { "50", "50" }, { "-50", "-25" }, { "-100", "-50" } }; // a/t, a/b, t/b
		for (int c = 0; c < 3; c++) {
			cd.setSelectedCompare(c);
			assertAmount(expected[c][0], tree.getValueAt(item, 4));
			assertAmount(expected[c][1], tree.getValueAt(item, 5));
		}
		cd.setSelectedCompare(0);
		// J's trend is 0, and the percent column gives 0 rather than dividing by it.
		assertAmount("0", tree.getValueAt(cd.getList().get(1), 5)); // trend 0
		assertAmount("180", tree.getValueAt(tree.getChild(tree.getRoot(), 0), 3)); // budget sums its items
	}

	@Test(timeout = 60000)
	public void configureNewBudgetNewItemEditSaveAndDelete() throws Exception {
		open();
		final List<String> messages = messages();
		SwingUtilities.invokeAndWait(() -> jb.aNewBudgetAction.actionPerformed(null));
		SwingUtilities.invokeAndWait(() -> {
			CD_Row budget = node("New budget", null);
			CD_Row item = budget.getChildren().get(0);
			jb.cdtree.setValueAt("Trips", budget, 0);
			jb.cdtree.setValueAt("Train", item, 0);
			jb.cdtree.setValueAt("600", item, 1);
			jb.cdtree.setValueAt("480", item, 2);
			// Saving in the same event-thread task runs it after the edits above.
			jb.aSaveAllAction.actionPerformed(null);
		});
		String cmid = DBAccess.get("select cmid from cm where cmtext='Trips'");
		assertEquals("Train", DBAccess.get("select cdtext from cd where cmid=" + cmid));
		assertAmount("600", new BigDecimal(DBAccess.get("select cdbudget from cd where cmid=" + cmid)));
		assertAmount("480", new BigDecimal(DBAccess.get("select cdtrend from cd where cmid=" + cmid)));

		// New Item on the budget row puts the item under that budget, not under a second one
		select(node("Trips", null));
		SwingUtilities.invokeAndWait(() -> jb.aNewItemAction.actionPerformed(null));
		// The new item is made on a worker thread, which must end before the count.
		workers("budget.JBudget$");
		assertEquals(2, node("Trips", null).getChildren().size());
		int trips = 0;
		for (CD_Row b : ((CD_Row) jb.cdtree.getRoot()).getChildren()) if (b.getCdtext().equals("Trips")) trips++;
		assertEquals(1, trips);

		for (int i = 0; i < 2; i++) {
			select(node("Trips", null).getChildren().get(0));
			// The answering thread is started before the action, whose confirmation would
			// otherwise hold invokeAndWait, and it is joined once the action returns.
			Thread answer = TestDB.answer("Yes");
			SwingUtilities.invokeAndWait(() -> jb.aDelItemAction.actionPerformed(null));
			answer.join();
		}
		// DBAccess.get gives an empty string when no row matches.
		assertEquals("", DBAccess.get("select cdid from cd where cmid=" + cmid));
		select(node("Trips", null));
		Thread answer = TestDB.answer("Yes");
		SwingUtilities.invokeAndWait(() -> jb.aDelBudgetAction.actionPerformed(null));
		answer.join();
		assertEquals("", DBAccess.get("select cmid from cm where cmid=" + cmid));
		// The status text may come later than the deletion, so it is polled.
		waitFor(() -> messages.contains("Budget deleted") || messages.contains("Deletion aborted"));
		assertFalse(messages.contains("Deletion aborted"));
	}

	@Test(timeout = 60000)
	public void assignedCategoriesShowTheirAmountsAndOpenTheirBookings() throws Exception {
		open();
		range(0, 11, 0);
		select(node("Household", "Food"));
		SwingUtilities.invokeAndWait(() -> {
			for (int r = 0; r < jb.ckall.getRowCount(); r++)
				if (jb.ckall.getList().get(r).getKonr().equals("61")) jb.ckall.setValueAt("800101~Food", r, 2);
			assertEquals("Food", jb.ckall.getValueAt(3, 2));
			jb.aSaveAllAction.actionPerformed(null);
		});
		// The extra argument joins all values with commas.
		assertEquals("800003,800005", DBAccess.get("select koid from ck where cdid=800101 order by koid", ","));
		select(node("Household", null));
		// Selecting another node first makes this a real selection change, since select() skips a
		// row that is already selected.
		select(node("Household", "Food"));
		assertEquals(2, jb.cksel.getRowCount());
		assertEquals("61", jb.cksel.getList().get(0).getKonr()); // largest amount first
		assertAmount("-500", jb.cksel.getValueAt(0, 2));
		// Groceries over all of 2020: 100 + 20 + 7 = 127.
		assertAmount("127", jb.cksel.getValueAt(1, 2));

		SwingUtilities.invokeAndWait(() -> {
			jb.tabCksel.setRowSelectionInterval(1, 1);
			// A double click (click count 2) at a y just past one row height hits the second row,
			// Groceries.
			jb.tabCksel.dispatchEvent(new MouseEvent(jb.tabCksel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
					InputEvent.BUTTON1_DOWN_MASK, 5, jb.tabCksel.getRowHeight() + 2, 2, false, MouseEvent.BUTTON1));
		});
		JSearchResults sr = JSearchResults.getWindow();
		assertNotNull(sr);
		workers("documents.JSearchResults$");
		// The three Groceries bookings of 2020: 100, 20 and 7.
		assertEquals(3, ((JXTable) TestDB.named(sr, "tab")).getRowCount());
		assertTrue(texts(sr).stream().anyMatch(t -> t.startsWith("Groceries between ")));
		SwingUtilities.invokeAndWait(() -> sr.close());
	}

	@Test(timeout = 60000)
	public void importFromCategoriesMakesAnItemPerTopLevelCategory() throws Exception {
		open();
		SwingUtilities.invokeAndWait(() -> jb.aImportAction.actionPerformed(null));
		String cmid = DBAccess.get("select cmid from cm where cmtext='Imported Budget'");
		assertEquals("Food,Salary", DBAccess.get("select cdtext from cd where cmid=" + cmid + " order by cdtext", ","));
		assertEquals("4,41", DBAccess.get("select konr from ck, cd, ko where ck.cdid=cd.cdid and ck.koid=ko.koid and cd.cdtext='Food' and cd.cmid=" + cmid + " order by konr", ","));
		assertEquals("6,61", DBAccess.get("select konr from ck, cd, ko where ck.cdid=cd.cdid and ck.koid=ko.koid and cd.cdtext='Salary' and cd.cmid=" + cmid + " order by konr", ","));
		assertEquals(2, node("Imported Budget", null).getChildren().size());
	}

	// helpers

	static void sql(String s) {
		assertTrue(s, DBAccess.execute(s));
	}

	static void assertAmount(String expected, Object actual) {
		// Rounding to two decimals before compareTo ignores scale, e.g. -89.4166... becomes -89.42
		// and equals "-89.42".
		assertEquals(0, new BigDecimal(expected).compareTo(((BigDecimal) actual).setScale(2, BigDecimal.ROUND_HALF_UP)));
	}

	/** The budget node with this text, or its item with that text. */
	static CD_Row node(String budget, String item) {
		for (CD_Row b : ((CD_Row) jb.cdtree.getRoot()).getChildren())
			if (b.getCdtext().equals(budget)) {
				if (item == null) return b;
				for (CD_Row i : b.getChildren()) if (i.getCdtext().equals(item)) return i;
			}
		// Failing here names the missing budget/item path.
		throw new AssertionError(budget + "/" + item);
	}

	/** Sets the Select panel to months of 2020 (0 = January) and applies it as Refresh does. */
	static void range(int from, int to, int compare) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			jb.cbFrom.setSelectedItem(CD_Row.formatPeriod(new GregorianCalendar(2020, from, 1).getTime()));
			jb.cbTo.setSelectedItem(CD_Row.formatPeriod(new GregorianCalendar(2020, to, 1).getTime()));
			jb.cbCompare.setSelectedIndex(compare);
			// toModel copies the combo boxes into the filter, as Refresh does, without reading the
			// data again.
			jb.filter.toModel();
		});
	}

	static void refresh() throws Exception {
		SwingUtilities.invokeAndWait(() -> jb.aRefreshAction.actionPerformed(null));
		workers("budget.JBudget$");
	}

	/** Selects the tree row of this node and waits for the category tables to follow. */
	static void select(CD_Row n) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			jb.ttCd.expandAll();
			for (int r = 0; r < jb.ttCd.getRowCount(); r++)
				if (jb.ttCd.getPathForRow(r).getLastPathComponent() == n && jb.ttCd.getSelectedRow() != r)
					jb.ttCd.setRowSelectionInterval(r, r);
		});
		workers("budget.JBudget$");
	}

	/** Collects the texts the status bar shows from now on. */
	static List<String> messages() {
		final List<String> l = new ArrayList<>();
		// The status text is shown by the first label inside the status bar's first box.
		JLabel label = (JLabel) ((Box) jb.statusbar.getComponent(0)).getComponent(0);
		label.addPropertyChangeListener("text", e -> l.add((String) e.getNewValue()));
		return l;
	}

	/** Waits for the worker threads of that class (e.g. "budget.JBudget$"), then for the event queue. */
	static void workers(String prefix) throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(prefix)) t.join();
		SwingUtilities.invokeAndWait(() -> {});
		// The first empty task runs after what the workers posted, the second after what those
		// tasks posted in turn.
		SwingUtilities.invokeAndWait(() -> {});
	}

	static void waitFor(BooleanSupplier b) throws Exception {
		while (!b.getAsBoolean()) Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> {});
	}

	/**
	 * Gathers the texts of all labels below c, depth first.
	 */
	static List<String> texts(Container c) {
		List<String> l = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel) l.add(((JLabel) child).getText());
			if (child instanceof Container) l.addAll(texts((Container) child));
		}
		return l;
	}
}

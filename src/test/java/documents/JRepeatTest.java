/*
 * Tests the repeat window for recurring documents against the test database. Each test creates its
 * own member with member() and its documents with document(), opens JRepeat on the event thread,
 * fires one of its actions there, then checks the bl and bz rows by SQL. The last test reads
 * BLwiz_Model directly. data() must run first, because it starts the documents window and looks up
 * the member and the two accounts that the documents book to.
 */
package documents;

import static org.junit.Assert.*;
import static valrono.TestDB.account;
import static valrono.TestDB.sql;

import java.math.BigDecimal;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import valrono.DBAccess;
import valrono.TestDB;

public class JRepeatTest {
	static JDoc doc;
	static String md;
	static int bank, food;

	@BeforeClass
	public static void data() throws Exception {
		doc = TestDB.startJDoc();
		md = DBAccess.get("select min(mdid) from md");
		bank = account("1", "V");
		food = account("4", "A");
	}

	/**
	 * A new member per test keeps each test's documents apart, so the date lists and counts see
	 * only that test's rows.
	 */
	static String member(String name) throws Exception {
		int mdid = DBAccess.getKey();
		sql("insert into md (mdid, version, mdtext, username) values (?, 0, ?, ?)", mdid, name, name);
		return "" + mdid;
	}

	/** A document of the member with a payment from the bank, repeating every so many months. */
	static int document(String mdid, String date, String text, int months, boolean same) throws Exception {
		// Each document has two items that balance: -100 with quantity 0 on the bank account and
		// 100 with quantity 2 on food. The months value goes into blwdh and the same flag into
		// blwdhkonst.
		int blid = DBAccess.getKey();
		sql("insert into bl (blid, version, mdid, bldat, bltext, blwdh, blwdhkonst) values (?, 0, ?, ?, ?, ?, ?)",
				blid, Integer.parseInt(mdid), java.sql.Date.valueOf(date), text, months, same);
		sql("insert into bz (bzid, version, blid, koid, bzbetrag, bzmenge, bztext) values (?, 0, ?, ?, -100, 0, 'paid')", DBAccess.getKey(), blid, bank);
		sql("insert into bz (bzid, version, blid, koid, bzbetrag, bzmenge, bztext) values (?, 0, ?, ?, 100, 2, 'goods')", DBAccess.getKey(), blid, food);
		return blid;
	}

	static JRepeat open(final String mdid, final int blid) throws Exception {
		// The window is built on the event thread and read back from the static
		// JRepeat.thisWindow, which the tests also expect to be null after closing.
		SwingUtilities.invokeAndWait(() -> new JRepeat(doc, mdid, blid));
		return JRepeat.thisWindow;
	}

	static String dates(String mdid, String text) {
		// Returns the member's dates for that text, oldest first, joined with commas.
		return DBAccess.get("select bldat from bl where mdid=" + mdid + " and bltext='" + text + "' order by bldat", ",");
	}

	@Test(timeout = 60000)
	public void repeatOneCopiesTheDocumentAndMovesTheRecurrence() throws Exception {
		String m = member("One");
		int blid = document(m, "2026-01-31", "Fee", 1, false);
		JRepeat r = open(m, blid);
		assertEquals(blid, r.rpBL.getList().get(JRepeat.tab.getSelectedRow()).getBlid());
		SwingUtilities.invokeAndWait(() -> r.aRepeatOneAction.actionPerformed(null));

		// 2026-01-31 plus one month lands on 2026-02-28, the last day of February. The copy takes
		// over the recurrence with blwdh 1, and the original's blwdh becomes null.
		assertEquals("2026-01-31,2026-02-28", dates(m, "Fee"));
		String next = DBAccess.get("select blid from bl where mdid=" + m + " and bldat='2026-02-28'");
		assertEquals("1", DBAccess.get("select blwdh from bl where blid=" + next));
		assertNull(DBAccess.get("select blwdh from bl where blid=" + blid));
		// without "same amounts" the items are copied with zero amounts
		assertEquals(0, DBAccess.getBigDecimal("select sum(abs(bzbetrag)) + sum(bzmenge) from bz where blid=" + next).signum());
		assertEquals("goods,paid", DBAccess.get("select bztext from bz where blid=" + next + " order by bztext", ","));

		SwingUtilities.invokeAndWait(() -> r.aCloseAction.actionPerformed(null));
		assertNull(JRepeat.thisWindow);
	}

	@Test(timeout = 60000)
	public void repeatOneKeepsTheAmountsWithSameAmounts() throws Exception {
		String m = member("Same");
		int blid = document(m, "2026-11-30", "Rent", 3, true);
		JRepeat r = open(m, blid);
		SwingUtilities.invokeAndWait(() -> r.aRepeatOneAction.actionPerformed(null));
		// 2026-11-30 plus 3 months gives 2027-02-28, again the month end.
		String next = DBAccess.get("select blid from bl where mdid=" + m + " and bldat='2027-02-28'");
		assertEquals(0, new BigDecimal(100).compareTo(DBAccess.getBigDecimal("select bzbetrag from bz where bztext='goods' and blid=" + next)));
		assertEquals("true", DBAccess.get("select blwdhkonst from bl where blid=" + next));
		SwingUtilities.invokeAndWait(() -> r.aCloseAction.actionPerformed(null));
	}

	@Test(timeout = 60000)
	public void repeatToHereRepeatsEveryDocumentDueUpToTheSelectedDate() throws Exception {
		final String m = member("ToHere");
		document(m, "2026-01-15", "Monthly", 1, false);
		int bimonthly = document(m, "2026-02-10", "Bimonthly", 2, false);
		JRepeat r = open(m, bimonthly);
		SwingUtilities.invokeAndWait(() -> r.aRepeatToHereAction.actionPerformed(null));
		// The action finishes after invokeAndWait returns, so the test polls. It waits until no
		// document of the member is still due on or before 2026-04-10, the selected bimonthly
		// document's next date, and until the table shows rpBL again.
		while (!"0".equals(DBAccess.get("select count(*) from bl where mdid=" + m
				+ " and blwdh>0 and {fn TIMESTAMPADD(SQL_TSI_MONTH, blwdh, bldat)} <= '2026-04-10 00:00:00'"))
				|| JRepeat.tab.getModel() != r.rpBL) {
			Thread.sleep(100);
		}
		// Monthly stops at 2026-03-15 because its next date, 2026-04-15, lies past 2026-04-10.
		// Bimonthly gets only 2026-02-10 plus 2 months.
		assertEquals("2026-01-15,2026-02-15,2026-03-15", dates(m, "Monthly"));
		assertEquals("2026-02-10,2026-04-10", dates(m, "Bimonthly"));
		SwingUtilities.invokeAndWait(() -> r.aCloseAction.actionPerformed(null));
	}

	@Test(timeout = 60000)
	public void editSelectsTheDocumentInTheDocumentsWindowAndCloses() throws Exception {
		int blid = document(md, "2026-03-05", "Edit me", 1, false);
		JRepeat r = open(md, blid);
		// The window closes and the documents window selects the document only after the action
		// returns, hence the loop on both.
		SwingUtilities.invokeAndWait(() -> r.aGotoDocAction.actionPerformed(null));
		while (JRepeat.thisWindow != null || doc.sel_bl_blid != blid) Thread.sleep(100);
	}

	@Test(timeout = 60000)
	public void theNextDateIsTheSameDayMonthsLaterOrTheMonthEnd() throws Exception {
		String m = member("Dates");
		document(m, "2027-01-31", "Leap", 13, false);
		document(m, "2026-08-31", "Quarter", 3, false);
		document(m, "2026-05-20", "Once", 0, false);
		// Once has blwdh 0 and is not listed, so two rows remain. Quarter: 2026-08-31 plus 3
		// months = 2026-11-30. Leap: 2027-01-31 plus 13 months = 2028-02-29, as 2028 is a leap
		// year. Quarter comes first although Leap was inserted first.
		BLwiz_Model wiz = new BLwiz_Model();
		wiz.read(m);
		assertEquals(2, wiz.getRowCount());
		assertEquals(java.sql.Date.valueOf("2026-11-30"), wiz.getList().get(0).getNext());
		assertEquals(java.sql.Date.valueOf("2028-02-29"), wiz.getList().get(1).getNext());
	}
}

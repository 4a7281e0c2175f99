/*
 * Runs the JPortfolio window's jobs against one seeded database that all tests share, through the
 * static window w. Because NAME_ASCENDING fixes the order, each job relies on the state earlier
 * ones left, and jobs clear the lists they filled. setUp seeds accounts, securities, quotes, a
 * split and booking documents. It then starts a local HttpServer that serves CSV close prices,
 * points VW_Model at it through a system property, and opens the window from the JDoc window.
 * Tests drive actions on the event thread and then wait for the background threads with idle or
 * waitFor. Four tests build PF_Model, PFwiz_Model or VW_Model directly; by name,
 * groupedByCompanyWhenNoPositionHasOne runs before the jobs and the other three run after job9.
 */
package portfolio;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.concurrent.Callable;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.xy.XYDataset;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import documents.JDoc;
import securities.JSecurities;
import valrono.DBAccess;
import valrono.TestDB;

/** The Portfolio window's jobs in order on one database: Nestle and Roche (split 1:2) for root, a gold fund for anna. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JPortfolioTest {
	/**
	 * M2 is the first day of the month two months back and M1 the first day of the next month.
	 */
	static final LocalDate M2 = LocalDate.now().withDayOfMonth(1).minusMonths(2), M1 = M2.plusMonths(1);
	/**
	 * END2 and END1 are the last days of the months starting at M2 and M1, and that is where the
	 * month-end quotes are seeded.
	 */
	static final LocalDate END2 = M1.minusDays(1), END1 = M1.plusMonths(1).minusDays(1);
	/**
	 * DAY1 and DAY3 are one and three days before today in UTC, and they are the only days the
	 * quote server answers. UTC matches the toEpochDay times 86400 conversion in the handler.
	 */
	static final LocalDate DAY1 = LocalDate.now(ZoneOffset.UTC).minusDays(1), DAY3 = DAY1.minusDays(2);
	static JPortfolio w;
	/**
	 * The quote date the window shows right after opening; job4 checks it later.
	 */
	static java.util.Date firstDate;

	@BeforeClass
	public static void setUp() throws Exception {
		JDoc doc = TestDB.startJDoc();
		// Each mdid gets a 'V', a 'P' and a 'K' account, and each 'P' account's koertrag points at
		// its own 'K' account (1002 to 1005, 1004 to 1006). The bz rows book quantity 10 of 2001
		// for 900 and 10 of 2002 for 2400. They add 10 of 2002 at amount 0 on the vs split date,
		// and book 20 of 2003 for 1000 under mdid 1002.
		String[] sql = { "insert into md values (1002,1,'anna',null,'ANNA')",
			"insert into ko (koid,version,konr,kotext,koart,kobebuchbar,mdid,koertrag) values (1001,1,'1000','Bank','V',true,#root,null),"
				+ "(1002,1,'1100','Depot','P',true,#root,1005),(1005,1,'3000','Revenue','K',true,#root,null),(1003,1,'1000','Bank Anna','V',true,1002,null),"
				+ "(1004,1,'1100','Depot Anna','P',true,1002,1006),(1006,1,'3000','Revenue Anna','K',true,1002,null)",
			"insert into vc values (3001,1,'Nestle SA'),(3002,1,'Roche Holding')",
			"insert into va (vaid,version,vatext,vatyp,vavaluta,vcid,valocked,vacalculated,vatracked,vaticker) values (2010,1,'CHF',4,null,null,false,false,false,null),"
				+ "(2001,1,'Nestle',1,2010,3001,false,false,true,'NESN.VX'),(2002,1,'Roche',1,2010,3002,false,false,true,'ROG.VX'),(2003,1,'Gold fund',8,2010,null,false,false,true,null)",
			"insert into vw values (4001,1,2010,'2000-01-01',1),(4002,1,2001,'" + END2 + "',92),(4003,1,2001,'" + END1 + "',95),(4004,1,2002,'" + M2.plusDays(14) + "',245),"
				+ "(4005,1,2002,'" + END2 + "',122.5),(4006,1,2002,'" + END1 + "',124),(4007,1,2003,'" + END2 + "',52),(4008,1,2003,'" + END1 + "',51)",
			"insert into vs values (4101,1,2002,'" + M2.plusDays(19) + "',1,2,2002)",
			"insert into bl (blid,version,mdid,bldat,bltext,blwdh,blwdhkonst,blperiod,blvaluta,blwiz) values (5001,1,#root,'" + M2.plusDays(4) + "','Buy Nestle',0,false,#period,2010,' '),"
				+ "(5002,1,#root,'" + M2.plusDays(6) + "','Buy Roche',0,false,#period,2010,' '),(5003,1,#root,'" + M2.plusDays(19) + "','Split Roche',0,false,#period,2010,' '),"
				+ "(5004,1,1002,'" + M2.plusDays(9) + "','Buy Gold fund',0,false,#period,2010,' ')",
			"insert into bz values (6001,1,5001,1002,900,10,'Nestle'),(6002,1,5001,1001,-900,null,''),(6003,1,5002,1002,2400,10,'Roche'),(6004,1,5002,1001,-2400,null,''),"
				+ "(6005,1,5003,1002,0,10,'Roche'),(6006,1,5004,1004,1000,20,'Gold fund'),(6007,1,5004,1003,-1000,null,'')",
			"update pp set value=100000 where property='id'" };
		String root = DBAccess.get("select min(mdid) from md");
		// #root becomes the lowest mdid, and #period becomes M2's year times 100 plus its month,
		// so month 3 gives a value ending in 03. Each statement must report success.
		for (String s : sql) assertTrue(s, DBAccess.execute(s.replace("#root", root).replace("#period", "" + (M2.getYear() * 100 + M2.getMonthValue()))));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/q/", ex -> {
			// The path after '/q/' is the ticker, and period1 and period2 are epoch seconds pulled
			// out of the query string by regex.
			String ticker = ex.getRequestURI().getPath().substring(3), query = ex.getRequestURI().getQuery();
			long p1 = Long.parseLong(query.replaceAll(".*period1=(\\d+).*", "$1")), p2 = Long.parseLong(query.replaceAll(".*period2=(\\d+).*", "$1"));
			StringBuilder sb = new StringBuilder("Date,Open,High,Low,Close,Adj Close,Volume\n");
			// A row is written for each of DAY3 and DAY1 whose UTC-midnight second lies in
			// [period1, period2). The close is 110 on DAY3 and 111 on DAY1 for the ticker starting
			// with N, and 130.25 for the other.
			for (LocalDate d : new LocalDate[] { DAY3, DAY1 })
				if (ticker.matches("NESN.VX|ROG.VX") && d.toEpochDay() * 86400 >= p1 && d.toEpochDay() * 86400 < p2)
					sb.append(d).append(",1,1,1,").append(ticker.startsWith("N") ? (d.equals(DAY1) ? "111" : "110") : "130.25").append(",1,1\n");
			byte[] b = sb.toString().getBytes(StandardCharsets.UTF_8);
			// Any other ticker gets a 404 whose body holds only the CSV header line.
			ex.sendResponseHeaders(ticker.matches("NESN.VX|ROG.VX") ? 200 : 404, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		// VW_Model reads its quote address from this property, so it must be set before the window
		// opens and fetches.
		System.setProperty(VW_Model.QUOTES_URL, "http://localhost:" + server.getAddress().getPort() + "/q/");
		// Clicking the JDoc window's Portfolio button opens the window. idle then waits for its
		// reading threads, so that the tree and the first quote date are filled.
		SwingUtilities.invokeAndWait(() -> TestDB.find(doc, "Portfolio").doClick());
		w = JPortfolio.getWindow();
		idle();
		firstDate = w.dtQdate.getDate();
	}

	@Test(timeout = 60000)
	public void job1PositionsGroupedAndPieChart() throws Exception {
		PF_Row root = (PF_Row) w.pftree.getRoot();
		// The root has two groups, and the first holds 2001 and 2002. 2001 has 10 units booked for
		// 900, which gives the price of 90. The root total 4300 equals 900 + 2400 + 1000, and the
		// pie has one slice per position.
		assertEquals("Depot, Depot Anna", texts(root));
		assertEquals("Nestle, Roche", texts(root.getChildren().get(0)));
		PF_Row nestle = root.getChildren().get(0).getChildren().get(0);
		assertEquals(0, new BigDecimal("900").compareTo(nestle.getVaMvalue()));
		assertEquals(0, new BigDecimal("90").compareTo(nestle.getVaMprice()));
		assertEquals(0, new BigDecimal("4300").compareTo(root.getVaMvalue()));
		ChartPanel pie = (ChartPanel) w.pPieChart.getComponent(0);
		assertEquals(3, ((PiePlot) pie.getChart().getPlot()).getDataset().getItemCount());
		// Grouping index 1 groups by vc text, and the trailing empty name comes from 2003, which
		// has no vcid. Index 0 is restored so that later jobs see the first grouping again.
		SwingUtilities.invokeAndWait(() -> { w.cbGrp.setSelectedIndex(1); w.aRefreshAction.actionPerformed(null); });
		idle();
		assertEquals("Nestle SA, Roche Holding, ", texts((PF_Row) w.pftree.getRoot()));
		SwingUtilities.invokeAndWait(() -> { w.cbGrp.setSelectedIndex(0); w.aRefreshAction.actionPerformed(null); });
		idle();
	}

	@Test(timeout = 60000)
	public void job2TransactionsAndGotoDocument() throws Exception {
		PF_Row root = (PF_Row) w.pftree.getRoot(), depot = root.getChildren().get(0);
		// Selecting the path root, first group, first position fills doc with that position's
		// documents, which here is the single 5001 document.
		SwingUtilities.invokeAndWait(() -> w.ttPf.getTreeSelectionModel().setSelectionPath(new TreePath(new Object[] { root, depot, depot.getChildren().get(0) })));
		assertEquals(1, w.doc.getRowCount());
		assertEquals("Buy Nestle", w.doc.getValueAt(0, 1));
		SwingUtilities.invokeAndWait(() -> {
			w.tabDoc.setRowSelectionInterval(0, 0);
			// A MouseEvent with click count 2 is handed straight to the table's listeners. The
			// wait then expects tabBl in the JDoc window to select the same document.
			MouseEvent e = new MouseEvent(w.tabDoc, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_MASK, 5, 5, 2, false, MouseEvent.BUTTON1);
			for (java.awt.event.MouseListener l : w.tabDoc.getMouseListeners()) l.mouseClicked(e);
		});
		JTable tabBl = (JTable) named(JDoc.getWindow(), "tabBl");
		waitFor(() -> tabBl.getSelectedRow() > -1 && "Buy Nestle".equals(tabBl.getValueAt(tabBl.getSelectedRow(), 1)));
	}

	@Test(timeout = 60000)
	public void job3EnterEditDeleteQuotes() throws Exception {
		String q = "select vwkurs from vw where vaid=2001 and vwdat='1999-01-11'";
		SwingUtilities.invokeAndWait(() -> {
			// Tab 2 holds the quote table. The date view for this day starts with an empty row 0,
			// and the cell value '2001~...' picks the security by id.
			w.tp.setSelectedIndex(2);
			w.dtQdate.setDate(Date.valueOf("1999-01-11"));
			w.vw.setValueAt("2001~Nestle", 0, 1);
			w.vw.setValueAt("101.5", 0, 3);
			w.aSaveAllAction.actionPerformed(null);
		});
		assertEquals(0, new BigDecimal("101.5").compareTo(DBAccess.getBigDecimal(q)));
		SwingUtilities.invokeAndWait(() -> w.vw.setValueAt("102", 0, 3));
		// The answer thread starts first and the radio switch is queued with invokeLater, so this
		// thread is not held while the switch waits on its question. The changed 102 is then
		// expected in the database.
		TestDB.answer("Yes");
		SwingUtilities.invokeLater(() -> w.rbQsecu.setSelected(true));
		waitFor(() -> new BigDecimal("102").compareTo(DBAccess.getBigDecimal(q)) == 0);
		SwingUtilities.invokeAndWait(() -> {
			w.cbQsecu.setSelectedValue(2002);
			// Tab in the last row's column 3 appends a row for the selected 2002, making four
			// rows: the three seeded vw quotes plus the new one.
			w.tabVw.changeSelection(w.vw.getRowCount() - 1, 3, false, false);
			KeyEvent tab = new KeyEvent(w.tabVw, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_TAB, '\t');
			for (KeyListener l : w.tabVw.getKeyListeners()) l.keyPressed(tab);
		});
		assertEquals("Roche Roche Roche Roche", texts(w.vw, 1));
		SwingUtilities.invokeAndWait(() -> { w.rbQdate.setSelected(true); w.tabVw.changeSelection(0, 3, false, false); });
		TestDB.answer("Yes");
		// With the date view back and row 0 selected, the delete is confirmed with Yes, and the
		// row for that security and date must be gone.
		SwingUtilities.invokeLater(() -> w.aDeleteQuoteAction.actionPerformed(null));
		waitFor(() -> "0".equals(DBAccess.get("select count(*) from vw where vaid=2001 and vwdat='1999-01-11'")));
	}

	@Test(timeout = 60000)
	public void job4PrepareListFetchesQuotes() throws Exception {
		// The first quote date equals DAY1, the latest day the local server serves.
		assertEquals(DAY1.toString(), VW_Row.formatSQLdate(firstDate));
		SwingUtilities.invokeAndWait(() -> {
			w.tp.setSelectedIndex(2);
			w.dtQdate.setDate(java.sql.Date.valueOf(DAY1));
			// Creating the list for DAY1 gives one row per tracked security, filled from the
			// server. 2003 has no ticker, so its price stays null.
			w.aCreateListAction.actionPerformed(null);
		});
		assertEquals(3, w.vw.getRowCount());
		assertEquals("Nestle 111 | Roche 130.25 | Gold fund null", w.vw.getValueAt(0, 1) + " " + w.vw.getValueAt(0, 3) + " | "
				+ w.vw.getValueAt(1, 1) + " " + w.vw.getValueAt(1, 3) + " | " + w.vw.getValueAt(2, 1) + " " + w.vw.getValueAt(2, 3));
		// Clearing the list and firing the change leaves the quote table empty for the next job.
		SwingUtilities.invokeAndWait(() -> { w.vw.getList().clear(); w.vw.fireTableDataChanged(); });
	}

	@Test(timeout = 60000)
	public void job5PasteQuotesSkipsDuplicatesAndStopsAtBadLine() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			w.rbQsecu.setSelected(true);
			w.cbQsecu.setSelectedValue(2003);
		});
		// 2003 already has its two seeded month-end quotes.
		assertEquals(2, w.vw.getRowCount());
		// Lines are date, tab, price. The third line repeats the first, so two quotes are inserted
		// and one is skipped, giving four rows.
		paste("05/01/1999\t50.5\r\n06/01/1999\t50.7\r\n05/01/1999\t50.5\r\n");
		waitFor(() -> "2 quote(s) inserted, 1 duplicate(s) skipped".equals(status()));
		assertEquals(4, w.tabVw.getRowCount());
		assertEquals(new BigDecimal("50.7"), w.vw.getList().get(3).getVwkurs());
		// The second line's date has the wrong format. The first line is inserted, giving five
		// rows, and the third line is never reached.
		paste("07/01/1999\t1\n7.1.1999\t2\n08/01/1999\t3\n");
		waitFor(() -> "'7.1.1999' is not a valid date, expecting format: 'dd/MM/yyyy'.".equals(status()));
		assertEquals(5, w.tabVw.getRowCount());
		SwingUtilities.invokeAndWait(() -> { w.vw.getList().clear(); w.vw.fireTableDataChanged(); });
	}

	@Test(timeout = 60000)
	public void job6ValueBooksRevenuesAgainstEachMembersRevenueAccount() throws Exception {
		SwingUtilities.invokeAndWait(() -> w.aValueMinAction.actionPerformed(null));
		// Ten bz rows under blwiz 'D' documents, together with a finished status text, mark the
		// end of the valuation thread.
		waitFor(() -> "10".equals(DBAccess.get("select count(*) from bz join bl on bz.blid=bl.blid where blwiz='D'"))
				&& status().matches("Valuing completed|Done|Reading portfolio\\.\\.\\."));
		idle();
		ResultSet rs = DBAccess.getResult("select bldat, koid, bzbetrag from bz join bl on bz.blid=bl.blid where blwiz='D' and bztext='' order by bldat, koid");
		StringBuilder sb = new StringBuilder();
		while (rs.next()) sb.append(rs.getDate(1)).append(' ').append(rs.getInt(2)).append(' ').append(rs.getBigDecimal(3).stripTrailingZeros().toPlainString()).append(" | ");
		rs.close();
		// At END2, 2001 is worth 10*92=920 against 900 and 2002 is worth 20*122.5=2450 against
		// 2400. 20+50=70 is booked as -70 on 1005, and 2003 gives 20*52-1000=40, booked as -40 on
		// 1006. At END1 the gains are 950-920=30 and 2480-2450=30, giving -60 on 1005, while
		// 1020-1040=-20 is booked as +20 on 1006.
		assertEquals(END2 + " 1005 -70 | " + END2 + " 1006 -40 | " + END1 + " 1005 -60 | " + END1 + " 1006 20 | ", sb.toString());
	}

	@Test(timeout = 60000)
	public void job7ChartWithSplitAndHistory() throws Exception {
		// Both windows draw in the background, so the wait is on their charts being set.
		SwingUtilities.invokeAndWait(() -> { w.cbQsecu.setSelectedValue(2002); w.aChartAction.actionPerformed(null); w.aStackAction.actionPerformed(null); });
		waitFor(() -> JSecChart.getWindow().chartPanel.getChart() != null && JSecHistory.getWindow().chartPanel.getChart() != null);
		XYDataset quantity = JSecChart.getWindow().chartPanel.getChart().getXYPlot().getDataset(0);
		// The last quantity point is 20: the 10 booked on purchase plus the 10 from the split row.
		assertEquals(20, quantity.getYValue(0, quantity.getItemCount(0) - 1), 0.001);
		XYDataset split = JSecChart.getWindow().chartPanel.getChart().getXYPlot().getDataset(1);
		assertEquals(122.5, split.getYValue(0, 0), 0.001);
		assertEquals(3, JSecHistory.getWindow().chartPanel.getChart().getXYPlot().getSeriesCount());
		// closing the older of two chart windows closes that one
		JSecChart first = JSecChart.getWindow();
		// getWindow returns the newest of the two chart windows. Closing the older one must
		// dispose only that one.
		SwingUtilities.invokeAndWait(() -> new JSecChart(2001, w.filter.getMdid(), "Nestle").setVisible(true));
		JSecChart second = JSecChart.getWindow();
		first.close();
		// Flushes the event queue so that the close has run before the checks.
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(first.isDisplayable());
		assertSame(second, JSecChart.getWindow());
		second.close();
		JSecHistory.getWindow().close();
	}

	@Test(timeout = 60000)
	public void job8ConfigureSecuritiesOpensOnTheSelectedSecurity() throws Exception {
		// sel_vaid is set directly, and the action is queued with invokeLater so this thread can
		// poll. The poll looks for a JSecurities text field showing 2002's vatext.
		w.sel_vaid = 2002;
		SwingUtilities.invokeLater(() -> w.aSecuritiesAction.actionPerformed(null));
		waitFor(() -> securities() != null && named(securities(), "#Roche") != null);
		SwingUtilities.invokeAndWait(() -> TestDB.find(securities(), "Close").doClick());
	}

	@Test(timeout = 60000)
	public void job9ValueAllReachesTheFirstMonthAndValueWaitsForIt() throws Exception {
		// jan is the last day of January two years back. Security 2004 gets a +1 then -1 quantity
		// pair within that month under period 0.
		LocalDate jan = LocalDate.of(LocalDate.now().getYear() - 2, 1, 31);
		String root = DBAccess.get("select min(mdid) from md");
		String[] sql = { "insert into va (vaid,version,vatext,vatyp,vavaluta,vcid,valocked,vacalculated,vatracked,vaticker) values (2004,1,'Old',1,2010,null,false,false,false,null)",
			"insert into vw values (4009,1,2004,'" + jan + "',110)",
			"insert into bl (blid,version,mdid,bldat,bltext,blwdh,blwdhkonst,blperiod,blvaluta,blwiz) values (5005,1," + root + ",'" + jan + "','Buy Old',0,false,0,2010,' '),"
				+ "(5006,1," + root + ",'" + jan.plusDays(20) + "','Sell Old',0,false,0,2010,' ')",
			"insert into bz values (6008,1,5005,1002,100,1,'Old'),(6009,1,5005,1001,-100,null,''),(6010,1,5006,1002,-110,-1,'Old'),(6011,1,5006,1001,110,null,'')" };
		for (String s : sql) assertTrue(s, DBAccess.execute(s));
		SwingUtilities.invokeAndWait(() -> {
			// initDefaults resets the filter before Value all runs. aValueMinAction stays disabled
			// until the run ends, which the wait uses as its signal.
			w.filter.initDefaults();
			w.aValueAllAction.actionPerformed(null);
			assertFalse(w.aValueMinAction.isEnabled());
		});
		waitFor(() -> w.aValueMinAction.isEnabled() && status().matches("Valuing completed|Done|Reading portfolio\\.\\.\\."));
		idle();
		// A single 'D' document must exist for that January's period, year*100+1.
		assertEquals("1", DBAccess.get("select count(*) from bl where blwiz='D' and blperiod=" + (jan.getYear() * 100 + 1)));
	}

	@Test(timeout = 60000)
	public void groupedByCompanyWhenNoPositionHasOne() {
		// Reading mdid 1002 with grouping 1 gives only the 2003 position. Its first group's
		// children are just that position, even though it has no vcid.
		PF_Model pf = new PF_Model();
		pf.read("1002", 1, Date.valueOf(M2), Date.valueOf(END1));
		PF_TreeModel tree = new PF_TreeModel(pf);
		tree.read();
		assertEquals("Gold fund", texts(((PF_Row) tree.getRoot()).getChildren().get(0)));
	}

	@Test(timeout = 60000)
	public void marketValueAndRevenuesFollowTheRange() throws Exception {
		PF_Model pf = new PF_Model();
		// Each row shows group, text, quantity, Cprice, Mprice, Mvalue and revenues. For the M1
		// range, 2001 shows 10 at 90, a quote of 95, a worth of 950 and 950-920=30. 2002 has 20
		// units at 2400/20=120. The M2 range uses the END2 quotes, so 2001's revenue is
		// 920-900=20.
		pf.read(w.filter.getMdid(), 0, Date.valueOf(M1), Date.valueOf(END1));
		assertEquals("Depot Nestle 10 90 95 950 30 | Depot Roche 20 120 124 2480 30 | Depot Anna Gold fund 20 50 51 1020 -20 | ", rows(pf));
		pf.read(w.filter.getMdid(), 0, Date.valueOf(M2), Date.valueOf(END2));
		assertEquals("Depot Nestle 10 90 92 920 20 | Depot Roche 20 120 122.5 2450 50 | Depot Anna Gold fund 20 50 52 1040 40 | ", rows(pf));
	}

	@Test(timeout = 60000)
	public void valuationAmountsComeFromQuantitiesAndQuotes() {
		PFwiz_Model wiz = new PFwiz_Model();
		wiz.read(Date.valueOf(M1));
		StringBuilder sb = new StringBuilder();
		for (PFwiz_Row r : wiz.getList())
			sb.append(r.getVatext()).append(' ').append(r.getRevenue()).append(' ').append(r.isPreviousOK()).append(" | ");
		// The revenues for the month starting at M1 are the month-end value differences 30, 30 and
		// -20, shown at scale 10.
		assertEquals("Nestle 30.0000000000 true | Roche 30.0000000000 true | Gold fund -20.0000000000 true | ", sb.toString());
	}

	@Test(timeout = 60000)
	public void quoteLookupTakesTheCloseOfTheRowsDate() {
		VW_Model vw = new VW_Model();
		// The rows for 2001 on DAY3 and DAY1 get 110 and 111. The row with ticker GOLD stays null
		// because the server answers 404 for it, and its last-traded day is null for the same
		// reason.
		vw.addEmptyRow(Date.valueOf(DAY3), 2001, "Nestle", "CHF", "NESN.VX");
		vw.addEmptyRow(Date.valueOf(DAY1), 2001, "Nestle", "CHF", "NESN.VX");
		vw.addEmptyRow(Date.valueOf(DAY1), 2003, "Gold fund", "CHF", "GOLD");
		vw.getQuoteYahoo();
		assertEquals("110 111 null", vw.getValueAt(0, 3) + " " + vw.getValueAt(1, 3) + " " + vw.getValueAt(2, 3));
		assertEquals(DAY1.toString(), VW_Row.formatSQLdate(vw.getLastTradedYahoo("ROG.VX")));
		assertNull(vw.getLastTradedYahoo("GOLD"));
	}

	static String texts(PF_Row node) {
		StringBuilder sb = new StringBuilder();
		// An empty text still gets its ', ' separator, which is why the vc grouping check ends in
		// ', '.
		for (PF_Row c : node.getChildren()) sb.append(sb.length() > 0 ? ", " : "").append(c.getVaText());
		return sb.toString();
	}

	static String texts(VW_Model vw, int col) {
		StringBuilder sb = new StringBuilder();
		// Values are joined by spaces, and a null cell shows as 'null'.
		for (int i = 0; i < vw.getRowCount(); i++) sb.append(i > 0 ? " " : "").append(vw.getValueAt(i, col));
		return sb.toString();
	}

	static String rows(PF_Model pf) {
		StringBuilder sb = new StringBuilder();
		// BigDecimals are stripped of trailing zeros, so a value with scale 10 like 950.0000000000
		// prints as 950.
		for (PF_Row r : pf.getList())
			sb.append(r.getVaGrp()).append(' ').append(r.getVaText()).append(' ').append(r.getVaQuantity().stripTrailingZeros().toPlainString()).append(' ')
				.append(r.getVaCprice().stripTrailingZeros().toPlainString()).append(' ').append(r.getVaMprice().stripTrailingZeros().toPlainString()).append(' ')
				.append(r.getVaMvalue().stripTrailingZeros().toPlainString()).append(' ').append(r.getVaRevenues().stripTrailingZeros().toPlainString()).append(" | ");
		return sb.toString();
	}

	static void paste(String s) throws Exception {
		// The text goes onto the system clipboard first, and then the paste action reads it on the
		// event thread.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(s), null);
		SwingUtilities.invokeAndWait(() -> w.aPasteQuotesAction.actionPerformed(null));
	}

	static String status() {
		// The status text is the first JLabel found under the status bar.
		return ((JLabel) named(w.statusbar, null)).getText();
	}

	static JSecurities securities() {
		// Returns the first showing JSecurities window, or null.
		for (Window x : Window.getWindows()) if (x instanceof JSecurities && x.isShowing()) return (JSecurities) x;
		return null;
	}

	/** The first component with this name (a JLabel for null, a JTextField showing the text for "#text"). */
	static Component named(Container c, String name) {
		for (Component child : c.getComponents()) {
			// A null name matches any JLabel. A name starting with '#' matches a JTextField whose
			// text follows the '#'. Any other name is compared with getName, and a match deeper in
			// a child comes before later siblings.
			if (name == null ? child instanceof JLabel : name.startsWith("#") ? child instanceof JTextField && name.equals("#" + ((JTextField) child).getText()) : name.equals(child.getName()))
				return child;
			if (child instanceof Container && named((Container) child, name) != null) return named((Container) child, name);
		}
		return null;
	}

	/** Waits for the window's reading threads and the event queue. */
	static void idle() throws Exception {
		// Joins every thread with one of the two names for up to 30 seconds each. The two empty
		// invokeAndWait calls then flush the events those threads posted and the events those
		// events posted.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().matches("refresh portfolio|yahoo last trading day")) t.join(30000);
		SwingUtilities.invokeAndWait(() -> {});
		SwingUtilities.invokeAndWait(() -> {});
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		while (!c.call()) Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> {});
	}
}

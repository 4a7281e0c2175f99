/*
 * Drives the budget chart window through the Chart actions of the budget window and the Documents
 * window, and checks the plotted series. open inserts a fixed set of accounts, monthly documents
 * and a budget once, and later tests reuse them. Each test starts with open, which first closes
 * any chart left by an earlier test, so at most one chart window is open during a test. chart,
 * press and click do their Swing work on the event thread and then wait for the chart's workers.
 * series and values turn a plotted dataset into a comma list for the assertions.
 */
package budget;

import static budget.JBudgetTest.*;
import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTreeTable;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.Test;

import documents.JDoc;
import valrono.DBAccess;
import valrono.TestDB;

public class JChartTest {
	static JDoc doc;

	/** Closes the chart left by another test. Groceries of 10, 20 .. 60 from January to June 2020, in the item Food of the budget Household; an item Empty without categories. */
	static synchronized void open() throws Exception {
		// This close runs whether or not the data exist, so getWindow is null at the start of
		// every test; waitFor covers a close that completes later.
		if (JChart.getWindow() != null) {
			JChart.getWindow().close();
			waitFor(() -> JChart.getWindow() == null);
		}
		// jb is set at the end of this method, so the rows and the budget window are created only
		// once; a second pass would insert the same fixed keys again.
		if (jb != null) return;
		doc = TestDB.startJDoc();
		String md = DBAccess.get("select min(mdid) from md");
		sql("insert into ko (koid,version,konr,kotext,koart,kobebuchbar,mdid) values (800001,0,'1','Bank','V',true," + md + ")");
		sql("insert into ko (koid,version,konr,kotext,koart,kobebuchbar,mdid) values (800002,0,'4','Food','A',false," + md + ")");
		sql("insert into ko (koid,version,konr,kotext,koart,kobebuchbar,mdid) values (800003,0,'41','Groceries','A',true," + md + ")");
		for (int m = 1; m <= 6; m++) {
			// The step of 10 leaves room for the two item keys: m = 1 gives document 800020 with
			// items 800021 and 800022.
			int blid = 800010 + 10 * m;
			// The month is appended after a literal 0, which gives valid dates such as
			// '2020-06-10' only for the single-digit months of this loop.
			sql("insert into bl (blid,version,mdid,bldat,bltext,blwiz) values (" + blid + ",0," + md + ",'2020-0" + m + "-10','Shop',' ')");
			// Groceries gets 10 times m and Bank the negative of that, so each document sums to
			// zero.
			sql("insert into bz (bzid,version,blid,koid,bzbetrag) values (" + (blid + 1) + ",0," + blid + ",800003," + 10 * m + ")");
			sql("insert into bz (bzid,version,blid,koid,bzbetrag) values (" + (blid + 2) + ",0," + blid + ",800001," + -10 * m + ")");
		}
		sql("insert into cm (cmid,version,cmtext) values (800100,0,'Household')");
		sql("insert into cd (cdid,version,cmid,cdtext,cdbudget,cdtrend) values (800101,0,800100,'Food',1200,600)");
		sql("insert into cd (cdid,version,cmid,cdtext,cdbudget,cdtrend) values (800103,0,800100,'Empty',0,0)");
		sql("insert into ck (ckid,version,cdid,koid) values (800102,0,800101,800003)");
		// Runs on the event thread; the Budget button opens the window that getWindow returns from
		// here on.
		SwingUtilities.invokeAndWait(() -> TestDB.find(doc, "Budget").doClick());
		jb = JBudget.getWindow();
		workers("budget.JBudget$");
	}

	@Test(timeout = 60000)
	public void chartsOfAnItemABudgetACategoryAndAnAccountShareOneWindow() throws Exception {
		open();
		JChart ch = chart(node("Household", "Food"));
		assertEquals("Food", ch.chartPanel.getChart().getTitle().getText());
		// Dataset 0 holds the actuals, one value per month from January to June.
		assertEquals("10,20,30,40,50,60", values(series(ch, 0, 0)));
		// Dataset 1 holds the moving average as series 0, then trend and budget as series 1 and 2,
		// each a two-point line at the monthly rate: 600 / 12 = 50 and 1200 / 12 = 100.
		assertEquals("5 month moving average", series(ch, 1, 0).getKey());
		assertEquals("50,50", values(series(ch, 1, 1))); // trend 600 a year
		assertEquals("100,100", values(series(ch, 1, 2))); // budget 1200 a year

		// Charting the budget node returns the same window object and only changes its title.
		assertSame(ch, chart(node("Household", null)));
		assertEquals("Household", ch.chartPanel.getChart().getTitle().getText());

		select(node("Household", "Food"));
		// Selecting row 0 and clicking its first cell picks the Groceries category before the
		// chart action runs.
		SwingUtilities.invokeAndWait(() -> jb.tabCksel.setRowSelectionInterval(0, 0));
		click(jb.tabCksel, jb.tabCksel.getCellRect(0, 0, true));
		SwingUtilities.invokeAndWait(() -> jb.aChartAction.actionPerformed(null));
		workers("budget.JChart$");
		assertSame(ch, JChart.getWindow());
		assertEquals("Groceries", ch.chartPanel.getChart().getTitle().getText());
		assertEquals("10,20,30,40,50,60", values(series(ch, 0, 0)));

		SwingUtilities.invokeAndWait(() -> doc.refresh());
		final JXTreeTable tt = (JXTreeTable) TestDB.named(doc, "ttAcct");
		// The account tree fills after the refresh; waiting for rows and an enabled Refresh keeps
		// the row search below off an empty or changing table.
		waitFor(() -> tt.getRowCount() > 0 && TestDB.find(doc, "Refresh").isEnabled());
		SwingUtilities.invokeAndWait(() -> {
			for (int r = 0; r < tt.getRowCount(); r++)
				if (tt.getValueAt(r, 0).toString().contains("Bank")) tt.setRowSelectionInterval(r, r);
			TestDB.find(doc, "Chart").doClick();
		});
		workers("budget.JChart$");
		assertSame(ch, JChart.getWindow());
		assertEquals("Bank", ch.chartPanel.getChart().getTitle().getText());
		// The account chart is a running total: -10, -10 - 20 = -30, -60, -100, -150, -210, and it
		// stays at -210 in the months without documents.
		assertTrue(values(series(ch, 0, 0)).startsWith("-10,-30,-60,-100,-150,-210,-210,"));
		assertFalse(ch.aX12Action.isEnabled());
	}

	@Test(timeout = 60000)
	public void increaseDecreaseInvertedAnnualizedAndClose() throws Exception {
		open();
		JChart ch = chart(node("Household", "Food"));
		// Starting from 5, Decrease gives 4, one Increase gives 5, and a second Increase leaves it
		// at 5.
		press(ch, "Decrease");
		assertEquals("4 month moving average", series(ch, 1, 0).getKey());
		press(ch, "Increase");
		press(ch, "Increase"); // not above 5 with 6 months
		assertEquals("5 month moving average", series(ch, 1, 0).getKey());
		press(ch, "Inverted");
		assertTrue(((XYPlot) ch.chartPanel.getChart().getPlot()).getRangeAxis().isInverted());
		press(ch, "Inverted");
		press(ch, "Annualized");
		// Annualized multiplies each month by 12: 10 × 12 = 120 up to 60 × 12 = 720, and the trend
		// line becomes the yearly 600.
		assertEquals("120,240,360,480,600,720", values(series(ch, 0, 0)));
		assertEquals("600,600", values(series(ch, 1, 1)));
		press(ch, "Annualized");
		assertEquals("10,20,30,40,50,60", values(series(ch, 0, 0)));
		press(ch, "Close");
		// Close disposes the window and clears getWindow; waitFor covers work that ends after the
		// click.
		waitFor(() -> JChart.getWindow() == null);
		assertFalse(ch.isDisplayable());
	}

	@Test(timeout = 60000)
	public void movingAverageStaysBelowTheMonthCountAndIsNotCarriedToAChartWithoutActuals() throws Exception {
		open();
		JChart ch = chart(node("Household", "Food"));
		// A 12-month average is set directly; refresh reduces it to 5, the most that six months of
		// actuals allow.
		ch.movA = 12;
		ch.refresh();
		workers("budget.JChart$");
		TimeSeries avg = series(ch, 1, 0);
		assertEquals("5 month moving average", avg.getKey());
		assertEquals("40", values(avg)); // June: (20+30+40+50+60)/5

		chart(node("Household", "Empty"));
		// The Empty item has no categories, so dataset 1 has no series; going back to Food shows 5
		// again rather than a carried-over count.
		assertEquals(0, ((TimeSeriesCollection) ch.chartPanel.getChart().getXYPlot().getDataset(1)).getSeriesCount());
		chart(node("Household", "Food"));
		assertEquals("5 month moving average", series(ch, 1, 0).getKey());

		// Six presses from 5 go past 1 and the count stops at 1; the 1-month average then has five
		// points, 20 to 60.
		for (int i = 0; i < 6; i++) press(ch, "Decrease");
		assertEquals("1 month moving average", series(ch, 1, 0).getKey());
		assertEquals("20,30,40,50,60", values(series(ch, 1, 0)));
	}

	@Test(timeout = 60000)
	public void closeDisposesItsOwnChartAndASecondCloseDoesNoHarm() throws Exception {
		open();
		JChart older = chart(node("Household", "Food"));
		final JChart[] newer = new JChart[1];
		SwingUtilities.invokeAndWait(() -> {
			// A second chart built directly on the event thread; it becomes the window that
			// getWindow returns.
			newer[0] = new JChart(JChart.ChartType.BUDGET, "800101", "Second", "");
			newer[0].setVisible(true);
		});
		workers("budget.JChart$");
		// Closing the older chart must leave the newer one shown and still registered.
		SwingUtilities.invokeAndWait(() -> older.close());
		// The empty task runs after anything that close queued, so the checks below see its
		// effects.
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(older.isDisplayable());
		assertTrue(newer[0].isDisplayable());
		assertSame(newer[0], JChart.getWindow());

		// Exit closes the budget, which closes its chart, and then closes the chart again
		final List<Throwable> errors = new ArrayList<>();
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions that reach the default handler, such as those from events queued on the event
		// thread, are collected here; finally restores the previous handler for later tests.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
		try {
			SwingUtilities.invokeAndWait(() -> {
				// Two closes in one task match the exit path described above; the second must not
				// throw or queue failing work.
				newer[0].close();
				newer[0].close();
			});
			SwingUtilities.invokeAndWait(() -> {});
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
		assertEquals("[]", errors.toString());
		assertNull(JChart.getWindow());
		assertFalse(newer[0].isDisplayable());
	}

	/** Selects the node, clicks it as the user does and presses Chart in JBudget. */
	static JChart chart(CD_Row n) throws Exception {
		select(n);
		// The click goes to column 1 of the selected row.
		click(jb.ttCd, jb.ttCd.getCellRect(jb.ttCd.getSelectedRow(), 1, true));
		SwingUtilities.invokeAndWait(() -> jb.aChartAction.actionPerformed(null));
		workers("budget.JChart$");
		return JChart.getWindow();
	}

	static void click(JComponent c, Rectangle r) throws Exception {
		// A synthetic single left click 2 pixels inside the cell's top-left corner, dispatched
		// directly to the component on the event thread.
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
				InputEvent.BUTTON1_DOWN_MASK, r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON1)));
	}

	static void press(JChart ch, String button) throws Exception {
		SwingUtilities.invokeAndWait(() -> TestDB.find(ch, button).doClick());
		// Waits for the chart's workers so the series read next reflect the button.
		workers("budget.JChart$");
	}

	static TimeSeries series(JChart ch, int dataset, int series) {
		// The tests use index 0 for actuals and index 1 for the average, trend and budget; the
		// cast fails if the plot holds another dataset type.
		return ((TimeSeriesCollection) ch.chartPanel.getChart().getXYPlot().getDataset(dataset)).getSeries(series);
	}

	static String values(TimeSeries ts) {
		String s = "";
		// Values are rounded to whole numbers and joined with commas; an empty series gives "".
		for (int i = 0; i < ts.getItemCount(); i++) s += (i > 0 ? "," : "") + Math.round(ts.getValue(i).doubleValue());
		return s;
	}
}

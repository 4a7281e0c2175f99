/*
 * Shows summed monthly amounts from the database as bars in their own window. Line series are
 * drawn on top: a moving average and, for the budget type, flat trend and budget levels. The
 * constructor passes type, filter, title and mdid to initialize, builds the toolbar and calls
 * refresh, which runs chart_refresh on the event thread. The toolbar actions call chart_refresh
 * directly. The fields movA, inverted and annualized keep the user's settings from one rebuild to
 * the next.
 */
package budget;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JToolBar;

import valrono.ActionItem;
import valrono.JGui;
import valrono.OrientationListener;
import valrono.Prefs;
import valrono.StatusBar;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYSplineRenderer;
import org.jfree.data.time.MovingAverage;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.RectangleInsets;

import portfolio.DBTimeSeries;

public class JChart extends JFrame {

	public static enum ChartType {
		BUDGET, ACCOUNT, CATEGORY
	};

	/**
	 * Set by every constructor and cleared by close only if it still points at the closing frame.
	 * getWindow therefore returns the most recently built chart while it is open, and null after
	 * it closes.
	 */
	static JChart thisWindow = null;

	StatusBar statusbar;

	private ChartType type;
	/**
	 * Inserted as raw text into the SQL IN (...) lists, so it must already be valid there, e.g. a
	 * comma-separated list of ids.
	 */
	private String filter;
	private String title;
	private String mdid;
	/**
	 * Moving-average series from the last rebuild; null when there are too few months.
	 */
	TimeSeries tsM;
	/**
	 * Moving-average window in months. The toolbar changes it, and chart_refresh caps it.
	 */
	int movA = 12;

	ChartPanel chartPanel = new ChartPanel(null);
	/**
	 * Kept so InvertAction can flip the current chart's axis without a rebuild.
	 */
	ValueAxis rangeAxis;

	boolean inverted = false;
	/**
	 * When set, the queries multiply amounts by 12, e.g. a monthly sum of 250 is shown as 3000.
	 */
	boolean annualized = false;

	InvertAction aInvertAction = new InvertAction();
	IncreaseAction aIncreaseAction = new IncreaseAction();
	DecreaseAction aDecreaseAction = new DecreaseAction();
	CloseAction aCloseAction = new CloseAction();
	X12Action aX12Action = new X12Action();

	public static final JChart getWindow() {
		return thisWindow;
	}

	public void close() {
		// Runs on the event thread. It stores the window geometry, disposes this frame and, if it
		// is the most recent chart, clears the static reference, so getWindow() returns null
		// afterwards.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				Prefs.putWindow(JChart.this, getName());
				dispose();
				if (thisWindow == JChart.this)
					thisWindow = null;
			}
		});
	}

	public JChart(ChartType type, String filter, String title, String md) {
		super();
		// Set first, so getWindow returns this frame even while it is still being built.
		thisWindow = this;
		setTitle("Chart");
		setName(this.getClass().getSimpleName());
		// Must run before refresh, since chart_refresh reads type, filter, mdid and title.
		initialize(type, filter, title, md);
		// Closing is routed through close(), which also stores the window geometry.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		this.setSize(600, 400);
		this.setLocation(200, 100);
		JToolBar tb = new JToolBar();
		tb.addPropertyChangeListener(new OrientationListener());
		tb.setName("Main");
		aIncreaseAction.add(tb);
		aDecreaseAction.add(tb);
		// Toggle buttons start in the current inverted and annualized states.
		aInvertAction.add(tb, inverted);
		aX12Action.add(tb, annualized);
		tb.addSeparator();
		aCloseAction.add(tb);
		this.add(tb, BorderLayout.NORTH);
		tb.setOrientation(JToolBar.HORIZONTAL);
		statusbar = new StatusBar();
		this.add(statusbar, BorderLayout.SOUTH);
		// Called after the default size and location, using the same name that close passes to
		// Prefs.putWindow.
		Prefs.getWindow(thisWindow, thisWindow.getName());
		refresh();
	}

	public final void refresh() {
		// The old chart is removed at once. A worker thread then hands the chart to the event
		// thread, as the toolbar actions build it there too, and the cursor is restored in every
		// case.
		chartPanel.setChart(null);
		Thread worker = new Thread() {
			public void run() {
				statusbar.setMessage("Reading chart...");
				try {
					setCursor(new Cursor(Cursor.WAIT_CURSOR));
					EventQueue.invokeAndWait(new Runnable() {
						public void run() {
							chart_refresh();
						}
					});
					statusbar.setMessage("Done");
				} catch (Exception e1) {
					e1.printStackTrace();
				} finally {
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			}
		};
		worker.start();
	}

	public void initialize(ChartType type, String filter, String title, String mdid) {
		this.type = type;
		this.title = title;
		this.filter = filter;
		this.mdid = mdid;
		// The ACCOUNT query has no :factor placeholder, so annualizing would have no effect there.
		aX12Action.setEnabled(type != ChartType.ACCOUNT);
	}

	private void chart_refresh() {
		BigDecimal twelve = new BigDecimal("12");
		BigDecimal factor;
		if (annualized)
			factor = twelve;
		else
			factor = BigDecimal.ONE;
		DBTimeSeries ts1 = null, ts2 = null, ts3 = null;
		switch (type) {

		case ACCOUNT:
			ts1 = new DBTimeSeries("Balance");
			// Only this query also filters by mdid and drops null amounts. Its series then goes
			// through extendTo, fillGaps and cumulate, in that order.
			String sql = "select month(bl.bldat), year(bl.bldat), sum(bz.bzbetrag) "
					+ "from bl join bz on bl.blid=bz.blid " + "where bl.mdid in (:mdid) and bz.koid in (:filter) "
					+ "and not bz.bzbetrag is null " + "group by year(bl.bldat), month(bl.bldat)";
			sql = sql.replace(":filter", filter);
			sql = sql.replace(":mdid", mdid);
			ts1.add(sql);
			ts1.extendTo(new Date());
			ts1.fillGaps(BigDecimal.ZERO);
			ts1.cumulate();
			break;

		case CATEGORY:
			ts1 = new DBTimeSeries("Actuals");
			sql = "select month(bl.bldat), year(bl.bldat), sum(bz.bzbetrag)*:factor "
					+ "from bl, bz where bl.blid = bz.blid and bz.koid in (:filter) group by year(bl.bldat), month(bl.bldat)";
			sql = sql.replace(":filter", filter);
			// toPlainString keeps exponent notation out of the SQL text.
			sql = sql.replace(":factor", factor.toPlainString());
			ts1.add(sql);
			ts1.fillGaps(BigDecimal.ZERO);
			break;

		case BUDGET:
			ts1 = new DBTimeSeries("Actuals");
			sql = "select month(bl.bldat), year(bl.bldat), sum(bz.bzbetrag)*:factor "
					+ "from bl, bz, ck, cd where cd.cdid=ck.cdid and bl.blid = bz.blid and bz.koid = ck.koid and ck.cdid in (:filter) group by year(bl.bldat), month(bl.bldat)";
			sql = sql.replace(":filter", filter);
			sql = sql.replace(":factor", factor.toPlainString());
			ts1.add(sql);
			ts1.fillGaps(BigDecimal.ZERO);
			// Trend and budget are built only when there are actuals, because their two points
			// take the periods of the first and last actual months.
			if (ts1.getItemCount() > 0) {
				ts2 = new DBTimeSeries("Trend");
				// 0.083333 is about 1/12. A summed cdtrend of 1200 gives 99.9996, or 1199.9952
				// when annualized with factor 12.
				sql = "select sum(cd.cdtrend)*0.083333*:factor from cd where cdid in (:filter)";
				sql = sql.replace(":filter", filter);
				sql = sql.replace(":factor", factor.toPlainString());
				// The same value is added at the first and the last month, so the line runs flat
				// across the range of the actuals.
				ts2.add(ts1.getDataItem(0).getPeriod(), sql);
				ts2.add(ts1.getDataItem(ts1.getItemCount() - 1).getPeriod(), sql);

				ts3 = new DBTimeSeries("Budget");
				sql = "select sum(cd.cdbudget)*0.083333*:factor from cd where cdid in (:filter)";
				sql = sql.replace(":filter", filter);
				sql = sql.replace(":factor", factor.toPlainString());
				ts3.add(ts1.getDataItem(0).getPeriod(), sql);
				ts3.add(ts1.getDataItem(ts1.getItemCount() - 1).getPeriod(), sql);
			}
			break;
		}
		// The window is capped at one less than the month count. With 5 months it becomes at most
		// 4; with fewer than 2 months it is kept and no average is drawn. The first movA months
		// are left out of the average.
		tsM = null;
		if (movA > ts1.getItemCount() - 1 && ts1.getItemCount() > 1)
			movA = ts1.getItemCount() - 1;
		if (movA < ts1.getItemCount())
			tsM = MovingAverage.createMovingAverage(ts1, movA + " month moving average", movA, movA);

		// Series indices follow insertion order. Without tsM, the trend becomes series 0 and takes
		// the dark colour meant for the average.
		TimeSeriesCollection dataset_lines = new TimeSeriesCollection();
		if (tsM != null)
			dataset_lines.addSeries(tsM);
		// ts3 is always created together with ts2, so one check covers both.
		if (ts2 != null) {
			dataset_lines.addSeries(ts2);
			dataset_lines.addSeries(ts3);
		}
		TimeSeriesCollection collection = new TimeSeriesCollection(ts1);
		// A margin of 0.2 trims each bar to 80% of its slot, leaving gaps between months.
		XYItemRenderer renderer_bars = new XYBarRenderer(0.2);
		// Tooltips show series name, month and year, and the amount rounded with grouping, e.g.
		// 1234.56 shows as 1,235.
		StandardXYToolTipGenerator tooltips = new StandardXYToolTipGenerator("{0} {1}: {2}", new SimpleDateFormat(
				"MMM yyyy"), new DecimalFormat("#,##0"));
		renderer_bars.setBaseToolTipGenerator(tooltips);

		DateAxis domainAxis = new DateAxis("Date");
		domainAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
		domainAxis.setLowerMargin(0.01);
		domainAxis.setUpperMargin(0.01);

		rangeAxis = new NumberAxis("Amount");
		// Carries the toggle state into the new axis on every rebuild.
		rangeAxis.setInverted(inverted);

		XYPlot plot = new XYPlot(collection, domainAxis, rangeAxis, renderer_bars);

		XYSplineRenderer renderer_lines = new org.jfree.chart.renderer.xy.XYSplineRenderer();
		renderer_lines.setShapesVisible(false);
		renderer_lines.setBaseToolTipGenerator(tooltips);
		renderer_lines.setStroke(new BasicStroke(3f));
		plot.setDataset(1, dataset_lines);
		plot.setRenderer(1, renderer_lines);

		// FORWARD draws the bars (dataset 0) first, so the lines are painted over them.
		plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		plot.setAxisOffset(new RectangleInsets(5, 5, 5, 5));
		plot.setDomainCrosshairVisible(true);
		plot.setRangeCrosshairVisible(true);

		JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, true);

		ChartUtilities.applyCurrentTheme(chart);

		renderer_bars.setSeriesPaint(0, JGui.randomLightColor());
		renderer_lines.setSeriesPaint(1, JGui.nextColor());
		renderer_lines.setSeriesPaint(2, JGui.nextColor());
		renderer_lines.setSeriesPaint(0, JGui.randomDarkColor());

		DateAxis axis = (DateAxis) plot.getDomainAxis();
		axis.setDateFormatOverride(new SimpleDateFormat("MMM yyyy"));
		chartPanel.setChart(chart);
		chartPanel.setPreferredSize(new Dimension(500, 270));
		// Zooming applies only to the date axis; the amount axis is not zoomed by the mouse.
		chartPanel.setMouseZoomable(true, false);
		chartPanel.setMouseWheelEnabled(true);
		// Re-adding the same panel on each rebuild still leaves exactly one component in the
		// center.
		this.add(chartPanel, BorderLayout.CENTER);
		chartPanel.repaint();
	}

	class CloseAction extends ActionItem {
		public CloseAction() {
			super("Close", "Close window", "crystal_project/actions/agt_stop.png");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			close();
		}
	}

	class DecreaseAction extends ActionItem {
		public DecreaseAction() {
			super("Decrease", "Decrease moving average", "crystal_project/actions/edit_remove.png");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The window never drops below 1 month.
			if (movA > 1)
				movA--;
			chart_refresh();
		}
	}

	class IncreaseAction extends ActionItem {
		public IncreaseAction() {
			super("Increase", "Increase moving average", "crystal_project/actions/edit_add.png");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// There is no upper bound here; if it reaches the month count or more, chart_refresh
			// caps it at count minus one.
			movA++;
			chart_refresh();
		}
	}

	class InvertAction extends ActionItem {
		public InvertAction() {
			super("Inverted", "Invert vertical axis", "crystal_project/actions/frame_chart.png");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// SELECTED_KEY holds the toggle state. Only the axis is flipped, with no new query.
			inverted = (Boolean) getValue(Action.SELECTED_KEY);
			rangeAxis.setInverted(inverted);
		}
	}

	class X12Action extends ActionItem {
		public X12Action() {
			super("Annualized", "Annualize amounts", "crystal_project/apps/network 2.png");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// A full rebuild is needed because the factor is written into the SQL.
			annualized = (Boolean) getValue(Action.SELECTED_KEY);
			chart_refresh();
		}
	}
}

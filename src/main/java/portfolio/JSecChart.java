/*
 * Shows a chart for one security in its own frame. The constructor stores the parameters through
 * initialize, builds the toolbar and status bar, restores the window position and calls refresh.
 * refresh runs chart_refresh on a background thread. chart_refresh reads quantity, market value,
 * price and split points from the database, adjusts values dated before splits, builds a
 * multi-axis XYPlot and passes the finished chart to the event thread. A static reference to the
 * latest window lets other code reach it through getWindow, and close clears it.
 */
package portfolio;

import documents.JDoc;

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

import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import valrono.ActionItem;
import valrono.DBAccess;
import valrono.JGui;
import valrono.OrientationListener;
import valrono.Prefs;
import valrono.StatusBar;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYShapeRenderer;
import org.jfree.chart.renderer.xy.XYStepAreaRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.time.Day;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.RectangleInsets;

public class JSecChart extends JFrame {
	/**
	 * Set to the newest instance by the constructor. close clears it only if it still points to
	 * the closing window, so closing an older window keeps a newer one reachable.
	 */
	static JSecChart thisWindow = null;
	public static final JSecChart getWindow() {return thisWindow;}

	/**
	 * Runs on the event thread. The window position is saved before dispose, and the static
	 * reference, if it still points to this window, is cleared so getWindow returns null once the
	 * window is closed.
	 */
	public void close() { EventQueue.invokeLater(new Runnable() { public void run() {Prefs.putWindow(JSecChart.this, JSecChart.this.getName());JSecChart.this.dispose();if (thisWindow == JSecChart.this) thisWindow = null;}});
	}
	
	StatusBar statusbar;
	private int vaid;
	private String mdid;
	private String title;
	/**
	 * Starts with no chart. refresh clears it, and chart_refresh sets the new chart on the event
	 * thread.
	 */
	ChartPanel chartPanel = new ChartPanel(null);
	boolean inverted = false;
	boolean annualized = false;
	CloseAction aCloseAction = new CloseAction();

	/**
	 * Create the frame.
	 */
	public JSecChart(int vaid, String md, String title) {
		// Assigned first, so Prefs.getWindow near the end of the constructor and any caller of
		// getWindow see this instance.
		thisWindow = this;
		setTitle("Chart");
		setName("JChart");
		initialize(vaid, md, title);
		
		// create window listeners
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// With DO_NOTHING_ON_CLOSE the frame does not dispose itself, so closing goes through
		// close(), which saves the window position.
		addWindowListener(new WindowAdapter() {
			@Override public void windowClosing(WindowEvent e) { JSecChart.this.close(); }
		});
		
		// window size and position
		this.setSize(600, 400);
		// These are fixed defaults, set before Prefs.getWindow is called with this window's name
		// below.
		this.setLocation(200, 100);
		
	    // create the tool bar
	    JToolBar tb = new JToolBar();
	    tb.addPropertyChangeListener(new OrientationListener());
	    tb.setName("Main");
	    // add actions to tool bar
	    aCloseAction.add(tb);
	    add(tb, BorderLayout.NORTH);
	    tb.setOrientation(JToolBar.HORIZONTAL);

	    // add statusbar
		statusbar = new StatusBar();
		// The status bar must exist before refresh, because the worker thread writes its messages
		// to it.
		add(statusbar, BorderLayout.SOUTH);
		
		// reads window coordinates of this program
		Prefs.getWindow(thisWindow, thisWindow.getName());
	    
		// fills the view based on restored parameters
		refresh();
	}

	/**
	 * Each call starts a new thread, so the database queries do not block the event thread. The
	 * wait cursor shows while it runs. An exception is only printed, and the status then stays at
	 * "Reading chart...".
	 */
	public final void refresh() {
		// refresh display
		chartPanel.setChart(null);
		Thread t = new Thread() {
			@Override
			public void run() {
				statusbar.setMessage("Reading chart...");
				try {
					setCursor(new Cursor(Cursor.WAIT_CURSOR));
					chart_refresh();
					statusbar.setMessage("Done");
				} catch (Exception e1) {e1.printStackTrace();} finally {setCursor(new Cursor(Cursor.DEFAULT_CURSOR));}
			}
		};
		t.start();
		
	}
	
	/**
	 * Does not redraw by itself, so callers call refresh afterwards. The title is shortened
	 * through JDoc.cut before use as the chart title.
	 */
	public void initialize(int vaid, String mdid, String title) {
		this.vaid = vaid;
		this.mdid = mdid;
		this.title = JDoc.cut(title);
		this.annualized = false;
	}

	// ##################################################################################
	private void chart_refresh() {
		// SQL: quantity
		DBTimeSeries tsQuantity = new DBTimeSeries("Quantity");
		
		// SQL: split
		DBTimeSeries tsSplit = new DBTimeSeries("Split");
	
		// SQL: market value
		DBTimeSeries tsValue = new DBTimeSeries("Market Value");
		
		// SQL: Price
		DBTimeSeries tsPrice = new DBTimeSeries("Market Price");
	
		// read split information
		Split_Model split = new Split_Model();
		// factor starts at 1 and is multiplied by the split ratio of each predecessor, rounded to
		// 6 decimals. With ratios 2 then 3, the passes use factors 1, 2 and 6, which puts older
		// quantities in units of the current security.
		BigDecimal factor = BigDecimal.ONE;
		String svaid = vaid + "";
		// i starts at -1, so the first pass queries vaid itself. Each later pass switches to row
		// i's vaidalt. The loop runs getRowCount()+1 times, and only once when there are no rows.
		int i = -1;
		split.read(vaid, Split_Model.Precursor.DIFFERENT);
		do {
			// SQL: Split Data Series quantity
			String sql = "select day(bldat), month(bldat), year(bldat), bzmenge*:factor "
					   + "from pf where pf.vaid=:vaid and not bzmenge is null and bzmenge<>0 "
					   + "and (bzbetrag<>0 or not bldat in (select vsdat from vs where vs.vaid=pf.vaid or vs.vaidalt=pf.vaid)) "
					   + "order by bldat desc";
			sql = sql.replace(":vaid", svaid);
			sql = sql.replace(":factor", factor.toPlainString());
			// Every pass adds rows to the same series, so quantities of the security and its
			// predecessors end up in one line.
			tsQuantity.add(sql);
			
			// SQL: Split Data Series market value
			sql = "select 1, month(bldat), year(bldat), sum(bzbetrag) from pf where vaid=:vaid and not bzbetrag is null group by bldat order by bldat desc";
			sql = sql.replace(":vaid", svaid);
			tsValue.add(sql);
			
			// SQL: Split Data Series price
			sql = "select day(vwdat), month(vwdat), year(vwdat), vwkurs*:factor "
					+ "from vw left outer join (select * from vs where vs.vaid<>vs.vaidalt) vs2 on vw.vaid=vs2.vaidalt "
					+ "where vw.vaid=:vaid and (vs2.vsdat is null or vwdat<vsdat)";
			sql = sql.replace(":vaid", svaid);
			// A price per unit scales opposite to a quantity, so the inverse is used: with factor
			// 2, prices are multiplied by 0.500000. Prices dated on or after the date a later
			// security replaced this one are left out.
			sql = sql.replace(":factor", inverse(factor).toPlainString());
			tsPrice.add(sql);
	
			// prepare next iteration
			i++;
			if(i<split.getRowCount()) {
				Split_Row sp = split.getList().get(i);
				svaid = sp.getVaidalt()+"";
				factor = sp.getVssplit().multiply(factor);
				// Rescaling keeps the factor at six decimals, matching the fixed scale that
				// inverse works with.
				factor=factor.setScale(6, BigDecimal.ROUND_HALF_EVEN);
			}
		} while(i<split.getRowCount());
	
		// Loop through series and apply split, read only the same VA
		split.read(vaid, Split_Model.Precursor.SAME);
		applySplit(split, tsQuantity, false);
		applySplit(split, tsPrice, true);
		
		// Split information on chart
		split.read(vaid, Split_Model.Precursor.BOTH);
		for(i=0; i<split.getRowCount(); i++) {
			Split_Row vs = split.getList().get(i);
			// A marker sits at the split-day price divided by the ratio, for example 100 / 2 = 50.
			// applySplit then adjusts it for any other split read with BOTH.
			BigDecimal quote = vs.getVwkurs().divide(vs.getVssplit(), Split_Model.mc);
			tsSplit.addOrUpdate(new Day( vs.getDay(), vs.getMonth(), vs.getYear()), quote);
		}
		applySplit(split, tsSplit, true);
	
		// create dataset quantity
		TimeSeriesCollection dsQuantity = new TimeSeriesCollection(tsQuantity);
		XYStepRenderer rdQuantity = new XYStepRenderer();
	
		// create dataset market value
		TimeSeriesCollection dsValue = new TimeSeriesCollection(tsValue);
		XYStepAreaRenderer rdValue = new XYStepAreaRenderer();
	
		// create dataset price
		TimeSeriesCollection dsPrice = new TimeSeriesCollection(tsPrice);
		XYLineAndShapeRenderer rdPrice = new XYLineAndShapeRenderer();	   
		// One generator is shared by the price and split renderers, showing series name, date and
		// value.
		StandardXYToolTipGenerator tooltips = new StandardXYToolTipGenerator(
		    "{0} {1}: {2}", new SimpleDateFormat("dd MMM yyyy"), new DecimalFormat("#,##0.####"));
		rdPrice.setShapesVisible(false);
		rdPrice.setBaseToolTipGenerator(tooltips);
		rdPrice.setStroke(new BasicStroke(3.0f));
		rdQuantity.setStroke(new BasicStroke(3.0f));
		
		// create dataset split
		TimeSeriesCollection dsSplit = new TimeSeriesCollection(tsSplit);
		XYShapeRenderer rdSplit = new XYShapeRenderer();
		rdSplit.setBaseToolTipGenerator(tooltips);
	
		// get currency of the position
		String sql = "select vatext from va where vaid= (select vavaluta from va where vaid=:vaid)";
		String cu = DBAccess.get(sql.replace(":vaid", String.valueOf(vaid)));
		// The currency name, read through the security's vavaluta, is appended to the price key
		// before the axes are built, so the price axis label carries it.
		if(!cu.isEmpty()) tsPrice.setKey(tsPrice.getKey() + " (" + cu + ")");
	
		// create graphical axes
		ValueAxis axQuantity = new NumberAxis((String)tsQuantity.getKey());
		ValueAxis axValue = new NumberAxis((String)tsValue.getKey());
		ValueAxis axPrice = new NumberAxis((String)tsPrice.getKey());
		
		// create plot and apply axes
		XYPlot plot = new XYPlot();
	    DateAxis domainAxis = new DateAxis("Date");
	    domainAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
	    domainAxis.setLowerMargin(0.01);
	    domainAxis.setUpperMargin(0.01);
	    domainAxis.setDateFormatOverride(new SimpleDateFormat("dd MMM yyyy"));
	    plot.setDomainAxis(domainAxis);
		// Dataset 0 (quantity) uses axis 0 on the left. Datasets 1 (split) and 2 (price) share
		// axis 1 on the right. Dataset 3 (market value) uses axis 2, also on the right.
		plot.setDataset(0, dsQuantity); 		
		plot.setRenderer(0, rdQuantity); 		
		plot.setRangeAxis(0, axQuantity);
		plot.setDataset(1, dsSplit); 		
		plot.setRenderer(1, rdSplit); 		
		plot.setRangeAxis(1, axPrice);
		plot.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_RIGHT);
		plot.mapDatasetToRangeAxis(1, 1);
		plot.setDataset(2, dsPrice); 		
		plot.setRenderer(2, rdPrice); 
		plot.mapDatasetToRangeAxis(2, 1);
		plot.setDataset(3, dsValue); 		
		plot.setRenderer(3, rdValue); 
		plot.setRangeAxis(2, axValue);
		plot.setRangeAxisLocation(2, AxisLocation.BOTTOM_OR_RIGHT);
		plot.mapDatasetToRangeAxis(3, 2);
	
		// axis visibility and plot layout
		axQuantity.setVisible(tsQuantity.getItemCount()>0);
		axValue.setVisible(tsValue.getItemCount()>0);
		axPrice.setVisible(tsPrice.getItemCount()>0 || tsSplit.getItemCount()>0);
		// REVERSE draws dataset 3, the market value area, first, so the price and quantity lines
		// lie on top of it.
		plot.setDatasetRenderingOrder(DatasetRenderingOrder.REVERSE);
		plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
		plot.setDomainCrosshairVisible(true);
		plot.setRangeCrosshairVisible(true);
		
		// extend and cumulate series, drop empty split dataset
		if(tsQuantity.getItemCount()>0) { tsQuantity.extendRange(domainAxis); tsQuantity.cumulate(); }
		if(tsValue.getItemCount()>0) { tsValue.extendRange(domainAxis); tsValue.cumulatePositive(); }
		// The split dataset is dropped when empty, so the plot keeps only datasets that have
		// items.
		if(dsSplit.getItemCount(0)==0) plot.setDataset(1, null);
		
		// create chart
		JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		ChartUtilities.applyCurrentTheme(chart);
	
		// set series colors (has to be after CurrentTheme)
		rdValue.setSeriesPaint(0, JGui.randomLightColor());
		rdQuantity.setSeriesPaint(0, JGui.nextColor());
		rdSplit.setSeriesPaint(0, JGui.nextColor());
		rdPrice.setSeriesPaint(0, JGui.randomDarkColor());
		
		// write panel, on the event thread
		EventQueue.invokeLater(new Runnable() { public void run() {
			// Runs on the event thread because it changes Swing components. Each refresh adds the
			// same panel to CENTER again.
			chartPanel.setChart(chart);
			chartPanel.setPreferredSize(new Dimension(500, 270));
			chartPanel.setMouseZoomable(true, false);
			chartPanel.setMouseWheelEnabled(true);
			add(chartPanel, BorderLayout.CENTER);
			chartPanel.repaint(); // repaint object
		}});
	}

	// #####################################################################
	private void applySplit(Split_Model split, DBTimeSeries ts, boolean invert) {
		// For each split row, every nonzero item dated before the split date is multiplied by the
		// ratio, or by its inverse when invert is true. Zero items are skipped. Splits compound:
		// an item before splits of 2 and 3 ends up multiplied by 6, or by 0.5 × 0.333333.
		for(int j=0; j<split.getRowCount(); j++) {
			Split_Row sp = split.getList().get(j);
			for(int i=0; i<ts.getItemCount(); i++) {
				RegularTimePeriod period = ts.getDataItem(i).getPeriod();
				// The value passes through a double before becoming a BigDecimal.
				BigDecimal old = new BigDecimal(ts.getValue(i).doubleValue());
				if( old.compareTo(BigDecimal.ZERO) != 0 && period.getStart().before(sp.getVsdat())) {
					if(invert) ts.update(i, old.multiply(inverse(sp.getVssplit())));
					else ts.update(i, old.multiply(sp.getVssplit()));
				}
			}
		}	
	}

	/**
	 * Prints each series item and each split row to standard output, each line starting with s.
	 */
	private void debuginfo(String s, Split_Model split, DBTimeSeries ts) {
		for(int x=0; x<ts.getItemCount(); x++) System.out.println(s + "Serie: " + ts.getDataItem(x).getPeriod() + " " + ts.getValue(x));
		for(int y=0; y<split.getRowCount(); y++) {
			Split_Row sp = split.getList().get(y);
			System.out.println(s + "Split: " + sp.toString());
		}
	}
	
	/**
	 * Divides 1.000000 by x at that scale with half-even rounding, so x = 3 gives 0.333333. An x
	 * of zero throws ArithmeticException.
	 */
	BigDecimal inverse(BigDecimal x) {
		BigDecimal one = new BigDecimal("1.000000");
		return one.divide(x, BigDecimal.ROUND_HALF_EVEN);
	}

	/**
	 * Toolbar button that closes the window through close().
	 */
	class CloseAction extends ActionItem { public CloseAction()      { super("Close", "Close window", "crystal_project/actions/agt_stop.png"); }
		@Override
		public void actionPerformed(ActionEvent e) { JSecChart.this.close(); }}

}

package portfolio;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import valrono.ActionItem;
import valrono.JGui;
import valrono.OrientationListener;
import valrono.Prefs;
import valrono.StatusBar;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;

/**
 * Frame showing a stacked area chart of monthly market value per investment for the portfolios in
 * md.
 */
public class JSecHistory extends JFrame {
	static JSecHistory thisWindow = null;
	public static final JSecHistory getWindow() {return thisWindow;}

	/**
	 * Runs on the event thread. The window position is saved before dispose, and the static
	 * reference, if it still points to this window, is cleared so getWindow returns null
	 * afterwards.
	 */
	public void close() { EventQueue.invokeLater(new Runnable() { public void run() {Prefs.putWindow(JSecHistory.this, JSecHistory.this.getName());JSecHistory.this.dispose();if (thisWindow == JSecHistory.this) thisWindow = null;}});
	}
	
	StatusBar statusbar;
	private String md;
	ChartPanel chartPanel = new ChartPanel(null);
	CloseAction aCloseAction = new CloseAction();

	/**
	 * Create the frame.
	 */
	public JSecHistory(String md) {
		// Set first because Prefs.getWindow below and close() use the static reference.
		thisWindow = this;
		setTitle("Portfolio History Chart");
		setName("JSecHistory");
		initialize(md);
		
		// create window listeners
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override public void windowClosing(WindowEvent e) { JSecHistory.this.close(); }
		});
		
		// window size and position
		this.setSize(600, 400);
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
		add(statusbar, BorderLayout.SOUTH);
		
		// reads window coordinates of this program
		Prefs.getWindow(thisWindow, thisWindow.getName());
	    
		// fills the view based on restored parameters
		refresh();
	}

	public final void refresh() {
		// refresh display
		chartPanel.setChart(null);
		// The database read runs off the event thread. The old chart is cleared first.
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
	
	public void initialize(String md) {
		this.md = md;
	}

	// ##################################################################################
	private void chart_refresh() {
		DBTimeTableXYDataset ds = new DBTimeTableXYDataset();
	
		// SQL: market value, here is the data series created
		String sql = "select month(bldat) mon, year(bldat) yr, sum(bzbetrag) amt, pf.vatext from pf "
				+ "\tjoin (select distinct t1.vatext, t1.bldat from_"
				+ "\tfrom pf as t1"
				+ "\tleft outer join pf as t2 on t1.vatext = t2.vatext and t1.bldat > t2.bldat where t2.vatext is null and t1.mdid in (:mdid)  and not t1.bzbetrag is null "
				+ "\torder by from_ desc) as x "
				+ "\ton pf.vatext=x.vatext where mdid in (:mdid) "
				+ "\tgroup by from_, pf.vatext, year(bldat), month(bldat)  having sum(bzbetrag) <> 0";	
		// md is pasted verbatim into in(...), so it must already be a comma-separated id list.
		sql = sql.replace(":mdid", md);
		ds.add(sql);
		ds.fillGaps();
		
	
		// create chart
		JFreeChart chart = ChartFactory.createStackedXYAreaChart(null, "Time", "Market Value", ds,
				PlotOrientation.VERTICAL, false, true, false);
		XYPlot plot = (XYPlot) chart.getPlot();
		// Replaces the default numeric domain axis so the x values display as dates.
		plot.setDomainAxis(new DateAxis());
		ChartUtilities.applyCurrentTheme(chart);
		
	    // set color and tooltip format
		StandardXYToolTipGenerator tooltips = new StandardXYToolTipGenerator(
			    "{0} {1}: {2}", new SimpleDateFormat("MMM yyyy"), new DecimalFormat("#,##0"));
			// Tooltips show month and year only, matching the monthly buckets.
			plot.getRenderer().setBaseToolTipGenerator(tooltips);
		
		// create axes margin
		plot.getDomainAxis().setLowerMargin(0.01);
		plot.getDomainAxis().setUpperMargin(0.01);

		// set series colors (has to be after CurrentTheme)
		for(int i=0; i<plot.getSeriesCount(); i++) {
			plot.getRenderer().setSeriesPaint(i, JGui.randomColor());
		}
		
		// write panel, on the event thread
		EventQueue.invokeLater(new Runnable() { public void run() {
			chartPanel.setChart(chart);
			chartPanel.setPreferredSize(new Dimension(500, 270));
			chartPanel.setMouseZoomable(true, false);
			chartPanel.setMouseWheelEnabled(true);
			add(chartPanel, BorderLayout.CENTER);
			chartPanel.repaint(); // repaint object
		}});
	}

	class CloseAction extends ActionItem { public CloseAction()      { super("Close", "Close window", "crystal_project/actions/agt_stop.png"); }
		@Override
		public void actionPerformed(ActionEvent e) { JSecHistory.this.close(); }}

}

/*
 * Builds the portfolio window: a tree table of holdings grouped by the chosen grouping, a pie
 * chart of market values, transaction and revenue lists for the selected security, and an editable
 * quotes table. The Filter turns the group and month combo boxes into the mdid list and date range
 * passed to pf.read, and those rows feed both the tree (pftree) and the chart. Selecting a tree
 * row reloads doc and rev and points the quotes selector at that security. Quote edits stay in vw
 * until saveAll writes them in one transaction, and saveAll runs before any quotes reload or close
 * so pending edits are offered for saving first. The valuation actions rebuild per-month documents
 * of type 'D' in the database on a worker thread and then refresh the view.
 */
package portfolio;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import documents.BL_Model;
import documents.BL_Row;
import documents.BZ_Model;
import documents.BZ_Row;
import documents.JDoc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import valrono.AbstractModel;
import valrono.ActionItem;
import valrono.AmountRenderer;
import valrono.DBAccess;
import valrono.JGui;
import valrono.Number4DigitsRenderer;
import valrono.OrientationListener;
import valrono.Prefs;
import valrono.QuantityRenderer;
import valrono.StatusBar;

import org.jdesktop.swingx.JXCollapsiblePane;
import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.decorator.AbstractHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.table.DatePickerCellEditor;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;

import securities.JDBComboBox;
import securities.JDBComboBoxEditor;
import securities.JSecurities;

/**
 * This class displays your current portfolio. It allows the user to view the portfolio valuation by security as well
 * as by group. It allows the user to decide on which revenue level the valuation is based and the entering of any new
 * quotes.
 */
public class JPortfolio extends JFrame
{
	/**
	 * Single open instance, set in the constructor and cleared by close(); other code reaches the
	 * window through getWindow().
	 */
	static JPortfolio	thisWindow						= null;
	Filter	filter;
	/**
	 * vaid of the security selected in the portfolio tree, or -1 when nothing is selected; it is
	 * passed to the doc and rev reads and to the securities dialog.
	 */
	int sel_vaid = -1;
	/**
	 * Raised while the security combo boxes are filled and restored to its previous value
	 * afterwards.
	 */
	boolean	PFscrolling							= false;
	/**
	 * Holds the portfolio rows that both the tree model built on it and the pie chart read, so
	 * both show the same read.
	 */
	final PF_Model pf = new PF_Model();
	final PF_TreeModel pftree = new PF_TreeModel(pf);
	/** Shows/hides the filter range */
	JXCollapsiblePane pColl = new JXCollapsiblePane();
	final JTabbedPane tp = new JTabbedPane();
	JXTreeTable ttPf;
	/** Portfolio group selector */
	JComboBox<String> cbGrp = new JComboBox<>();
	/** Start month selector */
	JComboBox<String> cbFrom = new JComboBox<>();
	/** End month selector */
	JComboBox<String> cbTo = new JComboBox<>();
	/** Show the quotes of the selected date */
	JRadioButton rbQdate = new JRadioButton("by Date");
	/** Show the quotes of the selected security */
	JRadioButton rbQsecu = new JRadioButton("by Security");
	/**
	 * Date whose quotes are listed when rbQdate is selected; its first value comes from a
	 * background lookup started in configure_rb.
	 */
	JXDatePicker dtQdate= new JXDatePicker();
	/** Security selector used as editor in the quotes table */
	JDBComboBox cbSecurity = new JDBComboBox();
	/** Security for which quotes are shown */
	JDBComboBox cbQsecu = new JDBComboBox();
	/** Shows the portfolio chart */
	JPanel pPieChart;
	
	/**
	 * Popup shared by the toolbar Configure button and the portfolio tree's right-click menu; it
	 * carries Securities, Paste quotes and Value all.
	 */
	JPopupMenu popConfigure = new JPopupMenu();
	/** Right-click menu for delete quote */
	final JPopupMenu popQuotes = new JPopupMenu();
	
	RefreshAction	aRefreshAction	= new RefreshAction();
	CloseAction		aCloseAction	= new CloseAction();
	ValueMinAction aValueMinAction = new ValueMinAction();
	ValueAllAction aValueAllAction = new ValueAllAction();
	SelectAction aSelectAction = new SelectAction();
	SecuritiesAction	aSecuritiesAction	= new SecuritiesAction();
	CreateListAction aCreateListAction= new CreateListAction();
	DeleteQuoteAction aDeleteQuoteAction = new DeleteQuoteAction();
	SaveAllAction aSaveAllAction = new SaveAllAction();
	ConfigureAction aConfigureAction = new ConfigureAction();
	final ChartAction aChartAction = new ChartAction();
	final SecHistAction aStackAction = new SecHistAction();
	PasteQuotesAction aPasteQuotesAction = new PasteQuotesAction();
	
	StatusBar	statusbar;
	
	JScrollPane spDoc;
	JScrollPane spRev;
	JScrollPane spVw;
	JXTable tabDoc;
	JXTable tabRev;
	JXTable tabVw;
	PFdoc_Model doc = new PFdoc_Model();
	PFrev_Model rev = new PFrev_Model();
	VW_Model vw = new VW_Model();
	/**
	 * True once Prepare List has filled the quotes table for the current date; it keeps that
	 * action disabled until vw_read clears it.
	 */
	boolean	listbuttonpressed;
	
	/**
	 * Returns null when no portfolio window is open, since close() clears thisWindow.
	 */
	public static final JPortfolio getWindow()
	{
		return thisWindow;
	}
	
	public void close()
	{
		// Stops any open cell edit first so the typed value reaches vw before saveAll looks for
		// changes.
		post_recent_changes();
		// The window stays open when saving fails and saveAll returns false; otherwise the window
		// bounds are stored under its name and it is disposed.
		if (saveAll()) {
			Prefs.putWindow(JPortfolio.thisWindow, JPortfolio.thisWindow.getName());
			JPortfolio.thisWindow.dispose();
			thisWindow = null;
		}
	}

	public JPortfolio(String mdid)
	{
		// The mdid parameter is replaced below by every mdid of table md joined with commas, and
		// that text later goes into SQL "in (...)" lists.
		super();
		setSize(1200, 800);
		setLocation(200, 100);
		// Use all md ids, comma separated
		mdid = DBAccess.get("select mdid from md", ",");
		
		JToolBar tb = new JToolBar();
		tb.addPropertyChangeListener(new OrientationListener());
		tb.setName("Main");
		aRefreshAction.add(tb);
		aSelectAction.add(tb);
		aValueMinAction.add(tb);
		aSaveAllAction.add(tb);
		tb.addSeparator();
		aChartAction.add(tb);
		aStackAction.add(tb);
		tb.addSeparator();
		aCloseAction.add(tb);
		tb.add(Box.createGlue());
		aConfigureAction.add(tb, popConfigure);
		aSecuritiesAction.add(popConfigure);
		aPasteQuotesAction.add(popConfigure);
		aValueAllAction.add(popConfigure);
		add(tb, BorderLayout.NORTH);
		tb.setOrientation(SwingConstants.HORIZONTAL);
		
		aDeleteQuoteAction.add(popQuotes);
		
		statusbar = new StatusBar();
		getContentPane().add(statusbar, BorderLayout.SOUTH);
		
		// Initialize the filter and its selection fields
		filter = new Filter(mdid);
		// initDefaults reads filter.getMdid() through the outer field, so the filter must be
		// assigned first; populate_from_to needs its min and max dates, and toView runs last
		// because it selects indexes in the filled combos.
		filter.initDefaults();
		populate_from_to();
		populate_cbGrp();
		filter.toView();
				
		// Expand the portfolio tree by default
		ttPf = new JXTreeTable(pftree);
		ttPf.expandAll();
		
		// Configure the JFrame and the displayed fields
		thisWindow = this;
		setTitle("Portfolio");
		setName("JPortfolio");
		// Closing the frame goes through close(), so pending quote edits are offered for saving
		// and a failed save keeps the window open.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});

		JPanel pLeft = new JPanel(new GridBagLayout());
		JPanel pRight = new JPanel(new BorderLayout());
		JSplitPane split1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pLeft, pRight);
		split1.setName("split1");
		split1.setDividerLocation(0.75);
		split1.setResizeWeight(0);
		split1.setDividerSize(6);
		getContentPane().add(split1, BorderLayout.CENTER);
		FormLayout layout = new FormLayout("right:p, 4dlu, p",
				"p, 2dlu, p, 7dlu, p, 2dlu, p, 3dlu, p, 7dlu");
		PanelBuilder builder;
		CellConstraints cc;
		new FormDebugPanel();
		builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();		
		cc = new CellConstraints();
		builder.addSeparator("Select Portfolio", cc.xyw(1, 1, 3));
		builder.addLabel("Group by", cc.xy(1, 3));
		builder.add(cbGrp, cc.xy(3, 3));
		builder.addSeparator("Select Range", cc.xyw(1, 5, 3));
		builder.addLabel("Revenues since", cc.xy(1, 7));
		builder.add(cbFrom, cc.xy(3, 7));
		builder.addLabel("Market as of / Revenues up to", cc.xy(1, 9));
		builder.add(cbTo, cc.xy(3, 9));
		pColl.add(builder.getPanel(), BorderLayout.CENTER);
		// The filter range starts hidden; Select toggles it and Refresh hides it again.
		pColl.setCollapsed(true);
		pLeft.add(pColl, JDoc.gridBagFactory(0, 0, 0, 0, true, true, 1));
		
		layout = new FormLayout("fill:200dlu:grow",
		"fill:50dlu:grow");
		builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();		
		cc = new CellConstraints();
		builder.add(new JScrollPane(ttPf), cc.xy(1, 1));
		pLeft.add(builder.getPanel(), JDoc.gridBagFactory(0, 1, 1, 1, true, true, 1));

		pRight.add(tp, BorderLayout.CENTER);
		layout = new FormLayout("fill:200dlu:grow",
		"fill:50dlu:grow");
		builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();		
		cc = new CellConstraints();
		builder.add(pPieChart = new JPanel(new BorderLayout()), cc.xy(1, 1));
		tp.addTab("Portfolio Chart", null, builder.getPanel(), "Chart by Group and Security");
		
		// Create a split pane for the detail lines
		JPanel pTop = new JPanel(new BorderLayout());
		JPanel pBot = new JPanel(new BorderLayout());
		pBot.setBorder(BorderFactory.createEmptyBorder());
		JSplitPane split2 = new JSplitPane(JSplitPane.VERTICAL_SPLIT, pTop, pBot);
		split2.setBorder(BorderFactory.createEmptyBorder());
		split2.setName("split2");
		split2.setDividerLocation(0.45);
		split2.setResizeWeight(0);
		split2.setDividerSize(6);
		tp.addTab("Transactions", null, split2, "Transactions and Revenues");

		layout = new FormLayout("fill:75dlu:grow",		"p, 2dlu, fill:50dlu:grow");
		builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();		
		cc = new CellConstraints();
		builder.addTitle("Transactions", cc.xy(1, 1));
		// configure_spDoc and configure_spRev create tabDoc and tabRev, which the tree selection
		// listener set up in configure_ttPf scrolls.
		configure_spDoc();
		builder.add(spDoc, cc.xy(1, 3));
		pTop.add(builder.getPanel());
				
		configure_ttPf();				
		
		layout = new FormLayout("fill:75dlu:grow",		"p, 2dlu, fill:50dlu:grow");
		builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();		
		cc = new CellConstraints();
		builder.addTitle("Revenues", cc.xy(1, 1));
		configure_spRev();
		builder.add(spRev, cc.xy(1, 3));
		pBot.add(builder.getPanel());

		layout = new FormLayout("p, 4dlu, fill:p:grow, 4dlu, p, 4dlu, p",
				"p, 2dlu, p, 7dlu, fill:50dlu:grow");
		builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();		
		cc = new CellConstraints();
		builder.add(rbQsecu, cc.xy(1, 1));
		builder.add(cbQsecu, cc.xyw(3, 1, 3));
		builder.add(rbQdate, cc.xy(1, 3));
		builder.add(dtQdate, cc.xy(3, 3));
		builder.add(new JButton(aCreateListAction), cc.xy(5, 3));
		configure_rb();
		configure_spVw();
		builder.add(spVw, cc.xyw(1, 5, 7));
		// Added third, so the Quotes tab has index 2, the value set_enabled tests to enable
		// Prepare List.
		tp.addTab("Quotes", null, builder.getPanel(), "Enter quotes");
		configure_tp();

		populate_cbSecurity();
		populate_cbQsecu();
		// Restores the window bounds that close() stored under this name; refresh then performs
		// the first portfolio read on a worker thread.
		Prefs.getWindow(JPortfolio.thisWindow, JPortfolio.thisWindow.getName());
		refresh();
	}

	private Component layoutPortfolioChart()
	{
		// Sums market values by security text, so rows sharing a text become one slice; e.g. two
		// rows with text X worth 100 and 50 give one slice of 150. Rows with a zero value are left
		// out, so the pie has no empty slices.
		DefaultPieDataset dataset = new DefaultPieDataset();
		for (int i=0;i<pf.getRowCount();i++) {
			PF_Row p = pf.getList().get(i);
			if (PF_Row.isZero(p.getVaMvalue())) {
				continue;
			}
			BigDecimal currentValue = new BigDecimal(0);
			if (dataset.getKeys().contains(p.getVaText())) {
				currentValue = (BigDecimal)dataset.getValue(p.getVaText());
			}
			dataset.setValue(p.getVaText(), p.getVaMvalue().add(currentValue));
		}
		JFreeChart chart = ChartFactory.createPieChart("", dataset, true, true, false);
		ChartUtilities.applyCurrentTheme(chart);
		chart.setBackgroundPaint(pPieChart.getBackground());
		PiePlot plot = (PiePlot)chart.getPlot();
		// Slice labels are switched off; tooltips show name, value and share, e.g. "X: 150
		// (60.0%)" when the pie totals 250.
		plot.setLabelGenerator(null);
		plot.setLabelFont(new Font("SansSerif", Font.PLAIN, 10));
		plot.setNoDataMessage("No data available");
		plot.setLabelGap(0.02);
		PieToolTipGenerator generator = new StandardPieToolTipGenerator("{0}: {1} ({2})", new DecimalFormat("#,##0"), new DecimalFormat("0.0%"));
		plot.setToolTipGenerator(generator);
		// Colours are drawn anew on every build, so slices change colour at each refresh.
		for (int i = 0; i < plot.getDataset().getItemCount(); i++) {
			plot.setSectionPaint(i, JGui.randomColor());
		}
		return new ChartPanel(chart);
	}
	
	
	public final void refresh()
	{
		// The read runs off the event thread so the window stays responsive while the portfolio
		// loads; all Swing changes are posted back to the event thread.
		Thread worker = new Thread() {
			public void run() {
				statusbar.setMessage("Reading portfolio...");
				try {
					setCursor(new Cursor(Cursor.WAIT_CURSOR));
					// Uses the filter values last copied by toModel, not the current combo
					// selections.
					pf.read(filter.getMdid(), filter.getGrp(), filter.getFrom(), filter.getTo());
					// The tree, its expansion and the chart panel are changed on the event thread.
					SwingUtilities.invokeAndWait(new Runnable(){
						public void run()
						{
							pftree.read();
							ttPf.expandAll();
							// Removes the previous chart, if any, so only one chart sits in the
							// panel's centre.
							BorderLayout layout = (BorderLayout)pPieChart.getLayout();
							Component c = layout.getLayoutComponent(BorderLayout.CENTER);
							if (c!=null) {
								pPieChart.remove(c);
							}
							pPieChart.add(layoutPortfolioChart(), BorderLayout.CENTER);
						}
					});
					// Runs only after invokeAndWait has returned, so "Done" appears after the tree
					// and chart were rebuilt.
					statusbar.setMessage("Done");
					SwingUtilities.invokeLater(new Runnable(){
						public void run()
						{
							repaint();
						}					
					});
				}
				catch (Exception e) {
					// Failures are only printed; the cursor is still reset in finally.
					e.printStackTrace();
				}
				finally {
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			}
		};
		worker.setName("refresh portfolio");
		worker.start();
	}

	private void configure_ttPf()
	{
		ttPf.setName("ttVa");
		ttPf.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		// Columns stay as configured here even when the model reports structure changes.
		ttPf.setAutoCreateColumnsFromModel(false);
		ttPf.getColumnExt(0).setPreferredWidth(100);
		ttPf.setRowSelectionAllowed(true);
		ttPf.getColumnExt(1).setCellRenderer(new QuantityRenderer());
		ttPf.getColumnExt(1).setPreferredWidth(30);
		// Column 1 uses QuantityRenderer; every column from 2 up to the model's column count uses
		// AmountRenderer.
		for (int i=2;i<pftree.getColumnCount(); i++) {
			ttPf.getColumnExt(i).setCellRenderer(new AmountRenderer());
			ttPf.getColumnExt(i).setPreferredWidth(30);
		}
		ttPf.setRootVisible(true);
		ttPf.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e)
			{
				// Each selection change reloads transactions and revenues for the selected row's
				// vaid, or for -1 when the selection is cleared, and scrolls both lists to their
				// last row.
				TreePath path = ttPf.getTreeSelectionModel().getSelectionPath(); 
				if (path != null) {
					PF_Row p = (PF_Row) path.getLastPathComponent();
					sel_vaid = p.getVaID();
				}
				else {
					sel_vaid = -1;
				}
				doc.read(sel_vaid);
				JDoc.scrollToCenter(tabDoc, doc.getRowCount()-1, 0);
				rev.read(sel_vaid);
				JDoc.scrollToCenter(tabRev, rev.getRowCount()-1, 0);
				// Only a real selection moves the quotes security selector; clearing the selection
				// leaves it unchanged.
				if (sel_vaid>-1) {
					cbQsecu.setSelectedValue(sel_vaid);
				}
				set_enabled();
			}
		});


		ttPf.addMouseListener(new MouseAdapter() {		
			public void mouseClicked(MouseEvent e)
			{
				super.mouseClicked(e);
				if (e.getClickCount() == 2) {
					e.getModifiers();
				}
			};
		});
		
		// Bold is applied to cells outside the tree column in rows that have children, so group
		// rows stand out from single securities.
		ttPf.addHighlighter(new AbstractHighlighter(new HighlightPredicate() {

			@Override
			public boolean isHighlighted(Component renderer,
					ComponentAdapter adapter)
			{
				if (! adapter.isHierarchical() && ! adapter.isLeaf()) {
					return true;
				}
				return false;
			}
			
		}) {

			@Override
			protected Component doHighlight(Component renderer,
					ComponentAdapter adapter)
			{
				Font f = renderer.getFont().deriveFont(Font.BOLD);
				renderer.setFont(f);
				return renderer;
			}
		});

		ttPf.setComponentPopupMenu(popConfigure);
		ttPf.packAll();
	}

	private void configure_spDoc()
	{
		tabDoc = new JXTable(doc);
		tabDoc.setName("tabDoc");
		tabDoc.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		tabDoc.setShowHorizontalLines(false);
		tabDoc.putClientProperty("terminateEditOnFocusLost", true);
		tabDoc.getColumnModel().getColumn(2).setCellRenderer(new QuantityRenderer());
		tabDoc.getColumnModel().getColumn(3).setCellRenderer(new AmountRenderer());
		tabDoc.getColumnModel().getColumn(4).setCellRenderer(new AmountRenderer());
		tabDoc.setFillsViewportHeight(true);
		tabDoc.addMouseListener(new MouseAdapter() {
				
				public void mouseClicked(MouseEvent e)
				{
					if (e.getClickCount() == 2) {
						// Requires a double click with exactly the left button mask, so a double
						// click while holding Shift or Ctrl does not navigate.
						if (e.getModifiers() == MouseEvent.BUTTON1_MASK) {
							gotosearch();
						}
					}
				}

			});
		spDoc = new JScrollPane(tabDoc);
	}
	
	
	private void gotosearch()
	{
		// Runs on a new thread; the selected view row is converted to a model row and its blid,
		// bzid and date are handed to the JDoc window's gotosearch.
		Thread worker = new Thread() {
			@Override
			public void run()
			{
				int row = tabDoc.convertRowIndexToModel(tabDoc.getSelectedRow());
				if (row>-1) {
					PFdoc_Row r = doc.getList().get(row);
					JDoc.getWindow().gotosearch(r.getBlid(), r.getBzid(), r.getBldat());
				}
			}
		};
		worker.start();
	}
	
	
	private void configure_spRev()
	{
		tabRev = new JXTable(rev);
		tabRev.setName("tabRev");
		tabRev.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		tabRev.setShowHorizontalLines(false);
		tabRev.putClientProperty("terminateEditOnFocusLost", true);
		tabRev.getColumnModel().getColumn(2).setCellRenderer(new AmountRenderer());
		tabRev.setFillsViewportHeight(true);
		spRev = new JScrollPane(tabRev);
	}
	
	private void configure_spVw()
	{
		tabVw = new JXTable(vw)
		{
			public Component prepareEditor(TableCellEditor editor, int row, int column)
			{
				// Selecting all existing text means typing into a cell replaces the value instead
				// of appending to it.
				Component c = super.prepareEditor(editor, row, column);
				if (c instanceof JTextComponent) {
					((JTextComponent)c).selectAll();
				}
				return c;
			}
			public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend)
			{
				// Moving to another row is refused while the current row is dirty and fails
				// vw.isValid; the error stays in the status bar and the selection keeps its row.
				if (rowIndex == JPortfolio.this.tabVw.getSelectedRow() || JPortfolio.this.validVw()) {
					super.changeSelection(rowIndex, columnIndex, toggle, extend);
					
				}
				// Delete Quote follows whether a row is selected, and the quotes security selector
				// follows the selected row's security.
				aDeleteQuoteAction.setEnabled(JPortfolio.this.tabVw.getSelectedRow()>-1);
				if (JPortfolio.this.tabVw.getSelectedRow()>-1) {
					VW_Row v = vw.getList().get(rowIndex);
					cbQsecu.setSelectedValue(v.getVaid());
				}
			}
			public boolean isCellEditable(int rowIndex,int vColIndex)
			{
				// Column 2 is never editable, and rows whose security is flagged as calculated are
				// read-only in every column.
				if (vColIndex==2) {
					return false;
				}
				VW_Row v = vw.getList().get(rowIndex);
				if (v.isVacalculated()) {
					return false;
				}
				return true;
			}
		};
		tabVw.setName("tabVw");
		tabVw.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		tabVw.setShowHorizontalLines(false);
		tabVw.putClientProperty("terminateEditOnFocusLost", true);
		tabVw.setFillsViewportHeight(true);
		tabVw.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tabVw.setCellSelectionEnabled(true);
		// Tab is watched so that leaving the last cell of the last row can append a new row.
		tabVw.addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent e)
			{
				tabbingVw(e);
			}			
		});
		// Column 0 edits dates with a date picker and column 1 picks a security from cbSecurity;
		// column 3 shows four decimals.
		tabVw.getColumnModel().getColumn(0).setCellEditor(new DatePickerCellEditor());
		tabVw.getColumnModel().getColumn(1).setCellEditor(new JDBComboBoxEditor(cbSecurity));
		tabVw.getColumnModel().getColumn(3).setCellRenderer(new Number4DigitsRenderer());
		tabVw.setComponentPopupMenu(popQuotes);
		spVw = new JScrollPane(tabVw);
	}
	
	/**
	 * Returns true when no row is selected or the selected row is clean or valid; only a dirty row
	 * that fails vw.isValid shows vw.getError() and returns false. A passing check clears any
	 * earlier status message.
	 */
	private boolean validVw()
	{
		boolean result = true;
		int sel = tabVw.getSelectedRow();
		if (sel>-1) {
			VW_Row v = vw.getList().get(sel);
			if (v.isDirty() && !vw.isValid(sel)) {
				statusbar.setError(vw.getError());
				result = false;
			}
			else {
				statusbar.clear();
				result = true;
			}
		}
		return result;
	}

	private void tabbingVw(KeyEvent e)
	{
		if (e.getKeyCode() != KeyEvent.VK_TAB) return;
		int row = tabVw.getSelectedRow();
		int col = tabVw.getSelectedColumn();
		// Tab on column 3 of the last row appends an empty row, but only after the current row
		// validates; Tab anywhere else is left to the table.
		if (col == 3 && row == vw.getRowCount()-1) {
			if (validVw()) {
				vw_add();
				statusbar.setMessage("Done");
			}
		}
	}

	
	private int getRow(JTable tab)
	{
		return tab.convertRowIndexToModel(tab.getSelectedRow());
	}
	
	/**
	 * Both security combos list unlocked securities ordered by text, with vaid as the value
	 * returned by getSelectedValue.
	 */
	private void populate_cbSecurity()
	{
		cbSecurity.setSQL("select vatext, vaid from va where valocked=false order by vatext");
		// The previous value is restored in finally, so an exception from read still leaves
		// PFscrolling as it was and nested callers keep their state.
		boolean old = PFscrolling;
		PFscrolling = true;
		try {
			cbSecurity.read();
		}
		finally {
			PFscrolling = old;
		}
	}
	
	private void populate_cbQsecu()
	{
		cbQsecu.setSQL("select vatext, vaid from va where valocked=false order by vatext");
		boolean old = PFscrolling;
		PFscrolling = true;
		try {
			cbQsecu.read();
		}
		finally {
			PFscrolling = old;
		}
	}
	
	
	/**
	 * Options come from pf.getLabels(); the selected index is what Filter stores as grp.
	 */
	private void populate_cbGrp()
	{
		cbGrp.removeAllItems();
		for (String label: pf.getLabels()) {
			cbGrp.addItem(label);
		}
	}


	private void configure_rb()
	{
		ButtonGroup group = new ButtonGroup();
		group.add(rbQdate);
		group.add(rbQsecu);
		// By-date is the default mode, so the date lookup below drives the first quotes load
		// through the date listener.
		rbQdate.setSelected(true);
		rbQsecu.addItemListener(new ItemListener(){

			@Override
			public void itemStateChanged(ItemEvent e)
			{
				// Each mode change first saves, or offers to save, pending quote edits and then
				// reloads the table for the new mode.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					saveAll();
					vw_read();
					set_enabled();
				}
			}
		});
		rbQdate.addItemListener(new ItemListener(){

			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if (e.getStateChange() == ItemEvent.SELECTED) {
					saveAll();
					vw_read();
					set_enabled();
				}
			}
		});
		cbQsecu.addItemListener(new ItemListener(){

			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if (e.getStateChange() == ItemEvent.SELECTED) {
					// A new security only reloads the table in by-security mode; in by-date mode
					// the combo just follows table selections.
					if (JPortfolio.this.rbQsecu.isSelected()) {
						saveAll();
						vw_read();
						set_enabled();
					}
				}
			}
		});
		dtQdate.addPropertyChangeListener(new PropertyChangeListener()
				{
					@Override
					public void propertyChange(PropertyChangeEvent e)
					{
						if ("date".equals(e.getPropertyName())) {
							// Only the "date" property counts, and only in by-date mode.
							if (rbQdate.isSelected()) {
								dtQdate.setDate(JDoc.no1970(dtQdate.getDate()));
								saveAll();
								vw_read();
								set_enabled();
							}
						}
					}
				});
		// The initial date comes from vw.getLastTradedYahoo on a background thread and is set on
		// the event thread; the resulting date change then triggers the first quotes load.
		Thread worker = new Thread() {
			@Override
			public void run()
			{
				final Date dt = vw.getLastTradedYahoo("NESN.VX");
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run()
					{
						dtQdate.setDate(dt);
					}
				});
			}
		};
		worker.setName("yahoo last trading day");
		worker.start();
	}
	
	private void vw_read()
	{
		if (rbQsecu.isSelected()) {
			// The where clause is built from the selected vaid, or from the picked date formatted
			// by PF_Row.formatSQLdate; with no date set nothing is read.
			vw.read("where vw.vaid="+cbQsecu.getSelectedValue());
		}
		else {
			if (dtQdate.getDate() == null) {
				return;
			}
			vw.read(("where vw.vwdat='"+PF_Row.formatSQLdate(dtQdate.getDate())+"'"));
		}
		// An empty result gets one blank row, so there is always a row to type into.
		if (vw.getRowCount() == 0) {
			vw_add();
		}
		JDoc.scrollToCenter(tabVw, vw.getRowCount()-1, 0);
		// Reloading allows Prepare List again for the newly loaded list.
		listbuttonpressed = false;
	}
	
	private void vw_add()
	{
		// The new blank row is prefilled with the current date in by-date mode, or with the
		// current security in by-security mode.
		if (rbQdate.isSelected()) {
			vw.addEmptyRow(dtQdate.getDate());
		}
		else {
			vw.addEmptyRow(cbQsecu.getSelectedValue());
		}		
	}


	private void set_enabled()
	{
		// Index 0 of cbQsecu is not counted as a security, so Chart and Paste quotes need an index
		// above 0.
		aChartAction.setEnabled(cbQsecu.getSelectedIndex()>0);
		// Prepare List needs all of: not yet pressed for this list, the Quotes tab (index 2)
		// showing, by-date mode and a date set.
		boolean cl = (!listbuttonpressed) && (tp.getSelectedIndex() == 2) && ((rbQdate.isSelected()) & (dtQdate.getDate() != null));
		aCreateListAction.setEnabled(cl);
		boolean pq = (rbQsecu.isSelected()) && (cbQsecu.getSelectedIndex()>0);
		aPasteQuotesAction.setEnabled(pq);
	}


	private void configure_tp()
	{
		tp.addChangeListener(new ChangeListener(){
		    public void stateChanged(ChangeEvent evt)
		    {
		       JTabbedPane pane = (JTabbedPane)evt.getSource();
		       pane.getSelectedIndex();
		       // Switching tabs re-evaluates the enabled actions, because Prepare List depends on
		       // the Quotes tab being shown.
		       set_enabled();
		    }
		});
	}


	private void populate_from_to()
	{
		cbFrom.removeAllItems();
		cbTo.removeAllItems();
		// Lists one period per month from minPofo's month up to maxPofo's month, oldest first, in
		// both combos; Filter counts its from and to offsets back from the end of this list.
		// initDefaults keeps minPofo no later than now and maxPofo no earlier than now, so the
		// loop reaches smax.
		Calendar c = new GregorianCalendar();
		c.setTime(filter.getMinPofo());
		c.set(Calendar.DATE, 1);
		String smax = PF_Row.formatPeriod(filter.getMaxPofo());
		String s;
		do {
			s = PF_Row.formatPeriod(c.getTime());
			cbFrom.addItem(s);
			cbTo.addItem(s);
			c.add(Calendar.MONTH, 1);
		} while (!s.equals(smax));
	} // populate_from_to

	
	private void valueMin()
	{
		Thread worker = new Thread() {
			public void run() {
				// Values maxPofo's month first, then each earlier month for as long as value
				// reports that the previous month needs it too; e.g. if the latest month returns
				// true and the one before returns false, exactly two months are valued.
				Calendar c = new GregorianCalendar();
				c.setTime(filter.getMaxPofo());
				boolean doPrevious = true;
				while (doPrevious) {
					doPrevious = value(c.getTime());
					c.add(Calendar.MONTH, -1);					
				}
				// enableValue and refresh both post their Swing work, so they can be called from
				// this worker thread.
				enableValue();
				refresh();
				statusbar.setMessage("Valuing completed");
			}
		};
		worker.start();
	}
	
	private void valueAll()
	{
		Thread worker = new Thread() {
			public void run() {
				Calendar c = new GregorianCalendar();
				c.setTime(filter.getMaxPofo());
				// Months are valued from maxPofo's month down to minPofo's month.
				while (BL_Row.getBlPeriod(c.getTime()) >= BL_Row.getBlPeriod(filter.getMinPofo())) {
					// Unlike valueMin, the result of value is ignored, so every month in the range
					// is rebuilt.
					value(c.getTime());
					c.add(Calendar.MONTH, -1);					
				}
				enableValue();
				refresh();
				statusbar.setMessage("Valuing completed");
			}
		};
		worker.start();
	}

	/** Enables Value and Value all again, on the event thread, once a valuation has finished. */
	private void enableValue()
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				aValueAllAction.setEnabled(true);
				aValueMinAction.setEnabled(true);
			}
		});
	}
	
	/**
	 * Recreates the valuation documents of the given month.
	 * @param month the month to be valued
	 * @return true if the previous month needs to be valued as well
	 */
	private boolean value(Date month)
	{
		statusbar.setMessage("Valuing "+PF_Row.formatPeriod(month)+"...");		
		boolean doPrevious = false;
		// period is compared below with year*100 plus the 1-based month.
		int period = BL_Row.getBlPeriod(month);
		int last_mdid = -1;
		int last_ertrag = -1;
		int blid = -1;

		Calendar cal = new GregorianCalendar();
		// For the current month the document date is today; for any other month it is that month's
		// last day. cal.set takes a 0-based month, so period%100 addresses the first of the
		// following month and one day back lands on the period's last day; e.g. month 3 sets index
		// 3 (April) and steps back to the 31st of March.
		if (cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH)+1 != period) {
			cal.set(period/100, period%100, 1);
			cal.add(Calendar.DATE, -1);
		}
		Date bldat = cal.getTime();

		BigDecimal sum = BigDecimal.ZERO;
		
		BL_Model bl = new BL_Model();
		BZ_Model bz = new BZ_Model();
		
		PFwiz_Model pfwiz = new PFwiz_Model();
		PFwiz_Row p = null;
		// pfwiz rows for the month provide mdid, revenue, text, koid, ertrag and a flag telling
		// whether the previous month is in order.
		pfwiz.read(month);

		try {
			// All deletes and inserts for the month run in one transaction, so a failure rolls the
			// month back to its earlier valuation documents.
			DBAccess.getConn().setAutoCommit(false);

			// Delete previous valuation documents of this period
			String sql = "delete from bz where blid in (select blid from bl where blwiz='D' and blperiod=#period)";
			sql = sql.replace("#period", String.valueOf(period));
			// Items are deleted before their documents because this delete finds them through bl.
			DBAccess.execute(sql);
			sql = "delete from bl where blwiz='D' and blperiod=#period";
			sql = sql.replace("#period", String.valueOf(period));
			DBAccess.execute(sql);

			for (int i=0;i<pfwiz.getRowCount(); i++) {
				p = pfwiz.getList().get(i);			
				// A new document starts whenever mdid differs from the previous row, so rows of
				// one mdid must be adjacent to land in one document. On the first row bz is still
				// empty, so the call saves nothing and only clears.
				if (p.getMdid() != last_mdid) {
					// First save the previous BL
					value_offset_and_save(sum, bz, bl, last_ertrag);
					last_mdid = p.getMdid();
					last_ertrag = p.getErtrag();
					// The key is fetched before saving so the items added below can point at this
					// blid.
					blid = DBAccess.getKey();
					BL_Row doc = new BL_Row(blid, 0, p.getMdid(), bldat, "", 0, false, 'D', 0, "", BigDecimal.ZERO, "");
					doc.setBlText("-v");
					bl.clear();
					bl.getList().add(doc);
					sum = BigDecimal.ZERO;
				}
				BigDecimal rev = p.getRevenue();
				// Zero revenues add no item; if every row of an mdid has zero revenue,
				// value_offset_and_save finds bz empty and saves no document for it.
				if (!BZ_Row.isZero(rev)) {
					BZ_Row item = new BZ_Row(0, 0, blid, BigDecimal.ZERO, BigDecimal.ZERO, p.getVatext(), p.getKoid(), "", "");
					item.setBzBetrag(rev);
					bz.getList().add(item);
					sum = sum.add(rev);
				}
				// One row whose previous month is not in order is enough to ask the caller to
				// value the previous month as well.
				if (!p.isPreviousOK()) {
					doPrevious = true;
				}
			}
			// Save the last one
			if (p != null) value_offset_and_save(sum, bz, bl, p.getErtrag());
			// Reached only when every step succeeded; with no pfwiz rows p stays null, nothing is
			// inserted and only the deletes are committed.
			DBAccess.getConn().commit();
		}
		catch (SQLException e) {
			e.printStackTrace();
			System.err.println("Transaction is being rolled back");
			try {
				DBAccess.getConn().rollback();
			}
			catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
		finally {
			try {
				// Auto-commit is restored in finally, whether commit or rollback ran.
				DBAccess.getConn().setAutoCommit(true);
			}
			catch (SQLException e) {
				e.printStackTrace();
			}			
		}
		return doPrevious;
	}

	
	private void value_offset_and_save(BigDecimal sum, BZ_Model bz, BL_Model bl, int koid)
	{
		// Saves the document, then adds a balancing item with the negated sum on account koid so
		// the document's items total zero; e.g. revenues 120 and -20 give sum 100 and an offset of
		// -100. Both models are cleared afterwards in either case, ready for the next mdid.
		if (bz.getRowCount() > 0) {
			bl.save(getWindow());
			// Offset item for the sum of the revenues
			BL_Row doc = bl.getList().get(0);
			BZ_Row item = new BZ_Row(0, 0, doc.getBlID(), BigDecimal.ZERO, BigDecimal.ZERO, "", koid, "", "");
			item.setBzBetrag(sum.negate());
			bz.getList().add(item);
			bz.save(getWindow());
		}
		bz.clear();
		bl.clear();
	}

	
	class RefreshAction extends ActionItem
	{
		public RefreshAction()
		{
			super(
				"Refresh",
				"Refresh all data",
				"open_icon_library/actions/view-refresh-3.png");
		}

		public void actionPerformed(ActionEvent e)
		{
			// Hides the filter range and copies its combo selections into the filter before
			// reading, so Refresh is what applies a newly chosen range.
			pColl.setCollapsed(true);
			filter.toModel();
			refresh();
		}
	}

	class CloseAction extends ActionItem
	{
		public CloseAction()
		{
			super(
				"Close",
				"Close window",
				"crystal_project/actions/agt_stop.png");
			setEnabled(true);
		}

		public void actionPerformed(ActionEvent e)
		{
			close();
		}
	}

	class ChartAction extends ActionItem
	{
		public ChartAction()
		{
			super(
				"Chart",
				"Create a chart for the security selected on the quotes tab",
				"open_icon_library/actions/office-chart-bar.png");
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e)
		{
			filter.toModel();
			// An open chart window is reinitialised for the current security and mdids instead of
			// opening a second one.
			if (JSecChart.getWindow() == null) {
				JSecChart frame = new JSecChart(cbQsecu.getSelectedValue(), JPortfolio.this.filter.getMdid(), (String) JPortfolio.this.cbQsecu.getSelectedItem());
				frame.setVisible(true);
				frame.toFront();
			}
			else {
				JSecChart.getWindow().initialize(cbQsecu.getSelectedValue(), filter.getMdid(), (String) JPortfolio.this.cbQsecu.getSelectedItem());
				JSecChart.getWindow().refresh();
				JSecChart.getWindow().requestFocus();
			}
		}
	}

	class SecHistAction extends ActionItem
	{
		public SecHistAction()
		{
			super(
				"History",
				"Create a portfolio history chart",
				"open_icon_library/actions/office-chart-bar.png");
			setEnabled(true);
		}

		public void actionPerformed(ActionEvent e)
		{
			filter.toModel();
			// An open history window is reinitialised for the current mdids instead of opening a
			// second one.
			if (JSecHistory.getWindow() == null) {
				JSecHistory frame = new JSecHistory(filter.getMdid());
				frame.setVisible(true);
				frame.toFront();
			}
			else {
				JSecHistory.getWindow().initialize(filter.getMdid());
				JSecHistory.getWindow().refresh();
				JSecHistory.getWindow().requestFocus();
			}
		}
	}


	class SelectAction extends ActionItem
	{
		public SelectAction()
		{
			super (
				"Select",
				"Advanced selections",
				"open_icon_library/actions/document-open-5.png");
		}

		public void actionPerformed(ActionEvent e)
		{
			pColl.setCollapsed(!pColl.isCollapsed());
		}
	}

	class ValueMinAction extends ActionItem
	{
		public ValueMinAction()
		{
			super (
				"Value",
				tip,
				"crystal_project/apps/kspread.png");
		}

		/**
		 * '#' is replaced by the formatted month of maxPofo in setTooltip, which Filter.toView and
		 * toModel call.
		 */
		static final String tip = "Value # and earlier while necessary";
		
		public void actionPerformed(ActionEvent e)
		{
			// Pending quote edits are saved before valuing; both valuation actions stay disabled
			// until enableValue runs after the worker has finished.
			post_recent_changes();
			saveAll();
			aValueAllAction.setEnabled(false);
			aValueMinAction.setEnabled(false);
			statusbar.setMessage("Valuing...");
			valueMin();
		}
		
		public void setTooltip()
		{
			super.setTooltip(tip.replace("#", PF_Row.formatPeriod(filter.getMaxPofo())));
		}
		
	}

	class ValueAllAction extends ActionItem
	{
		public ValueAllAction()
		{
			super (
				"Value all",
				"Value all months",
				"crystal_project/apps/kspread.png");
		}

		public void actionPerformed(ActionEvent e)
		{
			post_recent_changes();
			saveAll();
			aValueAllAction.setEnabled(false);
			aValueMinAction.setEnabled(false);
			statusbar.setMessage("Valuing...");
			valueAll();
		}
	}

	class CreateListAction extends ActionItem
	{
		public CreateListAction()
		{
			super (
				"Prepare List",
				"Prepare a list of quotes for all tracked securities",
				"crystal_project/actions/appointment.png");
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e)
		{
			// Remove an empty record on screen, if it exists
			if (vw.getList().size() == 1) {
				VW_Row v = vw.getList().get(0);
				// A single row that is neither stored nor edited is the placeholder added by
				// vw_read, and it is dropped so the list holds only real securities.
				if ((!v.isOnDisk()) && (!v.isDirty())) {
					vw.delete(0);
				}
			}
			// Selects tracked, non-calculated securities with their currency text and ticker that
			// have no quote yet on the chosen date, ordered by type and text; each becomes an
			// empty row for that date.
			String s = "select va.vaid, va.vatext, curr.vatext, va.vaticker from va left outer join va curr on va.vavaluta=curr.vaid where va.vacalculated=false and va.vatracked=true and va.vaid not in (select vaid from vw where vwdat=':vwdat') order by va.vatyp, va.vatext";
			s = s.replace(":vwdat", PF_Row.formatSQLdate(dtQdate.getDate()));
			ResultSet rs = DBAccess.getResult(s);
			try {
				while (rs.next()) {
					vw.addEmptyRow(dtQdate.getDate(), rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4));
				}
			}
			catch (SQLException e1) {
				e1.printStackTrace();
			}
			// Disabled until the next vw_read, so the same securities are not appended twice.
			listbuttonpressed = true;
			setEnabled(false);
			vw.getQuoteYahoo();
		}
	}

	class SaveAllAction extends ActionItem
	{
		public SaveAllAction()
		{
			super(
				"Save",
				"Save all changes",
				"crystal_project/actions/filesave.png");
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			post_recent_changes();
			// Saving proceeds only when the selected row validates; setting the save flag makes
			// saveAll write without asking.
			if (validVw()) {
				AbstractModel.setSaveNow(true);
				saveAll();
			}
		}
	}

	/**
	 * Commits an open cell edit into vw; it runs before saving, valuing or closing.
	 */
	private void post_recent_changes()
	{
		if (tabVw.getCellEditor() != null) {
			tabVw.getCellEditor().stopCellEditing();
		}
	}

	public boolean saveAll()
	{
		// Without a pending save request, vw.askSave decides, and its answer becomes the flag.
		if (! AbstractModel.getSaveNow()) {
			AbstractModel.setSaveNow(vw.askSave(getWindow()));
		}
		if (AbstractModel.getSaveNow()) {
			// Reset the save flag
			AbstractModel.setSaveNow(false);
			try {
				// The whole quotes save is one transaction; on failure it is rolled back, the
				// message is shown and false is returned with the edits still in vw.
				DBAccess.getConn().setAutoCommit(false);
				vw.save(getWindow());
				DBAccess.getConn().commit();
			}
			catch (SQLException e) {
				e.printStackTrace();
				statusbar.setError(e.getMessage());
				try {
					DBAccess.getConn().rollback();
				}
				catch (SQLException e1) {
					e1.printStackTrace();
				}
				return false;
			}
			finally {
				try {
					DBAccess.getConn().setAutoCommit(true);
				}
				catch (SQLException e) {
					e.printStackTrace();
				}
				AbstractModel.setSaveNow(false);
			}
		}
		// Rows still dirty here were not saved, so they are reported as discarded and the list is
		// reloaded from the database to drop them.
		if (vw.firstDirty() >-1) {
			statusbar.setError("Changes have been discarded");
		}
		else {
			statusbar.setMessage("Done");
		}
		if (vw.firstDirty() >-1) {
			vw_read();
		}
		// Only a rolled-back save returns false; otherwise close() stores the window position and
		// disposes it.
		return true;
	}

	
	class SecuritiesAction extends ActionItem
	{
		public SecuritiesAction()
		{
			super(
				"Securities...",
				"Configure securities",
				"crystal_project/actions/run_bounding.png");
		}

		public void actionPerformed(ActionEvent e)
		{
			// Opens the securities dialog on the security selected in the tree, or with -1 when
			// none is selected.
			JSecurities securities = new JSecurities(JPortfolio.thisWindow, sel_vaid);
			securities.setVisible(true);
		}
	}

	/**
	 * Holds the portfolio selection: grp is an index into cbGrp, and from and to count months back
	 * from maxPofo's month. toView and toModel copy these to and from the combos, so readers see
	 * the values of the last toModel call.
	 */
	class Filter
	{
		private final String mdid;
		private int	grp;
		private int	from;
		private int	to;
		/** min portfolio date */
		private Date minPofo = new Date();
		/** max portfolio date */
		private Date maxPofo = new Date();
		

		private Filter(String mdid)
		{
			this.mdid = mdid;
		}
		
		public void initDefaults()
		{
			// Finds the earliest and latest document date on accounts of kind 'P' for the selected
			// mdids; the mdid list is inserted as text into the "in" clause.
			String sql = "select min(bldat), max(bldat) from va left outer join bz on va.vatext=bz.bztext "+
						"   join ko on ko.koid=bz.koid "+
						"   join bl on bl.blid=bz.blid  "+
						"  left outer join va curr on curr.vaid =va.vavaluta "+
  						"where ko.koart='P' and bl.mdid in (:mdid)";
			sql = sql.replace(":mdid", filter.getMdid());
			ResultSet rs = DBAccess.getResult(sql);
			try {
				if (rs.next()) {
					// With no such documents both dates keep the time the Filter was created and
					// are adjusted below.
					if (rs.getDate(1) != null) {
						minPofo = rs.getDate(1);
						maxPofo = rs.getDate(2);
					}
				}
				rs.close();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
			// Widens the range so it always reaches the current date: maxPofo becomes at least now
			// and minPofo at most now.
			if (maxPofo.before(new Date())) maxPofo = new Date();
			if (minPofo.after(new Date())) minPofo = new Date();
			Calendar c = Calendar.getInstance();
			c.set(Calendar.DAY_OF_MONTH, 1);
			from = 0;
			// from is increased, each step moving getFrom() one month earlier, until it no longer
			// lies after c, the first of the current month; to starts at the same offset and grp
			// at the first grouping.
			while (c.getTime().before(getFrom())) {
				from++;
			}
			to = from;
			grp = 0;
		}
		
		public void toView()
		{
			cbGrp.setSelectedIndex(grp);
			// The combos list the oldest month first, so an offset of n months back is index
			// count-n-1; e.g. 24 months with from=0 selects index 23, the latest month.
			cbFrom.setSelectedIndex(cbFrom.getItemCount()-from-1);
			cbTo.setSelectedIndex(cbTo.getItemCount()-to-1);
			aValueMinAction.setTooltip();
		}
		
		public void toModel()
		{
			grp = cbGrp.getSelectedIndex();
			// Inverse of toView: index count-1 gives offset 0, the latest month.
			from = cbFrom.getItemCount()-cbFrom.getSelectedIndex()-1;
			to = cbTo.getItemCount()-cbTo.getSelectedIndex()-1;
			aValueMinAction.setTooltip();
		}
		
		public String getMdid()
		{
			if ("".equals(mdid)) return "-1";
			return mdid;
		}
		
		public int getGrp()
		{
			return grp;
		}
		
		public Date getMinPofo()
		{
			return minPofo;
		}

		public Date getMaxPofo()
		{
			return maxPofo;
		}

		public Date getFrom()
		{
			// First day of the month that lies from months before maxPofo's month.
			Calendar c = new GregorianCalendar();
			c.setTime(maxPofo);
			c.add(Calendar.MONTH, -from);
			c.set(Calendar.DATE, 1);
			return c.getTime();
		}
		
		
		public Date getTo()
		{
			// Steps to the month after the target and sets day 0, which rolls back to the target
			// month's last day; e.g. to=0 gives the last day of maxPofo's month and to=1 the last
			// day of the month before.
			Calendar c = new GregorianCalendar();
			c.setTime(maxPofo);
			c.add(Calendar.MONTH, -to+1);
			c.set(Calendar.DATE, 0);
			return c.getTime();
		}
	}

	class ConfigureAction extends ActionItem
	{
		public ConfigureAction()
		{
			super(
					"Configure",
					"Configure",
					"open_icon_library/apps/system-settings.png");
		}
		
		/**
		 * The action itself does nothing; its entries sit in popConfigure.
		 */
		public void actionPerformed(ActionEvent e)
		{
		}
	}

	/**
	 * Delete the selected quote.
	 *
	 */
	class DeleteQuoteAction extends ActionItem
	{

		public DeleteQuoteAction()
		{
			super("Delete Quote", "Delete the selected quote", "crystal_project/actions/delete_table_row.png");
			setEnabled(false);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// Prepare a selection to display
			if (tabVw.getCellEditor() != null) {
				// An open edit is cancelled, so its typed value is not kept.
				tabVw.getCellEditor().cancelCellEditing();
			}
			// Switches to row selection so the whole row is highlighted while the dialog asks for
			// confirmation; cell selection is restored at the end whatever the answer.
			tabVw.setCellSelectionEnabled(false);
			tabVw.setRowSelectionAllowed(true);
			int row = tabVw.getSelectedRow();
			tabVw.setRowSelectionInterval(row, row);
			JDoc.scrollToCenter(tabVw, row, 0);
			statusbar.clear();
			int answer = JOptionPane.showConfirmDialog(JPortfolio.thisWindow, "Do you really want to delete the selected quote?", "Confirmation", JOptionPane.YES_NO_OPTION);
			if (answer == JOptionPane.YES_OPTION) {
				// After a successful delete the action disables itself until changeSelection
				// enables it for a new selection.
				if (vw.delete(tabVw.getSelectedRow())) {
					statusbar.setMessage("Quote deleted");
					setEnabled(false);
				}
				else {
					statusbar.setMessage("Nothing deleted");
				}
			}
			tabVw.setCellSelectionEnabled(true);
		}
	}
	
	/**
	 * Paste quotes into quotes list. A quote consists of two tab-separated fields date/quote. The date format uses
	 * two digits for day and month and four digits for year, separated by slashes, i.e. "dd/MM/yyyy".
	 *
	 */
	class PasteQuotesAction extends ActionItem
	{
		
		public PasteQuotesAction()
		{
			super("Paste quotes", "Paste quotes from clipboard", "crystal_project/actions/editpaste.png");
			setEnabled(false);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			String s = "";
			Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable clipData = c.getContents(this);
			if (clipData != null) {
				try {
					if (clipData.isDataFlavorSupported(DataFlavor.stringFlavor)) {
						s = (String) (clipData.getTransferData(DataFlavor.stringFlavor));
					}
				}
				catch (UnsupportedFlavorException ufe) {
					System.err.println("Flavor unsupported: " + ufe);
				}
				catch (IOException ioe) {
					System.err.println("Data not available: " + ioe);
				}
			}
			Date vwdat = null;
			// Every pasted quote is for the security chosen in cbQsecu; its currency text is
			// looked up once for all lines.
			int vaid = cbQsecu.getSelectedValue();
			String vatext = (String) cbQsecu.getSelectedItem();
			String currency = DBAccess.get("select va2.vatext from va left outer join va va2 on va.vavaluta=va2.vaid where va.vaid="+vaid);
			BigDecimal vwkurs = null;
			// Lines are split on LF or CRLF and columns on tab; col[0] is parsed as dd/MM/yyyy and
			// col[1] as a plain decimal such as 12.50.
			String[] row = s.split("\r?\n");
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			int insert = 0;
			int skip = 0;
			for (int i=0; i<row.length; i++) {
				String[] col = row[i].split("\t");
				try {
					vwdat = df.parse(col[0]);
				}
				catch (ParseException pe) {
					// Parsing stops at the first bad line; the lines before it were already
					// appended, and the table is redrawn to show them before returning.
					s = "':value' is not a valid date, expecting format: ':format'.";
					s = s.replace(":value", col[0]);
					s = s.replace(":format", df.toPattern());
					statusbar.setError(s);
					// Lines before the bad one stay in the list, so they are shown.
					vw.fireTableDataChanged();
					return;
				}
				try {
					vwkurs = new BigDecimal(col[1]);
				}
				catch (NumberFormatException nfe) {
					s = "':value' is not a valid number.";
					s = s.replace(":value", col[1]);
					statusbar.setError(s);
					vw.fireTableDataChanged();
					return;
				}
				// A date already present in vw counts as a duplicate and is skipped; e.g. three
				// lines with one date already listed report "2 quote(s) inserted, 1 duplicate(s)
				// skipped".
				if (!vw.exists(vwdat)) {
					// New rows get a fresh key and are marked dirty and not on disk, so a later
					// saveAll writes them.
					VW_Row v = new VW_Row(DBAccess.getKey(), 0, vwdat, vaid, vatext, currency, vwkurs, false, "");
					v.setDirty(true);
					v.setOnDisk(false);
					vw.getList().add(v);
					insert++;
				}
				else {
					skip++;
				}
			}
			// Appended rows sit at the end of the list, so the inserted range is the last insert
			// rows.
			if (insert > 0) vw.fireTableRowsInserted(vw.getRowCount()-insert, vw.getRowCount()-1);
			s = ":insert quote(s) inserted, :skip duplicate(s) skipped";
			s = s.replace(":insert", String.valueOf(insert));
			s = s.replace(":skip", String.valueOf(skip));
			statusbar.setMessage(s);
		}
		
	}
	
}//class JPortfolio

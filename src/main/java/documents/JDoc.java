/*
 * The main window of a desktop bookkeeping program, covering documents (bl), their line items
 * (bz), a tree of accounts and categories with running balances, and a budget-versus-actuals
 * chart. The constructor builds the panels and connects to the database. followDB then resets the
 * models and the filter defaults, and followMdID reads accounts on a worker thread. bl_read reads
 * documents on a second worker and, back on the event thread, selects a row and calls followBlID
 * to load that document's header fields and items. Header edits go straight into the selected
 * BL_Row while BLscrolling is false, and saveAll writes documents and items in one transaction.
 * Filter, the selected document id and member, isEditable and quote are shared by nearly every
 * handler.
 */
package documents;

import budget.CD_Model;
import budget.CD_Row;
import budget.JBudget;
import budget.JChart;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import lists.AP_Model;
import lists.AP_Row;
import lists.JLists;

import valrono.AbstractModel;
import valrono.ActionItem;
import valrono.AmountRenderer;
import valrono.DBAccess;
import valrono.FocusAll;
import valrono.JAbout;
import valrono.JGui;
import valrono.OrientationListener;
import valrono.Prefs;
import valrono.QuantityRenderer;
import valrono.StatusBar;
import valrono.WrapLayout;

import members.JMembers;

import org.jdesktop.swingx.JXCollapsiblePane;
import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.decorator.AbstractHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.table.ColumnFactory;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LayeredBarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.RectangleInsets;
import org.jfree.util.SortOrder;

import portfolio.JPortfolio;
import portfolio.JSecChart;
import portfolio.JSecHistory;

import query.JQuery;

import securities.JDBComboBox;
import securities.Quote;

import upgrader.Upgrade;

/**
 * A single frame instance is published through the static thisWindow, so static helpers such as
 * getKO, getBlMdid and the uncaught-exception handler, and the other windows, reach its models.
 * Each constructor call overwrites that reference.
 */
@SuppressWarnings("serial")
public class JDoc extends JFrame {
	/**
	 * Compared by plain string equality with the first line fetched in checkElvetiaVersion; the
	 * part after the underscore is shown as a revision by getVersionAsText.
	 */
	private static final String version = "0.9.0_26";

	/**
	 * The declaration order matches the cbDisplay items: index 0 is BALANCE, 1 is ACCTS and 2 is
	 * ACCTSCAT. Filter.toView and toModel translate between the two by position, so both must
	 * change together.
	 */
	public static enum Acct { BALANCE, ACCTS, ACCTSCAT };
	/**
	 * The declaration order matches the cbBalance items: selection end date, today, this date.
	 * getAsof turns the value into the date used for account balances and for deciding whether an
	 * item counts in the tree.
	 */
	public static enum Asof { DOCTO, TODAY, DATE };

	// static reference to itself for getWindow()
	static JDoc thisWindow = null;
	// Access to the chart
	public static JFreeChart chart = null;
	
	//
	// Report variables
	//
	// Filters
	public Filter filter = new Filter();
	// the selected document ID
	public int sel_bl_blid = -1;
	// the selected document MDID
	private int sel_bl_mdid = -1;
	// the currently selected budget
	private int cmid= -1;
	/**
	 * Set by followBlID to true only when the selected document's BlWiz is a blank character, for
	 * example false for the 'T' documents created by share. updateEditable and
	 * tabBz.isCellEditable read it to lock fields, cells and actions.
	 */
	private boolean isEditable= true;
	// budget
	final CD_Model cd = new CD_Model();
	// main data model for documents
	final BL_Model bl = new BL_Model();
	// main data model for document items
	final BZ_Model bz = new BZ_Model();
	/**
	 * A flat list of accounts and categories for the filtered members. kotree is built from it,
	 * and handlers use it for texts, usability checks and member default accounts.
	 */
	final KO_Model ko = new KO_Model();    
	/**
	 * The tree shown in ttAcct, filtered by Acct. addRowAmount and subtractRowAmount update its
	 * balances in place as items are edited, so the panel changes without a re-read.
	 */
	final KO_TreeModel kotree = new KO_TreeModel();

	//
	// GUI variables
	//
	// popup menu configuration
	final JPopupMenu popConfigure = new JPopupMenu();
	/**
	 * Attached to the whole right half by addPopupMenu; its entries are enabled and disabled by
	 * updateEditable and BzSelectionListener.
	 */
	final JPopupMenu popDocuments = new JPopupMenu();

	//
	// Actions of JDoc
	//
	// ------ Documents ------
	// BL-new
	final BlNewAction aNewBlAction = new BlNewAction();
	// BL-delete
	final BlDelAction aDelBlAction = new BlDelAction();
	// Save all changes
	final SaveAllAction aSaveAllAction = new SaveAllAction();
	// BZ-New
	final BzNewAction aNewBzAction = new BzNewAction();
	/**
	 * The item delete and summarize actions start disabled. They become usable only after a
	 * selection exists in tabBz, as decided in updateEditable and BzSelectionListener.
	 */
	final BzDelAction aDelBzAction = new BzDelAction();
	final SumBzAction aSumBzAction = new SumBzAction();
	// BL-change owner
	final BlHandoverAction aHandoverBlAction = new BlHandoverAction();
	// GUI-exit
	final ExitAction aExitAction = new ExitAction();
	// Refresh all data
	final RefreshAction aRefreshAction= new RefreshAction();
	/**
	 * Home and Refresh start disabled in their constructors. bl_read re-enables them on the event
	 * thread after documents are read, and refresh and goHome disable them again while they start
	 * a new read.
	 */
	final GoHomeAction aGoHomeAction= new GoHomeAction();
	final ShareAction aShareAction= new ShareAction();
	final ChartAction aChartAction= new ChartAction();
	final PortfolioAction aPortfolioAction= new PortfolioAction();
	final ListAction aListAction= new ListAction();
	final RepeatAction aRepeatAction= new RepeatAction();
	// Database-new
	final DatabaseNewAction aDatabaseNewAction = new DatabaseNewAction();
	// Database-copy
	final DatabaseCopyAction aDatabaseCopyAction = new DatabaseCopyAction();
	// Database-open
	final DatabaseOpenAction aDatabaseOpenAction = new DatabaseOpenAction();
	// Database-compress
	final DatabaseCompressAction aDatabaseCompressAction = new DatabaseCompressAction();
	// Select-filter parameters
	final SelectAction aSelectAction= new SelectAction();
	final BudgetAction aBudgetAction= new BudgetAction();

	// Configure is used for adding the popup menu
	ConfigureAction aConfigureAction= new ConfigureAction();
	AccountsAction aAccountsAction= new AccountsAction();
	MembersAction aMembersAction= new MembersAction();
	QueryAction aQueryAction= new QueryAction();
	// GUI-About
	AboutAction aAboutAction= new AboutAction();
	// Search operation
	SearchAction aSearchAction= new SearchAction();
	GuiAction aGuiAction= new GuiAction();
	
	// set while the document fields are filled by the program, not by the user
	boolean BLscrolling = false;

	//
	// GUI components
	//
	// status bar
	StatusBar statusbar;
	// GUI JTable components
	static JXTable tabBl;
	/**
	 * Static, so the static getBlMdid and scrollToCenter callers can reach the tables without an
	 * instance reference.
	 */
	static JXTable tabBz;
	// GUI JScrollPane components
	JScrollPane spBl;
	JScrollPane spBz;
	// the quote for the selected document currency
	private BigDecimal quote = BigDecimal.ONE;
	// document text before editing
	private String oldtext= "";

	// position/filter panel
	JXCollapsiblePane pColl = new JXCollapsiblePane();
	/**
	 * Filled by populate_pMembers with a checkbox followed by a spacer label per member. Every
	 * loop over it counts only JCheckBox components, so the n-th checkbox lines up with the key
	 * "mdid-n" in mapMd.
	 */
	JPanel pMembers= new JPanel(new WrapLayout(FlowLayout.LEFT, 0, 0));
	JXDatePicker dtDocFrom= new JXDatePicker();
	JXDatePicker dtDocTo= new JXDatePicker();
	JXDatePicker dtBudFrom= new JXDatePicker();
	JXDatePicker dtBudTo= new JXDatePicker();
	/**
	 * Holds an empty no-filter entry at index 0, sAnyFrequency at index 1, then each distinct
	 * repeat interval. Filter.repeat stores the index, not the text.
	 */
	JComboBox cbRepeat= new JComboBox<>();
	JComboBox cbDisplay= new JComboBox<>();
	JComboBox cbBalance= new JComboBox<>();
	JXDatePicker dtAsof= new JXDatePicker();

	/**
	 * Built during field initialisation, so kotree must be declared and created above this line.
	 */
	JXTreeTable ttAcct= new JXTreeTable(kotree);
	
	JLabel labBalanceAsof= new JLabel();
	JLabel labBudFromTo= new JLabel();
	JLabel labDocFromTo= new JLabel();

	// document position panel
	JXDatePicker dtBlDat= new JXDatePicker();
	/**
	 * The header fields of the selected document. Their listeners write into the selected BL_Row
	 * unless BLscrolling is set while followBlID fills them.
	 */
	JTextField txBlText= new JTextField(); 
	JDBComboBox cbBlCurr= new JDBComboBox(); 
	JDBComboBox cbBudget= new JDBComboBox(); 
	JTextField txBlBalance= new JTextField(); 
	JTextField txBlWdh= new JTextField(); 
	JCheckBox chBlWdhKonst= new JCheckBox();

	// right panels
	JPanel pChart;
	
	/**
	 * split1 divides left and right. splitL divides accounts from budget on the left and is taken
	 * out of pLeft by the cbBudget listener when no budget is chosen.
	 */
	JSplitPane split1;
	JSplitPane splitL;
	JPanel pLeft;
	JPanel pRight;
	JPanel pTopL;
	JPanel pBotL;


	// used to easily update member filter
	// key: mdid-n, value: mdid-value
	Map<String, Integer> mapMd= new HashMap<String, Integer>();

    // Repeat
	static String sNoFilter= "";
	/**
	 * getRepeat turns this entry into the SQL fragment ">0", and the no-filter entry into an empty
	 * fragment.
	 */
	static String sAnyFrequency= "any frequency";

	/**
	 * The default text field border is kept so validBl can restore it after an error. red uses
	 * insets one pixel smaller than the default on every side, so the 1-pixel line plus the empty
	 * border keeps the same total size; a top inset of 3 becomes 1 + 2. The field therefore does
	 * not shift when marked.
	 */
	final Border black_tx= txBlText.getBorder();
	Insets ins= black_tx.getBorderInsets(dtBlDat);
	Border red= new CompoundBorder(new LineBorder(Color.red), new EmptyBorder(ins.top-1, ins.left-1, ins.bottom-1, ins.right-1));

	/**
	 * Set only when the user accepts an upgrade. The closing worker starts it after the database
	 * is terminated and before the window is disposed.
	 */
	static java.lang.ProcessBuilder upgradeprocess= null;

	/**
	 * Returns null once the closing worker has finished its shutdown steps.
	 */
	public static final JDoc getWindow() { return thisWindow; }

	private static void setLocale() {
	}

	/**
	 * Returns the given string unchanged.
	 * @param s the string.
	 */
	public static String cut(String s) {
		return s;
	}

	/**
	 * Render the SplashScreen content for a single frame of the loading animation
	 */
	static void renderSplashFrame(Graphics2D g, int frame) {
		// Clears a fixed rectangle, then draws a label that changes every five frames through the
		// three names, and a bar growing ten pixels per frame. For frame 12, (12/5)%3 gives name 2
		// and the bar is 120 wide; for frame 30, name 0 and the bar is 300%280 = 20.
		final String[] comps = {"foo", "bar", "baz"};
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(130,250,280,40);
		g.setPaintMode();
		g.setColor(Color.BLACK);
		g.drawString("Loading "+comps[(frame/5)%3]+"...", 130, 260);
		g.fillRect(130,270,(frame*10)%280,20);
	}

	/**
	 * Main entry of the Schtutz application.
	 * @param args Arguments are ignored by this application.
	 */
	public static void main(String[] args) {

		// Uncaught exceptions are shown in the status bar only while keepstatusupdated is true,
		// which windowClosing clears. They are always printed to standard output between marker
		// lines.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
			@Override
			public void uncaughtException(Thread t, Throwable e){
				if (keepstatusupdated) getWindow().statusbar.setError("Uncaught exception: "+e.getMessage());
				System.out.println("***** begin uncaught exception *****");
				e.printStackTrace();
				System.out.println("*****  end uncaught exception  *****");
			}
		});

		setLocale();

		// Runs before any component exists, so the frame built below already uses the chosen look
		// and feel.
		JGui.applyUIpreferences();

		// Allow consistent behaviour of menus
		UIManager.put("PopupMenu.consumeEventOnClose", Boolean.TRUE);

		// The constructor runs on the main thread and already connects to the database and starts
		// the first read. Only showing the window and the version check run on the event thread,
		// so the upgrade dialog has a visible parent.
		final JDoc frame = new JDoc();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.setVisible(true);
				checkElvetiaVersion(); 
			}
		});	
	}
	
	public static String getVersion() { return version; }

	/**
	 * Splits at underscores and uses the first two parts, so "1.2_3" becomes "1.2 revision 3". A
	 * string without an underscore is returned unchanged.
	 */
	public static String getVersionAsText(String s) {
		if (s.indexOf('_') > -1) {
			return s.split("_")[0] + " revision " + s.split("_")[1];
		}
		return s;
	}
	
	/**
	 * Runs only when the class path is a single entry ending in the application's jar name, that
	 * is, when started from the packaged jar. Any difference between the fetched first line and
	 * getVersion offers an upgrade. Accepting downloads the upgrader into the temp directory,
	 * prepares its process, and posts a closing event so the normal shutdown path saves data
	 * before the process starts.
	 */
	public static void checkElvetiaVersion() {
		// only check when the application runs from a single jar file
		String path = System.getProperty("java.class.path");
		String[] paths = path.split(File.pathSeparator);
		if (paths.length != 1 || ! paths[0].endsWith("schtutz.jar"))
				return;
		
		// The absolute jar path is passed to the upgrader as its last argument, after the download
		// source.
		path = new File(paths[0]).getAbsolutePath();
		BufferedReader br;	
		try {
			br = new BufferedReader( new InputStreamReader( new URL("http://downloads.acme.example/files/download/currentversion.txt").openStream() ) );
			String latest = br.readLine();
			String current = getVersion();
			if (! current.equals(latest)) {				
				String msg = "You're running Acme Schtutz version :c. " +
					"Please upgrade to the latest version (Acme Schtutz :l).";
				msg = msg.replace(":c", JDoc.getVersionAsText(current));
				msg = msg.replace(":l", JDoc.getVersionAsText(latest));
				
				JLabel label = new JLabel("<html><p style=\"width:200px\">"+ msg +"</p></html>");
				
				JPanel p = new JPanel(new GridBagLayout());
				p.add( label, JDoc.gridBagFactory(0, 0, 1.0, 0.0, true, false, 1) );
				Object[] options = {"Upgrade now", "Upgrade later"};
				if ( JOptionPane.showOptionDialog(getWindow(), p, "Acme upgrade available", 
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]) == 0 ) {
					
					try {
						String source = "http://downloads.acme.example/files/download/upgrader.jar";
						String dest = new File(System.getProperty("java.io.tmpdir"), "upgrader.jar").getPath();
						// Failures while copying or preparing the process are swallowed, so the
						// window then stays open and no upgrade is started.
						Upgrade.fileCopy(source, dest);
												
						// the upgrader is started once this window has been closed
						upgradeprocess = new ProcessBuilder("java", "-jar", dest, 
								"http://downloads.acme.example/files/download/schtutz.jar", path);
						
						upgradeprocess.directory(new File(System.getProperty("java.home")));
						
						// Goes through the same windowClosing listener as a user closing the
						// window, so validation and saving still run.
						thisWindow.dispatchEvent(new WindowEvent(thisWindow, WindowEvent.WINDOW_CLOSING));
					}
					catch (Exception e) {
					}		
				}
			}			
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares the running Java version string with the first line of a remote text file. It
	 * returns quietly when that line is empty or equal, or when reading fails. Accepting opens the
	 * browser and closes the window through the normal closing path.
	 */
	public static void checkJavaVersion() {
		BufferedReader br;	
		try {
			br = new BufferedReader( new InputStreamReader( new URL("http://java.com/applet/JreCurrentVersion2.txt").openStream() ) );
			String latest = br.readLine();
			String current = System.getProperty("java.version");
			if (latest.isEmpty())
				return;
			if (current.equals(latest)) 
				return;
			String msg = "You're running Java :c. To avoid security risks " +
				"you should upgrade your system to the latest version (Java :l).";
			msg = msg.replace(":c", JDoc.getVersionAsText(current));
			msg = msg.replace(":l", JDoc.getVersionAsText(latest));
			
			JLabel label = new JLabel("<html><p style=\"width:200px\">"+ msg +"</p></html>");
			
			JPanel p = new JPanel(new GridBagLayout());
			p.add( label, JDoc.gridBagFactory(0, 0, 1.0, 0.0, true, false, 1) );
			Object[] options = {"Upgrade now", "Upgrade later"};
			if ( JOptionPane.showOptionDialog(getWindow(), p, "Java upgrade available", 
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]) == 0 ) {
				try {
					Desktop.getDesktop().browse(new URL("http://www.java.com/getjava").toURI());
					thisWindow.dispatchEvent(new WindowEvent(thisWindow, WindowEvent.WINDOW_CLOSING));
				}
				catch (Exception e) {
				}		
			}			
		} 
		catch (IOException e) { 
		}
	}	
	//
	// Data modification
	//

	protected static boolean keepstatusupdated= true;

	/**
	 * Build up the application database containing members, documents and document items.
	 */
	public final void followDB() {
		// All models are emptied first so nothing from a previously connected database remains.
		// The order of the populate calls matters: pMembers and mapMd must be filled before
		// initDefaults looks up the current user's member, and initDefaults sets mdid before
		// populate_cbRepeat queries with it.
		bz.clear();
		bl.clear();
		ko.clear();
		kotree.clear(true);
		populate_pMembers();
		filter.initDefaults();
		populate_cbRepeat();
		populate_cbBudget();
	}

	/**
	 * Runs on its own thread, so the caller returns at once. blid and bzid are handed on to
	 * bl_read, which selects that document and item once read; -1 lets bl_read pick the closest
	 * document and no item.
	 */
	public final void followMdID(final int blid, final int bzid) {
		Thread worker = new Thread() {
			public void run() {
				statusbar.setMessage("Reading accounts and categories...");
				statusbar.setStatus(DBAccess.getStatus());
				try {
					// Show a waiting sign
					setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));
					// remove previous entries
					bz.clear();
					bl.clear();
					ko.clear();
					kotree.clear(true);
					// read accounts and categories
					kotree.setFilter(filter.getAcct());
					ko_read();
					populate_cbRepeat();
					// read the data
					bl_read(blid, bzid);
	
					// Budget and actuals
					if (cmid > 0)
						cd.read(filter.getBudFrom(), filter.getBudTo());
					else
						cd.clear();
					// BorderLayout holds one component per region, so the previous ChartPanel is
					// removed before the new chart is added to the center.
					BorderLayout layout= (BorderLayout)pChart.getLayout(); 
					Component c= layout.getLayoutComponent(BorderLayout.CENTER);
					if (c != null) pChart.remove(c);
					pChart.add(layout_pChart(), BorderLayout.CENTER);
	
					statusbar.setMessage("Done");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
				}
			}
		};
		worker.setName("followMdID");
		worker.start();
	}
	
	//
	// visual representation
	//

	/**
	 * Construct the Filter Panel.
	 * @return a component holding the Filter Panel components and logic.
	 */
	private Component layout_pColl() {
		// Rows 1, 5, 11 and 17 are the separators, and the field rows 7, 9, 13, 15, 19 and 21
		// share one row group for equal height. Columns 3 and 5 share a group so paired date
		// pickers are equally wide.
		FormLayout layout= new FormLayout(
				"right:max(50dlu;p):grow, 4dlu, p, 4dlu, p", // cols
				"p, 2dlu, p, "+ // member
				"7dlu, p, 2dlu, p, 3dlu, p, "+ // display
				"7dlu, p, 2dlu, p, 3dlu, p, "+ // documents
				"7dlu, p, 2dlu, p, 3dlu, p, 7dlu");   // charts
		layout.setRowGroups(new int[][] { { 7, 9, 13, 15, 19, 21 } });
		layout.setColumnGroups(new int[][] { { 3, 5 } });

	    PanelBuilder builder= new PanelBuilder(layout);
	    builder.setDefaultDialogBorder();
	    CellConstraints cc = new CellConstraints();
	    
	    builder.addSeparator("Select Members", cc.xyw(1, 1, 5));
	    builder.add(pMembers, cc.xyw(3, 3, 3));
	    
	    builder.addSeparator("Select Accounts & Categories", cc.xyw(1, 5, 5));
	    builder.addLabel("Display", cc.xy(1, 7));
	    builder.add(cbDisplay, cc.xyw(3, 7, 3));
	    builder.addLabel("Balance as of", cc.xy(1, 9));
	    builder.add(cbBalance, cc.xyw(3, 9, 1));
	    dtAsof.setVisible(false);
	    // With visibility not honoured, the hidden dtAsof keeps its cell size, so the row does not
	    // jump when cbBalance shows or hides it.
	    layout.setHonorsVisibility(false);
	    builder.add(dtAsof, cc.xy(5, 9));
	    
	    builder.addSeparator("Select Documents", cc.xyw(1, 11, 5));
	    builder.addLabel("Date from / to", cc.xy(1, 13));
	    builder.add(dtDocFrom, cc.xy(3, 13));
	    builder.add(dtDocTo, cc.xy(5, 13));
	    builder.addLabel("Repeat", cc.xy(1, 15));
	    builder.add(cbRepeat, cc.xy(3, 15));
	    
	    builder.addSeparator("Select Chart", cc.xyw(1, 17, 5));
	    builder.addLabel("Budget", cc.xy(1, 19));
	    builder.add(cbBudget, cc.xyw(3, 19, 3));
	    builder.addLabel("Date from / to", cc.xy(1, 21));
	    builder.add(dtBudFrom, cc.xy(3, 21));
	    builder.add(dtBudTo, cc.xy(5, 21));

	    return builder.getPanel();
	}

	/**
	 * Construct the Accounts Panel.
	 * @return a component holding the Accounts Panel components and logic.
	 */
	private Component layout_pAcct() {
		FormLayout layout= new FormLayout(
				"left:max(50dlu;p), 4dlu, right:75dlu:grow", // cols
				"p, 2dlu, fill:50dlu:grow"); // rows		

	    PanelBuilder builder= new PanelBuilder(layout);
	    builder.setDefaultDialogBorder();
	    CellConstraints cc = new CellConstraints();
	    
	    builder.addTitle("Accounts", cc.xyw(1, 1, 1));
	    builder.add(labBalanceAsof, cc.xy(3, 1));
	    JScrollPane spAcct= new JScrollPane(ttAcct);
	    builder.add(spAcct, cc.xyw(1, 3, 3));

	    return builder.getPanel();
	}
	
	/**
	 * Configure the Charts Panel
	 * @return a component holding the Charts Panel components and logic.
	 */
	private Component layout_pChart() {
		// Whole days between budget start and end, truncated by the int cast. cdbudget is divided
		// by 365/days to give the budget for that span. For 30 days and a budget of 3650: 3650 /
		// (365/30) = 3650 / 12.1667, about 300.
		double days= (int)((filter.getBudTo().getTime() - filter.getBudFrom().getTime()) / (1000 * 60 * 60 * 24));
		// put budget values into dataset
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
	    for (int i=0; i<cd.getRowCount(); i++) {
	    	CD_Row c= cd.getList().get(i);
	    	// Only rows of the selected budget are plotted, each category giving one Actuals bar
	    	// and one pro-rata Budget bar.
	    	if (cmid == c.getCmid()) {
			    dataset.addValue(c.getBzbetrag(), "Actuals", c.getCdtext());
			    dataset.addValue(c.getCdbudget().divide( new BigDecimal(365.0/days, AbstractModel.mc), RoundingMode.HALF_EVEN ), "Budget", c.getCdtext());
	    	}
	    }
		// Horizontal bars with no legend, tooltips on and no URLs, per the three trailing flags.
		chart = ChartFactory.createBarChart("", "", "", dataset, PlotOrientation.HORIZONTAL, false, true, false);
		ChartUtilities.applyCurrentTheme(chart);
		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		LayeredBarRenderer renderer= new LayeredBarRenderer(); 
		// Colours are drawn at random each time the chart is rebuilt, so they change on every
		// followMdID.
		renderer.setSeriesPaint(0, JGui.randomLightColor());
		renderer.setSeriesPaint(1, JGui.randomDarkColor());
        // Tooltips show series name and value with thousands separators and no decimals, for
        // example "Budget: 1,234".
        renderer.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator("{0}: {2}", new DecimalFormat("#,##0")));
		plot.setRenderer(renderer); 
		plot.setRowRenderingOrder(SortOrder.DESCENDING);
		plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_RIGHT); 
		plot.setAxisOffset(RectangleInsets.ZERO_INSETS);
		// Matching the panel background makes the chart blend into the surrounding form.
		chart.setBackgroundPaint(pChart.getBackground());
		return new ChartPanel(chart);
	}

	// 
	//  Data screen population
	//
	public void ko_read() {
		// The second argument is true when a single member is filtered (no comma in the id list).
		// If the chosen display leaves the tree without rows, for instance BALANCE with no account
		// holding a balance, the filter is switched to ACCTSCAT and applied again so the panel is
		// not empty.
		ko.read(filter.getMdid(), filter.getAsof());
		kotree.read(ko, !filter.getMdid().contains(",") );
		ttAcct.expandAll();
		if (kotree.getChildCount(kotree.getRoot()) == 0) {
			filter.acct= Acct.ACCTSCAT;
			kotree.setFilter(filter.acct);
			ttAcct.expandAll();
		}
	}
	
	/**
	 * The models are cleared on the calling thread, the query runs on a new worker, and all table
	 * work is posted to the event thread. blid picks the document to center, otherwise
	 * bl.closest() does; followBlID(bzid) then loads its items and highlights one.
	 */
	private void bl_read(final int blid, final int bzid) {
		statusbar.setMessage("Reading documents...");
		bl.clear();
		bz.clear();
		Thread worker = new Thread() {
			public void run() {
				bl.read(filter.getMdid(), filter.getKoid(), filter.getDocFrom(), filter.getDocTo(), filter.getText(), filter.getRepeat());
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						tabBl.requestFocusInWindow();
						// give center focus to the wanted bl object
						int row;
						if (blid > -1) {
							row= bl.getRow(blid);
						} else {
							row= bl.closest();
						}
						if (row > -1) { 
							scrollToCenter(tabBl, row, 0);	
						}
						// highlight bz object
						followBlID(bzid);
						statusbar.setMessage(bl.getRowCount()+" documents read");
						aRefreshAction.setEnabled(true);
						aGoHomeAction.setEnabled(true);
					}
				});					
			}
		};
		worker.setName("bl_read");
		worker.start();
	}

	/**
	 * Turns the selected view row into a model row, or returns -1 when nothing is selected. Both
	 * tables are unsortable, yet the conversion keeps model lookups correct.
	 */
	private int getRow(JTable tab) {
		if (tab.getSelectedRow()==-1) 
			return -1;
		return tab.convertRowIndexToModel( tab.getSelectedRow() );
	}

	/**
	 * Loads the selected document into the header fields and item table. BLscrolling is set
	 * meanwhile so the field listeners do not write the same values back or adjust tree amounts.
	 * Without a selection, the fields are cleared, an empty item set is read and editing is
	 * locked.
	 */
	private void followBlID(int bzid) {
		filter.toView();

		int modelRow = getRow(tabBl);
		if (modelRow > -1) {
			// select to see the details
			while (modelRow >= bl.getRowCount()) {
				// wait until the documents have been read
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			BL_Row b= bl.getList().get(modelRow);
			sel_bl_blid= b.getBlID();
			setSel_bl_mdid( b.getMdID() );
			isEditable= b.getBlWiz() == ' ';
			try {
				BLscrolling= true;
				dtBlDat.setDate(b.getBlDat());
				txBlText.setText(b.getBlText());
				// A repeat interval of 0 is shown as an empty field, which the txBlWdh listener
				// reads back as 0.
				if (b.getBlWdh() != 0)
					txBlWdh.setText(""+b.getBlWdh());
				else
					txBlWdh.setText("");
				chBlWdhKonst.setSelected(b.getBlWdhKonst());
				// The same-amounts box is enabled only for a recurring document (interval above 0)
				// that may be edited.
				chBlWdhKonst.setEnabled(b.getBlWdh()>0 && isEditable);
				int vaid= b.getBlValuta();
				cbBlCurr.setSelectedValue(vaid);
				// quote converts item sums into the document's currency at the document date;
				// setBalance and SumBzAction divide by it.
				quote= Quote.get(vaid, b.getBlDat());
				// bz documents
				bz.read(sel_bl_blid);
				// A document always shows at least one item row so the user can type into it at
				// once.
				if (bz.getRowCount()==0) bz.addEmptyRow(sel_bl_blid);
				((AbstractTableModel)tabBz.getModel()).fireTableDataChanged();
				setBalance();
				tabBl.requestFocusInWindow();
			} finally {
				BLscrolling= false;
			}
		} else {
			try {
				BLscrolling= true;
				dtBlDat.setDate(new Date());
				txBlText.setText("");
				txBlWdh.setText("");
				chBlWdhKonst.setSelected(false);
				chBlWdhKonst.setEnabled(false);
				cbBlCurr.setSelectedIndex(0);
				// bz documents
				bz.read(-1);
				setBalance();
				isEditable= false;
			} finally {
				BLscrolling= false;
			}
		}
		updateEditable();
		// Used when coming from a search: the item row is selected on column 2, the text column,
		// and centered.
		if (bzid > -1) {
			int row= bz.indexByID(bzid);
			if (row > -1) {
				tabBz.setRowSelectionInterval(row, row);
				tabBz.setColumnSelectionInterval(2, 2);
				scrollToCenter( tabBz, row, 2 );
			}
		}
	}

	/**
	 * Delete actions also need their table to hold focus, so the popup removes only what the user
	 * is working in. New Document needs at least one filtered member, and Handover needs several,
	 * detected by a comma in the member text.
	 */
	private void updateEditable() {
		dtBlDat.setEditable(isEditable);
		txBlText.setEditable(isEditable);
		cbBlCurr.setEnabled(isEditable);
		txBlWdh.setEditable(isEditable);
		chBlWdhKonst.setEnabled(isEditable);
		aDelBlAction.setEnabled( isEditable && tabBl.hasFocus() );
		aDelBzAction.setEnabled( isEditable && tabBz.hasFocus() && tabBz.getSelectedRow()>-1 );
		aNewBzAction.setEnabled( isEditable );
		aNewBlAction.setEnabled( !filter.getMdText().isEmpty() );
		aHandoverBlAction.setEnabled( isEditable && tabBl.hasFocus() && filter.getMdText().contains(",") );
	}

	/**
	 * Compute the new balance sum of the selected document.
	 */
	public void setBalance() {
		// The item sum is divided by quote to show it in the document currency; a sum of 10 with
		// quote 2 shows 5. Any nonzero sum, so an unbalanced document, turns the field yellow.
		txBlBalance.setText( BZ_Row.formatCurrency( bz.getSum().divide(quote, AbstractModel.mc) ) );
		if (! BZ_Row.isZero(bz.getSum()))
			txBlBalance.setBackground(Color.YELLOW);
		else
			txBlBalance.setBackground( pColl.getBackground() );
	}

	/**
	 * Centers a row of a table vertically on the parent screen.
	 */
	public static void scrollToCenter(final JTable tab, final int row, final int col) {
		// Returns without scrolling when the table is not directly inside a viewport, is empty, or
		// row is negative or beyond the row count. The current selection is saved, the target row
		// selected, and after scrolling the old rows are added back.
		if (!(tab.getParent() instanceof JViewport)) {
			return;
		}
		if (tab.getRowCount() < row) {
			return;
		}
		if (tab.getRowCount() == 0) return;
		if (row < 0) {
			return;
		}
		
		int[] selections = tab.getSelectedRows();
		tab.setRowSelectionInterval(row,row);

		SwingUtilities.invokeLater(new Runnable() {
            public void run() {
				JViewport viewport = (JViewport)(tab.getParent());
				
				Rectangle rect = tab.getCellRect(tab.getSelectedRow(), tab.getSelectedColumn(), true);
		
				Rectangle view = viewport.getViewRect();
				// The cell rectangle is made relative to the visible area, then moved by half the
				// free space. A cell above the middle is moved up and one below is moved down, so
				// scrollRectToVisible brings it to the center. For a 300-high view and a 20-high
				// row, the offset is 140; a row at 50 is moved to -90, so the view scrolls up 90
				// and the row lands at 140.
				rect.setLocation(rect.x - view.x,  rect.y - view.y);
	
				int centerX = (view.width - rect.width) / 2;
				int centerY = (view.height - rect.height) / 2;
				if (rect.x < centerX)
					centerX = -centerX;
				if (rect.y < centerY)
					centerY = -centerY;
				rect.translate(centerX, centerY);
				viewport.scrollRectToVisible(rect);
				for (int i=0; i<selections.length; i++)
					tab.addRowSelectionInterval(selections[i],selections[i]);
			}
		});
	}

	/**
	 * Create the GUI of the main window, initializing the database
	 * and providing control parameters. Once initialized, the data is
	 * read in a separate thread.
	 */
	public JDoc() {
		super();
		thisWindow= this;
		setTitle("Documents");
		setName("JDoc");
		// The window stays open until the closing worker decides; invalid data keeps it open.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Pending edits in a date or text field are committed first so validation and
				// saving see them.
				post_recent_changes();
				// This ends the status polling loop and status bar reporting of uncaught
				// exceptions.
				keepstatusupdated= false;
				Thread worker = new Thread() {
					public void run() {
						Prefs.putWindow(thisWindow, thisWindow.getName());

						// present any undone data to the user
						if (validBl() && validBz()) {
							saveAll(false);
							closeAll();
							statusbar.setMessage("Closing...");
							DBAccess.terminate();
							thisWindow= null;
							if (upgradeprocess!=null)
								try {
									upgradeprocess.start();
								} catch (IOException e) {
									e.printStackTrace();
								}
							dispose();
						} else {
							aExitAction.setEnabled(true);
							setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
						}
					}
				};		
				worker.setName("followMdID");
				worker.start();
			}
		});

		// main window size
		setSize(1100, 600);
		setLocation(200, 120);
		
		// window content
		JToolBar tb = new JToolBar();
		tb.addPropertyChangeListener(new OrientationListener());
		tb.setName("Main");
		aGoHomeAction.add(tb);
		aRefreshAction.add(tb);
		aSelectAction.add(tb);
		aSearchAction.add(tb);
		aNewBlAction.add(tb);
		aSaveAllAction.add(tb);
		aShareAction.add(tb);
		aRepeatAction.add(tb);
		tb.addSeparator();
		aChartAction.add(tb);
		aPortfolioAction.add(tb);
		aBudgetAction.add(tb);
		aListAction.add(tb);
		tb.addSeparator();
		aExitAction.add(tb);
		// right-align from here on
		tb.add(Box.createGlue());
		// The Configure button carries popConfigure; its own actionPerformed does nothing.
		aConfigureAction.add(tb, popConfigure);
		aQueryAction.add(popConfigure);
		aAccountsAction.add(popConfigure);
		aMembersAction.add(popConfigure);
		popConfigure.addSeparator();
		aDatabaseOpenAction.add(popConfigure);
		aDatabaseCopyAction.add(popConfigure);
		aDatabaseNewAction.add(popConfigure);
		aDatabaseCompressAction.add(popConfigure);
		popConfigure.addSeparator();
		aGuiAction.add(popConfigure);
		aAboutAction.add(popConfigure);
		add(tb, BorderLayout.NORTH);
		tb.setOrientation(JToolBar.HORIZONTAL);

		// popup menu configuration
		aNewBlAction.add(popDocuments);
		aNewBzAction.add(popDocuments);
		aSaveAllAction.add(popDocuments);
		popDocuments.addSeparator();
		aSumBzAction.add(popDocuments);
		aHandoverBlAction.add(popDocuments);
		popDocuments.addSeparator();
		aDelBlAction.add(popDocuments);
		aDelBzAction.add(popDocuments);
		
		// Create a status bar
		statusbar= new StatusBar();
		add(statusbar, BorderLayout.SOUTH);

		pLeft= new JPanel(new java.awt.BorderLayout());
		pRight= new JPanel(new java.awt.BorderLayout());
        split1= new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pLeft, pRight);
        split1.setName("split1");
        split1.setDividerLocation(0.25);
        // resize only changes the right side
        split1.setResizeWeight(0);
        split1.setDividerSize(6);
		add(split1, BorderLayout.CENTER);

		pTopL= new JPanel(new java.awt.BorderLayout());
		pBotL= new JPanel(new java.awt.BorderLayout());
		splitL= new JSplitPane(JSplitPane.VERTICAL_SPLIT, pTopL, pBotL);
		splitL.setName("splitL");
		splitL.setDividerLocation(0.45);
		// resize changes both panels equally
		splitL.setResizeWeight(0.5);
		splitL.setDividerSize(6);
		pLeft.add(splitL, BorderLayout.CENTER);
		
		JPanel pTopR = new JPanel(new java.awt.BorderLayout());
		JPanel pBotR = new JPanel(new java.awt.BorderLayout());
		JSplitPane splitR= new JSplitPane(JSplitPane.VERTICAL_SPLIT, pTopR, pBotR);
		splitR.setName("splitR");
		splitR.setDividerLocation(0.45);
		splitR.setResizeWeight(0);
		splitR.setDividerSize(6);
		pRight.add(splitR, BorderLayout.CENTER);

		JPanel pAcct = new JPanel(new GridBagLayout());
		pTopL.add(pAcct, BorderLayout.CENTER);
		// Filter Panel using the Builder Pattern
		setCollapsed(true);
		pColl.add(layout_pColl());
		pLeft.add(pColl, BorderLayout.NORTH);
		// Inset 0 with fill in both directions lets the accounts form take the whole panel.
		pAcct.add(layout_pAcct(), gridBagFactory(0,1,1,1,true,true,1,0));
		
		// Budget Panel
		JPanel pBudg = new JPanel(new GridBagLayout());
		pBotL.add(pBudg, BorderLayout.CENTER);
		pBudg.add(layout_pBudg(), gridBagFactory(0,1,1,1,true,true,1,0));
		
		// Document Panel
		pTopR.add(layout_pTopR());

		// Document Item & Document Sidebar
		pBotR.add(layout_pBotR());

		// Connect database and configure combos
		if (DBAccess.preferenceGet())
			DBAccess.makeConnection();
		else
			DBAccess.databaseAskUser(getWindow());
		DBAccess.getConn();

		// cbBudget must know its SQL before followDB calls populate_cbBudget, which reads it.
		configure_cbBudget();
		
		// populate with database content
		followDB();

		// These combos are filled after followDB. filter.toView, called below, runs later on the
		// event thread and selects indexes in them, so the items already exist by then.
		configure_cbBalance();
		configure_cbDisplay();
		configure_ttAcct();
		configure_dtFrom();
		configure_dtAsof();
		configure_dtTo();
		configure_dtBlDat();
		configure_txBlText();
		configure_cbBlCurr();		
		configure_txBlBalance();
		configure_txBlWdh();
		configure_chBlWdh();

		// derived GUI updates must be done after model change
		filter.toView();

		// enact UI preferences
		addPopupMenu(pLeft, popConfigure);
		addPopupMenu(pRight, popDocuments);
		// Restores the stored window bounds, overriding the default size and location set above.
		Prefs.getWindow(thisWindow, thisWindow.getName());
		// read the database and update GUI elements
		followMdID(-1, -1);

		// Polls the database status every two seconds and shows it until keepstatusupdated is
		// cleared on closing.
		Thread statusupdate = new Thread() {
			public void run() {
				int WAIT_TIME= 2000; // wait time in milliseconds
				try {
					Thread.sleep(WAIT_TIME);
					while (keepstatusupdated) {
						statusbar.setStatus(DBAccess.getStatus());
						Thread.sleep(WAIT_TIME);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};		
		statusupdate.setName("statusupdates");
		statusupdate.start();

	}

	/**
	 * Each secondary window's getWindow is non-null only while it is open, so only open windows
	 * are closed. This runs before shutdown and before switching databases.
	 */
	private void closeAll() {
		if (JQuery.getWindow()!=null) {
			JQuery.getWindow().close();
		}
		if (JPortfolio.getWindow()!=null) {
			JPortfolio.getWindow().close();
		}
		if (JBudget.getWindow()!=null) {
			JBudget.getWindow().close();
		}
		if (JLists.getWindow()!=null) {
			JLists.getWindow().close();
		}
		if (JSearchResults.getWindow()!=null) {
			JSearchResults.getWindow().close();
		}
		if (JChart.getWindow()!=null) {
			JChart.getWindow().close();
		}
		if (JSecChart.getWindow()!=null) {
			JSecChart.getWindow().close();
		}
		if (JSecHistory.getWindow()!=null) {
			JSecHistory.getWindow().close();
		}
		if (JAbout.getWindow()!=null) {
			JAbout.getWindow().close();
		}
	}

	/**
	 * Construct the Budget Panel.
	 * @return a component holding the Budget Panel components and logic.
	 */
	private Component layout_pBudg() {
		FormLayout layout= new FormLayout(
				"left:max(50dlu;p), 4dlu, right:75dlu:grow", // cols
				"p, 2dlu, fill:50dlu:grow"); // rows		

	    PanelBuilder builder= new PanelBuilder(layout);
	    builder.setDefaultDialogBorder();
	    CellConstraints cc = new CellConstraints();
	    
	    builder.addTitle("Budget / Actuals", cc.xyw(1, 1, 1));
	    builder.add(labBudFromTo, cc.xy(3, 1));
	    // pChart is created here, and followMdID replaces its center later, so the constructor
	    // must build this panel before the first followMdID.
	    pChart = new JPanel(new BorderLayout());
	    builder.add(pChart, cc.xyw(1, 3, 3));

	    return builder.getPanel();
	}

	/**
	 * Construct the Top Right Panel.
	 * @return a component holding the Top Right Panel components and logic.
	 */
	private Component layout_pTopR() {
		FormLayout layout= new FormLayout(
				"left:max(50dlu;p), 4dlu, right:75dlu:grow", // cols
				"p, 2dlu, fill:50dlu:grow"); // rows		

	    PanelBuilder builder= new PanelBuilder(layout);
	    builder.setDefaultDialogBorder();
	    CellConstraints cc = new CellConstraints();
	    
	    builder.addTitle("Documents", cc.xy(1, 1));
	    builder.add(labDocFromTo, cc.xy(3, 1));
	    // configure_spBl creates tabBl and spBl, so it must run before spBl is added.
	    configure_spBl();
	    builder.add(spBl, cc.xyw(1, 3, 3));

	    return builder.getPanel();
	}

	/**
	 * Construct the Bottom Right Panel.
	 * @return a component holding the Bottom Right Panel components and logic.
	 */
	private Component layout_pBotR() {
		// Column 1 is a fixed indent. Separators span all nine columns, while fields start at
		// column 3.
		FormLayout layout= new FormLayout(
				"20dlu, 4dlu, max(40dlu;p), 5dlu, max(40dlu;p):grow, 5dlu, max(40dlu;p), 5dlu, max(40dlu;p)", // cols
				"p, 1dlu, p, 3dlu, fill:p, 7dlu, p, 2dlu, fill:50dlu:grow, 7dlu, p, 2dlu, p");

	    PanelBuilder builder= new PanelBuilder(layout);
	    builder.setDefaultDialogBorder();
	    CellConstraints cc = new CellConstraints();
	    
	    // document header
	    builder.addSeparator("Document Header", cc.xyw(1, 1, 9));
	    builder.addLabel("Date", cc.xy(3, 3));
	    builder.add(dtBlDat, cc.xy(3, 5));
	    builder.addLabel("Text", cc.xy(5, 3));
	    builder.add(txBlText, cc.xy(5, 5));
	    builder.addLabel("Currency", cc.xy(7, 3));
	    builder.add(cbBlCurr, cc.xy(7, 5));
	    builder.addLabel("Balance", cc.xy(9, 3));
	    builder.add(txBlBalance, cc.xy(9, 5));

	    // document items
	    builder.addSeparator("Line Items", cc.xyw(1, 7, 9));
	    // configure_spBz creates tabBz and spBz before spBz is added.
	    configure_spBz();
	    builder.add(spBz, cc.xyw(3, 9, 7));

	    // document recurrence
	    builder.addSeparator("Document Recurrence", cc.xyw(1, 11, 9));
        JPanel pRepeat= new JPanel(new WrapLayout(FlowLayout.LEFT, 0, 0));
        pRepeat.add(new JLabel("Repeat every "));
        pRepeat.add(txBlWdh);
        pRepeat.add(new JLabel(" month(s) "));
        pRepeat.add(chBlWdhKonst);
        pRepeat.add(new JLabel(" using the same amounts."));
	    builder.add(pRepeat, cc.xyw(3, 13, 5));

	    return builder.getPanel();
	}

	/**
	 * Add a given popup menu to a component including any existing
	 * components contained as children.
	 */
	public static void addPopupMenu(JComponent c, JPopupMenu pop) {
		// Applied recursively, so every child shows the menu and none falls back to having none.
		c.setComponentPopupMenu(pop);

		for (Component child : c.getComponents())
			if (child instanceof JComponent)
				addPopupMenu((JComponent)child, pop);
	}

	/**
	 * Fill the member check boxes and the key/value map of members.
	 */
    private void populate_pMembers() {
		// The map and the panel are rebuilt together. Members come in MdText order, and the i-th
		// checkbox gets key "mdid-i" holding its MdID, which the Filter loops rely on.
		mapMd.clear();
		pMembers.removeAll();
		try {
			ResultSet rs= DBAccess.getResult("select MdText, MdID from md order by MdText");
			int i= 0; 
			while (rs.next()) {
				JCheckBox cb= new JCheckBox(rs.getString(1));
				mapMd.put("mdid-"+i, rs.getInt(2));
				cb.addItemListener(
						new ItemListener() {
							public void itemStateChanged(ItemEvent ev) {
							}
						});
				pMembers.add(cb);
				pMembers.add(new JLabel("   "));
				i++;
			}
		    rs.getStatement().close();
		} catch (SQLException sqle) {
			DBAccess.printSQLException(sqle);
		}
	}

	/**
	 * Configure the Document Items Panel
	 */
	private void configure_spBz() {
		// prepareEditor selects all text so typing replaces the cell. changeSelection lets the
		// user leave the current row only when validBz passes, while moves within the row are
		// always allowed. Every cell is editable only while isEditable holds.
		tabBz= new JXTable(bz) {
			public Component prepareEditor(TableCellEditor editor, int row, int column) {
				Component c= super.prepareEditor(editor, row, column);
				if (c instanceof JTextComponent) ((JTextComponent) c).selectAll();
				return c;
			}			
            public void changeSelection(int rowIndex, int columnIndex, 
            		boolean toggle, boolean extend) {
            	if (rowIndex==tabBz.getSelectedRow() || validBz()){
            		super.changeSelection(rowIndex, columnIndex, toggle, extend);
            	}
            }
            public boolean isCellEditable(int rowIndex, int vColIndex) {
            	return isEditable;
            }
		};
		tabBz.setName("tabBz");
		tabBz.setSortable(false);
		tabBz.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		tabBz.setCellSelectionEnabled(true);
		// An open edit is committed when focus leaves the table, so clicking a toolbar button does
		// not lose a typed value.
		tabBz.putClientProperty("terminateEditOnFocusLost", true);
		tabBz.getColumnModel().getColumn(0).setPreferredWidth(70);
		tabBz.getColumnModel().getColumn(1).setPreferredWidth(70);
		tabBz.getColumnModel().getColumn(2).setPreferredWidth(200);
		tabBz.getColumnModel().getColumn(3).setPreferredWidth(150);
		tabBz.setFillsViewportHeight(true);

		// The same listener is put on the table and on the account editor's text field, so Tab on
		// the last cell works whether or not a cell is being edited.
		KeyListener kl= new KeyAdapter() {
			public void keyPressed(KeyEvent e) { tabbingBz(e); }
		};		
		tabBz.addKeyListener(kl);

		// bztext
		tabBz.getColumnModel().getColumn(2).setCellEditor( new FixedSizeCellEditor(40) );
		// konr
		JTextField textField= new JTextField();
		textField.setBorder(BorderFactory.createEmptyBorder());
		textField.addKeyListener(kl);
		DefaultCellEditor editor= new DefaultCellEditor(textField) {
			// Editing ends only for an account number usable by the selected document's member;
			// otherwise the editor stays open. validBz relies on this: an editor still present
			// after stopping means the row is invalid.
			public boolean stopCellEditing() {
				String konr= (String)getCellEditorValue();
				if (getKO().isUsable(konr, getSel_bl_mdid()))
					return super.stopCellEditing();
				else
					return false;
			}
		};
		// A double click is needed, so single clicks just select the account cell.
		editor.setClickCountToStart(2);
		tabBz.getColumnModel().getColumn(3).setCellEditor( 
				new KO_CellEditor(editor) );

		// renderers
		tabBz.getColumnModel().getColumn(0).setCellRenderer( new AmountRenderer() );
		tabBz.getColumnModel().getColumn(1).setCellRenderer( new QuantityRenderer() );
		// The account column shows the row's account text, taken from the model list by the row
		// index the renderer receives, in place of the cell value.
		tabBz.getColumnModel().getColumn(3).setCellRenderer( 
			new DefaultTableCellRenderer() {
				public Component getTableCellRendererComponent(JTable table, Object value,
		                boolean isSelected, boolean hasFocus, int row, int col) {
					BZ_Row b= bz.getList().get(row);
					value= b.getKo();
					return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
				}				
			}
		);
		// The listener is registered on both row and column selection, so actions update when
		// moving between cells of one row too.
		BzSelectionListener listener = new BzSelectionListener(tabBz);
		tabBz.getSelectionModel().addListSelectionListener(listener);
		tabBz.getColumnModel().getSelectionModel().addListSelectionListener(listener);
		spBz= new JScrollPane(tabBz);
	}

	/**
	 * Configure the Documents Panel
	 */
	private void configure_spBl() {
		// Leaving a row commits a pending field edit, validates, and saves with a re-read. If
		// validation fails, the selection does not move. followBlID is queued so it runs after the
		// selection model has changed.
		tabBl= new JXTable(bl) {
			public void changeSelection(int row, int col, boolean toggle, boolean extend) {
				if (row != tabBl.getSelectedRow()) {
					post_recent_changes();
					if (!validBl() || !validBz()) return;
					saveAll(true);
				}
				super.changeSelection(row, col, toggle, extend); 
				// follow the newly selected document after the selection has been processed
				SwingUtilities.invokeLater(new Runnable() { public void run() { 
					followBlID(-1); 
				} });
            }
		};
		tabBl.setName("tabBl");
		tabBl.setSortable(false);
		tabBl.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		// Single selection, because followBlID, deletion and the header fields handle one document
		// at a time.
		tabBl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tabBl.getColumnModel().getColumn(3).setCellRenderer( new AmountRenderer() );
		tabBl.getColumnModel().getColumn(0).setPreferredWidth(70);
		tabBl.getColumnModel().getColumn(1).setPreferredWidth(130);
		tabBl.getColumnModel().getColumn(2).setPreferredWidth(40);
		tabBl.getColumnModel().getColumn(3).setPreferredWidth(70);
		spBl= new JScrollPane(tabBl);
	}

	private void post_recent_changes() {
		// Date pickers and the text field commit only on focus loss, so whichever of them holds
		// focus is committed explicitly before validating or saving.
		if      (dtBlDat.getEditor().isFocusOwner()) set_Date(dtBlDat);
		else if (dtDocFrom.getEditor().isFocusOwner()) set_Date(dtDocFrom);
		else if (dtDocTo.getEditor().isFocusOwner()) set_Date(dtDocTo);
		else if (txBlText.isFocusOwner()) set_txBlText();
	}

	/**
	 * Text that cannot be parsed leaves the picker with no date.
	 */
	private void set_Date(JXDatePicker dt) {
		try {
			dt.commitEdit();
		} catch (ParseException e1) {
			dt.setDate(null);
		}
	}

	//
	// Help classes
	//
	
	/**
	 * Structure for holding the Filter parameters.
	 *
	 */
	public class Filter {
		/**
		 * Holds the selection in model form. toModel reads it from the widgets, toView writes it
		 * back on the event thread, and the getters substitute defaults for unset values. mdid and
		 * mdtext are parallel comma-separated lists of member ids and names.
		 */
		private String mdid;
		private String mdtext;
		private String bltext;
		private String kotext;
		private Asof asof; 
		private Acct acct;
		/**
		 * KoIDs of the accounts chosen in the tree; empty means no account filter.
		 */
		private int[] kolist;
		private java.util.Date docFrom;
		private java.util.Date docTo;
		private java.util.Date budFrom;
		private java.util.Date budTo;
		private java.util.Date balanceAsofDate;
		// index into cbRepeat
		private int repeat= -99;

		private Filter() { }
		
		/**
		 * Becomes an SQL fragment: the no-filter item gives "", sAnyFrequency gives ">0", and an
		 * interval item "3" gives "=3".
		 */
		public String getRepeat() {
			String s= (String)cbRepeat.getItemAt(repeat);
			if (s.equals(sNoFilter)) 
				s= "";
			else if (s.equals(sAnyFrequency)) 
				s= ">0";
			else 
				s= "="+s;
			return s;
		}
		
		/**
		 * With no member chosen, "-1" is returned so queries built as "in (...)" still get a
		 * value.
		 */
		public String getMdid() {
			if (mdid==null) return "-1";
			if (mdid.equals("")) return "-1";
			return mdid;
		}

		public String getText() { return bltext; }
		
		public java.util.Date getDocFrom() {
			if (docFrom != null) {
				return docFrom;
			} else {
				// no lower bound: 1/8/1291
				Calendar cal= new GregorianCalendar(1291, 7, 1);
				return cal.getTime();
			}
		}
		
		public java.util.Date getDocTo() {
			if (docTo != null) {
				return docTo;
			} else {
				// no upper bound: 31/12/2999
				Calendar cal= new GregorianCalendar(2999, 11, 31);
				return cal.getTime();
			}
		}

		public java.util.Date getBudFrom() {
			if (budFrom != null) {
				return budFrom;
			} else {
				// no lower bound: 1/8/1291
				Calendar cal= new GregorianCalendar(1291, 7, 1);
				return cal.getTime();
			}
		}
		
		public java.util.Date getBudTo() {
			if (budTo != null) {
				return budTo;
			} else {
				// no upper bound: 31/12/2999
				Calendar cal= new GregorianCalendar(2999, 11, 31);
				return cal.getTime();
			}
		}

		/**
		 * Maps each selected KoID through kotree.getKoid and joins the results with commas,
		 * dropping the trailing comma. An empty selection gives "".
		 */
		public String getKoid() {			
			if (kolist.length > 0) {
				String s= "";
				for (int koid:kolist) {
					s += kotree.getKoid(koid) + ",";
				}
				return s.substring(0,s.length()-1);
			}
			else return ""; 
		}
		
		/**
		 * DOCTO uses the end of the document range, TODAY uses the current time, and DATE uses the
		 * chosen date or falls back to the document range end.
		 */
		public java.util.Date getAsof() {
			switch(asof) {
			case DOCTO:
				return getDocTo();
			case TODAY: 
				return Calendar.getInstance().getTime();
			case DATE: 
				// an empty date counts as the selection end date
				return balanceAsofDate != null ? balanceAsofDate : getDocTo();
			};
			return null;
		}

		public Acct getAcct() {
			return acct;
		}

		/**
		 * Selects the member whose stored username equals the system user name, ignoring case. i
		 * counts checkboxes only so its key matches mapMd, and a later match wins. With no match
		 * mdtext stays empty, which disables New Document through updateEditable.
		 */
		public void initDefaults() {
			// the member of the current system user
			mdtext= "";
			int i=0;
			for (Component c : pMembers.getComponents()) {
				if (c instanceof JCheckBox) {
					JCheckBox cb= (JCheckBox)c;
					// mapMd.get("mdid-"+i) returns an Integer
					String username= DBAccess.get("select lower(username) from md where mdtext = '"+cb.getText().replace("'", "''")+"'"); 
					if (username.equals(System.getProperty("user.name").toLowerCase())) {
						mdid= mapMd.get("mdid-"+i)+""; 
						mdtext= cb.getText();
					}
					i++;
				}
			}
			// all accounts and categories
			kolist= new int[0];
			kotext= "";
			acct= Acct.BALANCE;
			// no repeat filter
			repeat= 0;
			// budget: from one month ago up to today
			Calendar cal= Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			balanceAsofDate= new java.sql.Date(cal.getTime().getTime());
			budTo= balanceAsofDate;
			cal.add(Calendar.MONTH, -1);
			// one day later relative to the date
			cal.add(Calendar.DATE, 1);
			budFrom = new java.sql.Date(cal.getTime().getTime());
			// last month and this month
			cal.setTime(balanceAsofDate);
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)-1, 1);
			docFrom = new java.sql.Date(cal.getTime().getTime());
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+2, 0);
			docTo = new java.sql.Date(cal.getTime().getTime());
			asof= Asof.DOCTO;
			// no text filter
			bltext= "";
		}

		/**
		 * Posted to the event thread because worker threads call it. Member boxes are ticked by
		 * walking checkboxes and names in parallel, so mdtext must list names in panel order as
		 * toModel and initAllMd build it. After the last name matches the loop stops, and later
		 * boxes keep their state.
		 */
		public void toView() {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (mdtext==null) mdtext= "";
					String[] m= mdtext.split(",");
					for (int i=0, j=0;i<pMembers.getComponents().length; i++) {
						Component c= pMembers.getComponent(i);
						if (c instanceof JCheckBox) {
							JCheckBox cb= (JCheckBox)c;
							if (cb.getText().equals(m[j])) { 
								cb.setSelected(true);
								j++;
							} else
								cb.setSelected(false);
							if (j==m.length) break;
						}
					}
					switch(acct) {
					case BALANCE: cbDisplay.setSelectedIndex(0); break;
					case ACCTS:   cbDisplay.setSelectedIndex(1); break;
					case ACCTSCAT:cbDisplay.setSelectedIndex(2); break;
					};
					dtAsof.setDate(balanceAsofDate);
					switch(asof) {
					case DOCTO: cbBalance.setSelectedIndex(0); break;
					case TODAY: cbBalance.setSelectedIndex(1); break;
					case DATE:  cbBalance.setSelectedIndex(2); break;
					}
					dtAsof.setVisible(cbBalance.getSelectedIndex()==2);
					labBalanceAsof.setText( KO_Row.formatDate(getAsof()) );
					// Each selected KoID is turned into a tree row by counting the ko rows that
					// pass kotree.isFiltered, so the tree must be fully expanded and ordered like
					// the ko list.
					if (kolist.length != 0) {
						for (int x = 0; x < kolist.length; x++ ) {
							int row = -1;
							for(int y = 0; y < ko.getRowCount(); y++){
								KO_Row k = ko.getList().get(y);
								if(kotree.isFiltered(k))
									row++;
								if (k.getKoID() == kolist[x])
									ttAcct.getTreeSelectionModel().addSelectionPath( ttAcct.getPathForRow(row) ); 
							}
						}
					}
					else 
						ttAcct.getTreeSelectionModel().clearSelection();
					if (ttAcct.getSelectedRow() > -1)
						scrollToCenter(ttAcct, ttAcct.getSelectedRow(), 0);
					else
						ttAcct.scrollRowToVisible(0);
					// The label prefix names the first selected account; with three selected it
					// reads "<name> and 2 more | ".
					String prefix= "";
					if (kolist.length == 1) 
						prefix= ko.TextForID(kolist[0]) + " | ";
					else if (kolist.length > 1) 
						prefix= ko.TextForID(kolist[0]) + " and " + (kolist.length-1) + " more | ";
					labDocFromTo.setText(prefix + KO_Row.formatDate(getDocFrom()) + " - " + KO_Row.formatDate(getDocTo()));
					dtDocFrom.setDate(docFrom);
					dtDocTo.setDate(docTo);
					cbRepeat.setSelectedIndex(repeat);
					labBudFromTo.setText(KO_Row.formatDate(budFrom) + " - " + KO_Row.formatDate(getBudTo()) );
					dtBudFrom.setDate(budFrom);
					dtBudTo.setDate(budTo);
				}
			});
		}

		/**
		 * The member lists are rebuilt from ticked boxes, with j counting every checkbox so the
		 * mdid-j key matches. Dates are copied as they are, possibly null, which the getters
		 * replace. kolist and kotext come from the tree selection, and an empty selection gives an
		 * empty array.
		 */
		public void toModel() {
			mdid= "";
			mdtext= "";
			for (int i=0, j=0; i<pMembers.getComponents().length; i++) {
				Component c= pMembers.getComponent(i);
				if (c instanceof JCheckBox) {
					JCheckBox cb= (JCheckBox)c;
					if (cb.isSelected()) { 
						if (mdid.length()>0) {
							mdid += ",";
							mdtext += ",";
						}
						mdid += mapMd.get("mdid-"+j);
						mdtext += cb.getText();
					}
					j++;
				}
			}
			docTo = dtDocTo.getDate();
			docFrom = dtDocFrom.getDate();
			budTo = dtBudTo.getDate();
			budFrom = dtBudFrom.getDate();
			if      (cbDisplay.getSelectedIndex()==0) acct= Acct.BALANCE;
			else if (cbDisplay.getSelectedIndex()==1) acct= Acct.ACCTS;
			else if (cbDisplay.getSelectedIndex()==2) acct= Acct.ACCTSCAT;
			balanceAsofDate= dtAsof.getDate();
			if      (cbBalance.getSelectedIndex()==0) asof= Asof.DOCTO;
			else if (cbBalance.getSelectedIndex()==1) asof= Asof.TODAY;
			else if (cbBalance.getSelectedIndex()==2) asof= Asof.DATE;
			kotext= ""; 
			TreePath[] paths= ttAcct.getTreeSelectionModel().getSelectionPaths();
			if(paths != null){
				kolist= new int[paths.length]; 
				for(int i = 0; i < paths.length; i++){
					KO_Row k= kotree.getRow(paths[i].getLastPathComponent());
					kolist[i]= k.getKoID();
					if(i>0) kotext += ", ";
					kotext += k.getKoText();
				}
			}
			else kolist= new int[0];

			repeat= cbRepeat.getSelectedIndex();
		}

		/**
		 * Fills mdid and mdtext with every member in panel order, in the form toView expects.
		 */
		public void initAllMd() {
			// all members
			mdid= "";
			mdtext= "";
			int i=0;
			for (Component c : pMembers.getComponents()) {
				if (c instanceof JCheckBox) {
					JCheckBox cb= (JCheckBox)c;
					if (mdid.length()>0) {
						mdid += ",";
						mdtext += ",";
					}
					mdid += mapMd.get("mdid-"+i);
					mdtext += cb.getText();
					i++;
				}
			}
		}

		public String getMdText() {
			return mdtext;
		}

		public String getKoText() {
			return kotext;
		}

		/**
		 * Index 1 is sAnyFrequency. Clearing both date bounds and the account and text filters
		 * shows every recurring document regardless of date.
		 */
		public void initRepeat() {
			repeat= 1; // any frequency
			docFrom= null;
			docTo= null;
			kolist= new int[0];
			bltext= "";
			toView();
		}	
	}
	
	/**
	 * Shows the recurring documents and selects the given document.
	 */
	public void gotorepeat(int blid) {
		// reset the date range
		filter.initRepeat();
		// clear to avoid much redundant work in followMdID
		bl.clear();
		followMdID(blid, -1);
	}

	/**
	 * Commits, validates and saves without a re-read. It then shows all members for exactly the
	 * found document's date and loads with that document and item selected; invalid data cancels
	 * the jump.
	 */
	public void gotosearch(int blid, int bzid, java.util.Date bldat) {		
		post_recent_changes();
		if (!validBl() || !validBz()) return;
		saveAll(false);
		filter.initDefaults();
		filter.initAllMd();
		filter.docFrom= bldat;
		filter.docTo= bldat;
		filter.toView();
		followMdID(blid, bzid);
		requestFocus();
	}

	// 
	//  GUI logic
	//
	/**
	 * Customize ttAcct for better usability.
	 */
	private void configure_ttAcct() {
		// Parent rows are bolded in non-tree columns, and Chart is enabled only while a tree row
		// is selected. A plain left double click, with no modifier keys, refreshes, so the
		// selected accounts become the document filter through toModel.
		ttAcct.setName("ttAcct");
		ttAcct.setEditable(false);
		ttAcct.setAutoResizeMode(JXTable.AUTO_RESIZE_LAST_COLUMN);
		ttAcct.setAutoCreateColumnsFromModel(false);
		ttAcct.setColumnFactory(new ColumnFactory() {
		});
		ttAcct.getColumnExt(0).setPreferredWidth(100);
		ttAcct.getColumnExt(1).setPreferredWidth(40);
		ttAcct.setRowSelectionAllowed(true);
		ttAcct.getColumnExt(1).setCellRenderer( new AmountRenderer() );
		ttAcct.setRootVisible(false);
		ttAcct.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				// at least one item has to be selected!
				aChartAction.setEnabled(ttAcct.getSelectedRow() >-1);
			}
		});
		ttAcct.setColumnMargin(1);
		ttAcct.addMouseListener(new MouseAdapter() {
      	  	public void mouseClicked(MouseEvent e) {
      	  		super.mouseClicked(e);
      	  		if (e.getClickCount() == 2 && e.getModifiers() == MouseEvent.BUTTON1_MASK) {
      	  			refresh();
      	  		}
      	  	}			
      	});
		// Any exception while testing a row counts as not highlighted, so rendering never fails on
		// it.
		ttAcct.addHighlighter(new AbstractHighlighter(new HighlightPredicate() {
				public boolean isHighlighted(Component component, ComponentAdapter cp) {
					try {
						// highlight parent rows outside the tree column
						if (!cp.isHierarchical() && !cp.isLeaf())
							return true;
						return false;
					} catch (Exception e) {
						return false;
					}
				}
			}){
				protected Component doHighlight(Component c, ComponentAdapter cp) {
					Font f= c.getFont().deriveFont(Font.BOLD);
					c.setFont(f);
					return c;
				}
			});
	}

	private void configure_dtFrom() {
		dtDocFrom.getEditor().addFocusListener(new FocusAll());
		// Each new date is passed through no1970. setDate fires a second change only when the
		// value differs, and no1970 returns its input unchanged the second time, so this does not
		// loop.
		dtDocFrom.addPropertyChangeListener(
			new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					if ("date".equals(e.getPropertyName())) {
						dtDocFrom.setDate(no1970(dtDocFrom.getDate()));
					}
				}
			});
	}

	private void configure_dtTo() {
		dtDocTo.getEditor().addFocusListener(new FocusAll());
		dtDocTo.addPropertyChangeListener(
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent e) {
						if ("date".equals(e.getPropertyName())) {
							dtDocTo.setDate(no1970(dtDocTo.getDate()));
						}
					}
				});
	}

	private void configure_dtAsof() {
		dtAsof.getEditor().addFocusListener(new FocusAll());
		dtAsof.addPropertyChangeListener(
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent e) {
						if ("date".equals(e.getPropertyName())) {
							dtAsof.setDate(no1970(dtAsof.getDate()));
						}
					}
				});
	}

	/**
	 * Lists the no-filter and any-frequency entries, then each distinct repeat interval above 0
	 * used by the filtered members.
	 */
	private void populate_cbRepeat() {
		cbRepeat.removeAllItems();
		cbRepeat.addItem(sNoFilter);
		cbRepeat.addItem(sAnyFrequency);
		try {
			ResultSet rs= DBAccess.getResult("select distinct blwdh from bl where blwdh>0 and mdid in ("+filter.getMdid()+")");
			while (rs.next())
				cbRepeat.addItem(rs.getString(1));
		    rs.getStatement().close();
		} catch (SQLException sqle) {
			DBAccess.printSQLException(sqle);
		}
	}
	
	/**
	 * The selected budget is kept per database name in the preferences, with -1 when none is
	 * stored. Selecting it fires the cbBudget listener, which may hide the budget half.
	 */
	public void populate_cbBudget() {
		cbBudget.read();
		cmid= Prefs.get("budget~"+DBAccess.getDatabase(), "-1");
		cbBudget.setSelectedValue(cmid);
	}

	private void configure_cbDisplay() {
		cbDisplay.removeAllItems();
		cbDisplay.addItem("accounts with a balance");
		cbDisplay.addItem("all accounts");
		cbDisplay.addItem("all accounts & categories");
	}

	private void configure_cbBalance() {
		cbBalance.removeAllItems();
		cbBalance.addItem("selection end date");
		cbBalance.addItem("today");
		cbBalance.addItem("this date:");
		cbBalance.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ev) {
				if (ev.getStateChange() == ItemEvent.SELECTED) {
					// Visibility changes are queued so they happen after the combo has finished
					// its selection, and focus moves into the date picker only when it is shown.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (cbBalance.getSelectedIndex() == 2) {
								dtAsof.setVisible(true);
								dtAsof.requestFocusInWindow();
							} else {
								dtAsof.setVisible(false);
							}
						}	
					});
				}
			}
		});
	}
	
	/**
	 * A date change moves the document in time, so its item amounts are removed from the tree
	 * under the old date and added back under the new one. addRowAmount counts only documents
	 * dated on or before the as-of date. BLscrolling is set while the normalised date is written
	 * back so this listener does not run again.
	 */
	private void configure_dtBlDat() {
		// date has changed in the calendar GUI component!
		dtBlDat.addPropertyChangeListener(
			new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent ev) {
					if (BLscrolling) return;					
					if ("date".equals(ev.getPropertyName())) {
						int row = getRow(tabBl);						
						if (row > -1) {
							// subtract old document to be changed
	        				getWindow().subtractDocAmounts();
							BLscrolling= true;
							dtBlDat.setDate(no1970(dtBlDat.getDate()));
							BLscrolling= false;
							// update the date in the model
							java.util.Date d= dtBlDat.getDate();
							BL_Row b= bl.getList().get(row); 
							b.setBlDat(d);
                			bl.fireTableCellUpdated(row, 0);			
	    					// add the updated document
		    				getWindow().addDocAmounts();
						}	
					}
				}
			});
		dtBlDat.getEditor().addFocusListener(new FocusAll());
		dtBlDat.getEditor().setBorder(black_tx);
	}

	/**
	 * Replace year 1970 by the current year. A few conditions apply:
	 * <ol>
	 * <li/>if date is null, null is returned
	 * <li/>if the year is below 900, 2000 years are added
	 * </ol>
	 */
	public static Date no1970(Date d) {
		// getYear counts from 1900, so 70 is replaced by the current year. A value below -1000,
		// such as a two-digit year 24 giving 24-1900 = -1876, gets 2000 added and becomes year
		// 124+1900. null stays null.
		if (d==null) return null;
		int yr= d.getYear();
		int now= new Date().getYear();
		if (yr==70)
			return new Date(now, d.getMonth(), d.getDate());
		else if (yr < -1000)
			return new Date(yr+2000, d.getMonth(), d.getDate());
		else
			return d;
	}

	private void configure_txBlText() {
		txBlText.setDocument(new FixedSizeDocument(40));
		txBlText.addFocusListener(
			new FocusListener() {
				// The text at focus gain is kept for ESC restore and for set_txBlText's change
				// check.
				public void focusGained(FocusEvent e) {
					oldtext= txBlText.getText();
				}
				public void focusLost(FocusEvent e) {
					set_txBlText();
				}
			});

		String CANCEL_ACTION = "cancel-search";
	    // The key binding works anywhere in the window, so ESC_BlTextAction acts only when the
	    // text field has focus.
	    InputMap im = txBlText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
	    ActionMap am = txBlText.getActionMap();
	    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), CANCEL_ACTION);
	    am.put(CANCEL_ACTION, new ESC_BlTextAction());
	}
	
	/**
	 * Writes to the model only when the text changed since focus gain, then records it as the new
	 * baseline. It needs a selected document row.
	 */
	private void set_txBlText() {
		if (!oldtext.equals(txBlText.getText())) {
			int row= getRow( tabBl );
			BL_Row b= bl.getList().get( row );
			b.setBlText(txBlText.getText());
			bl.fireTableRowsUpdated(row, row);
			oldtext= txBlText.getText();
		}			
	}
		
	class ESC_BlTextAction extends AbstractAction {
		public void actionPerformed(ActionEvent ev) {
			if (txBlText.hasFocus())
				txBlText.setText(oldtext);
		}
	}

	private void configure_cbBlCurr() {
		// Lists unlocked currencies of type 4 plus entries matched by the second condition,
		// ordered by name.
		cbBlCurr.setSQL("select vatext, vaid from va where (vatyp=4 and valocked=false) or (vaid in (-1:dynamic)) order by vatext");
		cbBlCurr.read();
		cbBlCurr.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ev) {
				// there has to be a selected value in the GUI
				if (ev.getStateChange() == ItemEvent.SELECTED && !BLscrolling) {
					int vaid= cbBlCurr.getSelectedValue();
					// update the value in the model
					int row= getRow(tabBl);
					if (row > -1) {
						BL_Row b= bl.getList().get(row);
						b.setBlValuta(vaid);
						b.setBlCurrency(cbBlCurr.getSelectedItem().toString());
						// The quote is re-read for the new currency at the document date, the
						// balance recomputed, and all item rows repainted.
						quote= Quote.get(vaid, b.getBlDat());
						setBalance();
						bl.fireTableCellUpdated(row, 2);
						((AbstractTableModel)tabBz.getModel()).fireTableRowsUpdated(0, bz.getRowCount()-1);
					}
				}
			}
		});
	}

	private void configure_cbBudget() {
		cbBudget.setSQL("select cmtext, cmid from cm order by cmtext");
		cbBudget.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ev) {
				if (ev.getStateChange() == ItemEvent.SELECTED) {
					// The preference is written only while this window has focus.
					cmid= cbBudget.getSelectedValue(); 
					if (isFocused()) Prefs.put("budget~"+DBAccess.getDatabase(), cmid);
					// With no budget, splitL is replaced by pTopL alone. When a budget returns,
					// pTopL must be set into splitL again because adding it to pLeft took it out
					// of splitL; a Swing component has one parent.
					if (cmid<=0 && splitL.isVisible()) {
						pLeft.remove(splitL);							
						pLeft.add(pTopL, BorderLayout.CENTER);							
						splitL.setVisible(false);
					} else if (cmid>0 && !splitL.isVisible()){
						pLeft.remove(pTopL);							
						pLeft.add(splitL, BorderLayout.CENTER);
						splitL.setTopComponent(pTopL);
						splitL.setVisible(true);							
					}
					pLeft.revalidate();
					pLeft.repaint();
				}
			}
		});
	}

	private void configure_txBlBalance() {
		txBlBalance.setFocusable(false);
		// center-align text
		txBlBalance.setHorizontalAlignment(SwingUtilities.CENTER);
	}

	private void configure_txBlWdh() {
		txBlWdh.setHorizontalAlignment(SwingUtilities.CENTER);
		Dimension d= txBlWdh.getPreferredSize();
		// A fixed width of 40 pixels fits the short repeat interval, keeping the field's own
		// height.
		txBlWdh.setPreferredSize(new Dimension(40, d.height));
		// only allow numbers
		txBlWdh.setDocument(new IntegerDocument());
		txBlWdh.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				fireChange(e);
			}
			public void insertUpdate(DocumentEvent e) {
			    fireChange(e);
			}
			public void removeUpdate(DocumentEvent e) {
			    fireChange(e);
			}
			public void fireChange(DocumentEvent e) {
				try {
					if (BLscrolling) return;
					String s= e.getDocument().getText(0, e.getDocument().getLength());
					int modelRow= getRow( tabBl );
					if (modelRow > -1) {
						BL_Row b= bl.getList().get( modelRow );
						// an empty text counts as zero
						b.setBlWdh( Integer.parseInt("0"+s) );
						// Clearing the interval disables the same-amounts box and unticks it.
						chBlWdhKonst.setEnabled( !txBlWdh.getText().equals("") );
						if (!chBlWdhKonst.isEnabled())
							chBlWdhKonst.setSelected(false);
					}
				} catch (BadLocationException ble) {
					ble.printStackTrace();
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
		});
		txBlWdh.addFocusListener(new FocusAll());
	}

	private void configure_chBlWdh() {
		chBlWdhKonst.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ev) {
				// Programmatic changes during followBlID are ignored, so only user clicks reach
				// the model.
				if (BLscrolling) return;
				int modelRow= getRow( tabBl );
				if (modelRow > -1) {
					BL_Row b= bl.getList().get( modelRow );
					if (ev.getStateChange() == ItemEvent.DESELECTED)
						b.setBlWdhKonst(false);
					else
						b.setBlWdhKonst(true);
				}
			}
		});
	}

	/**
	 * Tab on the account column of the last row appends a row. When typing in the editor, the
	 * typed account must be usable first. Otherwise, an empty last row with no account opens its
	 * editor rather than adding another.
	 */
	private void tabbingBz(KeyEvent e) { 
		if(e.getKeyCode() == KeyEvent.VK_TAB){
			int rowIndex= tabBz.getSelectedRow();
			int colIndex= tabBz.getSelectedColumn();
			if ((colIndex==3) && (rowIndex==bz.getRowCount()-1)) {
				if (e.getComponent() instanceof JTextComponent) {
					JTextComponent c= (JTextComponent)e.getComponent();
					String konr= c.getText();
					// add a new row only for a usable account or category
					if (getKO().isUsable(konr, getSel_bl_mdid()))
						bz.addEmptyRow(sel_bl_blid);
				} else {
					BZ_Row b= bz.getList().get(bz.getRowCount()-1);
					if (b.getKoID() == null){
						tabBz.editCellAt(rowIndex, colIndex);					
					} else {
						bz.addEmptyRow(sel_bl_blid);
					}
				}
			}
		}
	}

	public BigDecimal getQuote() {
		return quote;
	}


	//
	// Data Model Validation Methods
	//
	public static KO_Model getKO() {
		// Static access for cell editors and tab handling, which have no window reference.
		return getWindow().ko;
	}

	//
	// Menu Actions
	//

	// ------ Documents ------
	class BzNewAction extends ActionItem {
		public BzNewAction() {
			super("New Item", "Add a new item", "crystal_project/actions/insert_table_row.png");
			setEnabled(false);
		}
		/**
		 * An existing empty last row, one with no account, is reused by opening its account cell
		 * instead of adding another. Otherwise a row is added, selected on column 0 and scrolled
		 * into view.
		 */
		public void actionPerformed(ActionEvent e) {
			if (bz.getRowCount()>0) {
				BZ_Row b= bz.getList().get(bz.getRowCount()-1);
				if (b.getKoID() == null) {
					// there is already an empty row! then edit it
					tabBz.requestFocusInWindow();
					tabBz.editCellAt(bz.getRowCount()-1, 3);
					tabBz.getColumnModel().getColumn(3).getCellEditor().stopCellEditing();
					return;
				}
			}
			bz.addEmptyRow(sel_bl_blid);
			// follow to the next row
			int index= bz.getRowCount()-1;
			tabBz.clearSelection();
			scrollToCenter(tabBz, index, 0);
			tabBz.requestFocusInWindow();
			tabBz.changeSelection(index, 0, false, false);
			statusbar.setMessage("New item created");
		}
	}
	class BlHandoverAction extends ActionItem {
		public BlHandoverAction() {
			super("Handover...", "Hand a document over", "crystal_project/actions/edit_group.png");
			setEnabled(false);
		}
		/**
		 * Offers the filtered members minus the document's owner, removed from parallel name and
		 * id lists so dialog indexes still pair up. Item accounts the new owner may not use are
		 * moved to that member's default account. The tree amounts are subtracted before the
		 * change and added back after it.
		 */
		public void actionPerformed(ActionEvent e) {
			int row = getRow(tabBl);
			BL_Row b = bl.getList().get(row);
			String[] mdtexts= filter.getMdText().split(",");
			String[] mdids= filter.getMdid().split(",");
			List<String> list= new ArrayList<String>();
			// remove the member owning the document
			Collections.addAll(list, mdtexts);
			list.remove(b.getMdText());
			mdtexts= list.toArray(new String[list.size()]);
			list.clear();
			Collections.addAll(list, mdids);
			list.remove(Integer.toString(b.getMdID()));
			mdids= list.toArray(new String[list.size()]);
			int chosen= JOptionPane.showOptionDialog(thisWindow, "Assign this document to...",
					"Handover", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, mdtexts, null);
			// -1 means the dialog was closed without a choice.
			if (chosen == -1) return;
			int mdid= Integer.parseInt(mdids[chosen]);			
			// update member in documents
			if (b.getMdID()==mdid)
				// don't do anything
				return;
			b.setMdID(mdid);
			b.setMdText(mdtexts[chosen]);
			sel_bl_mdid= mdid;
			// update accounts in document items
			statusbar.setMessage("Handover done.");
			for (int i=0; i < bz.getRowCount(); i++) {
				BZ_Row item= bz.getList().get(i);
				if (item.getKoID() == null) continue;
				KO_Row k= kotree.getRow( kotree.findByID(item.getKoID()) );
				if (! k.isUsable(mdid)) {
					subtractRowAmount(item);
					// reassign to the member default account
					item.setKoID(ko.getDefaultID(mdid));
					k= kotree.getRow( kotree.findByID(item.getKoID()) );
					item.setKoNr(k.getKoNr());
					item.setKo(ko.TextForID(item.getKoID()));
					bz.fireTableRowsUpdated(i, i);
					addRowAmount(item);
					statusbar.setMessage("Handover done... some accounts or categories have been modified.");
				}
			}
			bl.fireTableRowsUpdated(row, row);
		}
	}
	class BlNewAction extends ActionItem {
		public BlNewAction() {
			super("New Document", "Create a new document", "crystal_project/actions/window_new.png");
		}
		/**
		 * Validates and saves first, then picks the owner: a dialog when several members are
		 * filtered, otherwise the only one. The new row takes date and currency from the selected
		 * document, gets a fresh key, and is marked dirty and not on disk so saving inserts it. An
		 * empty first item is created at once.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!validBl() || !validBz()) return;
			saveAll(true);
			String[] mdtexts= filter.getMdText().split(",");
			int chosen= 0;
			if( filter.getMdid().contains(",") ){
				chosen= JOptionPane.showOptionDialog(thisWindow, "Add a new document for member...",
						"Select member", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, mdtexts, null);
				if (chosen == -1) return;
				String[] mdids= filter.getMdid().split(",");
				setSel_bl_mdid( Integer.parseInt(mdids[chosen]) );
			} else {
				setSel_bl_mdid( Integer.parseInt(filter.getMdid()) );
			}
			int i= tabBl.getSelectedRow();
			BL_Row newDoc;
			if (i > -1) {
				BL_Row selDoc= bl.getList().get(i);
				newDoc= new BL_Row(
				  DBAccess.getKey(), 0, getSel_bl_mdid(), selDoc.getBlDat(), "", 0, false, ' ',
				  selDoc.getBlValuta(), selDoc.getBlCurrency(), BigDecimal.ZERO, mdtexts[chosen]);
			}
			else
				newDoc = new BL_Row( DBAccess.getKey(), 0, getSel_bl_mdid(), new Date(), "", 0, false, ' ', 0, "", BigDecimal.ZERO, mdtexts[chosen]);
			newDoc.setOnDisk(false);
			newDoc.setDirty(true);
			// insert a new item
			bl.getList().add(i+1, newDoc);
			((AbstractTableModel)tabBl.getModel()).fireTableDataChanged();
			scrollToCenter(tabBl, i+1, 0);
			followBlID(-1);
			(aNewBzAction).actionPerformed(null);
			dtBlDat.requestFocusInWindow();
			statusbar.setMessage("New document");
		}
	}
	class SaveAllAction extends ActionItem {
		public SaveAllAction() {
			super("Save", "Save all changes", "crystal_project/actions/filesave.png");
		}
		public void actionPerformed(ActionEvent e) {
			post_recent_changes();
			if (!validBl() || !validBz()) return;
			// Whether anything was dirty is taken before saving, since saving clears the flags.
			boolean dirty= bl.firstDirty() > -1 || bz.firstDirty() > -1;
			// Setting the flag skips the save question in saveAll.
			AbstractModel.setSaveNow(true);
			saveAll(true);
			// saveAll reads again only while rows are left unsaved: show what was saved
			if (dirty && bl.firstDirty() == -1 && bz.firstDirty() == -1) followMdID(sel_bl_blid, -1);
		}
	}
	class BzDelAction extends ActionItem {
		public BzDelAction() {
			super("Delete Item", "Delete the selected item", "crystal_project/actions/delete_table_row.png");
			setEnabled(false);
		}
		public void actionPerformed(ActionEvent e) {
			// escape editing
			if (tabBz.getCellEditor()!= null)
				tabBz.getCellEditor().cancelCellEditing();
			tabBz.setCellSelectionEnabled(false);
			tabBz.setRowSelectionAllowed(true);
			int row= tabBz.getSelectedRow();
			tabBz.setRowSelectionInterval(row, row);
			// The whole row is highlighted while the question is shown; cell selection is restored
			// at the end.
			scrollToCenter(tabBz, row, 0);
			if (bz.canDelete(row)) {
				statusbar.clear();
				int answer = JOptionPane.showConfirmDialog(thisWindow, "Do you really want to delete the selected item?", "Confirmation", JOptionPane.YES_NO_OPTION);
				if (answer == JOptionPane.YES_OPTION) {
					BZ_Row b= bz.getList().get(tabBz.getSelectedRow());
					// Amounts leave the tree before deletion, while the row object is still at
					// hand.
					subtractRowAmount(b);
					
					if (bz.delete(tabBz.getSelectedRow())) {
						statusbar.setMessage("Item deleted");
						setBalance();
					} else {
						statusbar.setMessage("Nothing deleted");
					}
				}
			} else {
				statusbar.setError("The item can't be deleted because it is used in a list");
			}
			tabBz.setCellSelectionEnabled(true);
		}
	}
	class BlDelAction extends ActionItem {
		public BlDelAction() {
			super("Delete Document", "Delete the selected document", "crystal_project/actions/view_remove.png");
			setEnabled(false);
		}
		public void actionPerformed(ActionEvent e) {
			int answer;
			int row = tabBl.getSelectedRow();
			if (bl.canDelete(row)) {
				statusbar.clear();
				answer = JOptionPane.showConfirmDialog(thisWindow, "Do you really want to delete the selected document?", "Confirmation", JOptionPane.YES_NO_OPTION);
				if (answer == JOptionPane.YES_OPTION) {
					// deduct amounts from the summaries
					subtractDocAmounts();
					// The document's items are deleted with it, after their amounts leave the
					// tree.
					bz.deleteBl(sel_bl_blid);
					bl.delete(row);
					// The selection stays at the same index, or moves to the new last row when the
					// last document was deleted.
					if (row < bl.getRowCount()) {
						tabBl.setRowSelectionInterval(row, row);
					} else if (bl.getRowCount()  > 0) {
						row= bl.getRowCount() - 1;
						tabBl.setRowSelectionInterval(row, row);
					}
					followBlID(-1);
					statusbar.setMessage("Document deleted");
				} else {
					statusbar.setMessage("Document not deleted");
				}
			} else {
				statusbar.setError( "The document can't be deleted because it is used in a list");
			}
		}
	}
	class SumBzAction extends ActionItem {
		public SumBzAction() {
			super("Summarize Items", "Summarize the selected items", "crystal_project/apps/calc.png");
			setEnabled(false);
		}
		public void actionPerformed(ActionEvent e) {
			int rows[]= tabBz.getSelectedRows();
			BigDecimal amt= BigDecimal.ZERO;
			for (int i=0; i<rows.length; i++) {
				BZ_Row b= bz.getList().get(rows[i]);
				// Each selected amount is divided by quote, so the sum is in the document
				// currency; 30 and 20 with quote 1 give 50.
				amt= amt.add( b.getBzBetrag().divide(quote, BZ_Model.mc) );
			}
			JOptionPane.showMessageDialog(tabBz, "The sum is "+BZ_Row.formatCurrency(amt), "Summation", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	class GoHomeAction extends ActionItem {
		public GoHomeAction() {
			super("Home", "Apply default filters", "crystal_project/actions/gohome.png");
			setEnabled(false);
		}
		public void actionPerformed(ActionEvent e) {
			goHome();		
		}
	}
	class BzSelectionListener implements ListSelectionListener {    
		JXTable table;
		BzSelectionListener(JXTable table) { this.table= table; }   
		public void valueChanged(ListSelectionEvent e) {
			// this event fires multiple times - ignore the intermediate ones
			if (e.getValueIsAdjusting()) return;
			int[] rows = table.getSelectedRows();
			aSumBzAction.setEnabled(rows.length > 1);
			updateEditable();
		}
	} 
	class ExitAction extends ActionItem {
		public ExitAction() {
			super("Exit", "Exit the Application", "crystal_project/actions/exit.png");
		}
		public void actionPerformed(ActionEvent e) {
			// avoid multiple clicking
			setEnabled(false);
			setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));
			thisWindow.dispatchEvent(new WindowEvent(thisWindow, WindowEvent.WINDOW_CLOSING));
		}
	}
	class ShareAction extends ActionItem {
		public ShareAction() {
			super("Share", "Share costs and income between members", "crystal_project/actions/share.png");
		}
		public void actionPerformed(ActionEvent e) {
			// Sharing starts only when the transfer accounts balance out between members. The work
			// runs on a worker thread with this action disabled until it ends.
			BigDecimal balance= shareCheckBalance();
			if (! BZ_Row.isZero(balance)) {
				statusbar.setError("Sharing aborted. Balance between members is "+BZ_Row.formatCurrency(balance));
				return;
			}
			Thread worker = new Thread() {
				public void run() {
					try {
						setEnabled(false);
						setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));
				 		shareAll(statusbar);
	   		 		} catch (Exception ex) {
	   		 			ex.printStackTrace();
	   		 		} finally {
						setEnabled(true);
	   		 			setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
	   		 		}
				}
			};
			worker.setName("share all");
			worker.start();
		}
	}
	class PortfolioAction extends ActionItem {
		public PortfolioAction() {
			super("Portfolio", "Open portfolios", "crystal_project/actions/money.png");
		}
		/**
		 * An open portfolio window is reused and restored from the taskbar if minimized, otherwise
		 * one is created for the filtered members.
		 */
		public void actionPerformed(ActionEvent e) {
		    JFrame frame= JPortfolio.getWindow();
		    if (frame==null) {
		    	frame= new JPortfolio(filter.getMdid());
			    frame.setVisible(true);
		    } else {
				if (frame.getState()==Frame.ICONIFIED) 
					frame.setExtendedState(Frame.NORMAL);
		    }
		    frame.toFront();
		    frame.requestFocusInWindow();
		}
	}
	class ListAction extends ActionItem {
		public ListAction() {
			super("Lists", "Open lists", "crystal_project/actions/list.png");
		}
		public void actionPerformed(ActionEvent e) {
		    JFrame frame= JLists.getWindow();
		    if (frame==null) {
		    	frame= new JLists(getWindow());
			    frame.setVisible(true);
		    } else {
				if (frame.getState()==Frame.ICONIFIED) 
					frame.setExtendedState(Frame.NORMAL);
		    }
		    frame.toFront();
		    frame.requestFocusInWindow();
		}
	}
	class ChartAction extends ActionItem {
		public ChartAction() {
			super("Chart", "Create a chart for the selected account or category", "open_icon_library/actions/office-chart-bar.png");
			setEnabled(false);
		}
		public void actionPerformed(ActionEvent e) {
			// The tree selection is copied into the filter first so the chart uses the accounts
			// just selected.
			filter.toModel();
			if (JChart.getWindow()==null) {
				JChart frame= new JChart(JChart.ChartType.ACCOUNT, filter.getKoid(), filter.getKoText(), filter.getMdid());
				frame.setVisible(true);
				frame.toFront();
			} else {
				JChart.getWindow().initialize(JChart.ChartType.ACCOUNT, filter.getKoid(), filter.getKoText(), filter.getMdid());
				JChart.getWindow().refresh();
				JChart.getWindow().requestFocus();
			}		
		}
	}
	class RepeatAction extends ActionItem {
		public RepeatAction() {
			super("Repeat", "Repeat recurring documents", "crystal_project/actions/appointment.png");
		}
		public void actionPerformed(ActionEvent e) {
			// Passes the selected document id, or -1 when none is selected.
			int row = getRow(tabBl);
			int blid= 0;
			if (row > -1) {
				BL_Row b= bl.getList().get(row);
				blid= b.getBlID();
			} else {
				blid= -1;
			}
			JRepeat repeat= new JRepeat(thisWindow, filter.getMdid(), blid);
			repeat.setVisible(true);
		}
	}
	class RefreshAction extends ActionItem {
		public RefreshAction() {
			super("Refresh", "Refresh all data", "open_icon_library/actions/view-refresh-3.png");
			setEnabled(false);
		}
		public void actionPerformed(ActionEvent e) {
			post_recent_changes();
			refresh();
		}
	}
	
	class SelectAction extends ActionItem {
		public SelectAction() {
			super("Select", "Advanced selections", "open_icon_library/actions/document-open-5.png");
		}
		public void actionPerformed(ActionEvent e) {
			setCollapsed(!pColl.isCollapsed());
		}
	}
	class DatabaseNewAction extends ActionItem {
		public DatabaseNewAction() {
			super("Create an empty database...", "Create a new Database", "crystal_project/actions/db_add.png");
		}
		public void actionPerformed(ActionEvent e) {
			// Secondary windows are closed before the new database is created. followDB and goHome
			// then rebuild everything on the worker thread.
			final String db= DBAccess.databaseChoosePath(getWindow(), false);
			if (db != null) {
				statusbar.setMessage("Creating database...");
				closeAll();
				Thread worker = new Thread() {
					public void run() {							
						try {
							setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));
							statusbar.setStatus("");
							DBAccess.databaseCreate(db);
							followDB();
							goHome();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							statusbar.setStatus("");
							setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
						}
					}
				};
				worker.setName("databasecreate");
				worker.start();		
			}
		}
	}
	class DatabaseCopyAction extends ActionItem {
		public DatabaseCopyAction() {
			super("Copy this database to...", "Make a copy of the current database", "crystal_project/actions/db_update.png");
		}
		public void actionPerformed(ActionEvent e) {
			final String db= DBAccess.databaseChoosePath(getWindow(), false);
			if (db != null) {
				statusbar.setMessage("Copying database...");
				closeAll();
				Thread worker = new Thread() {
					public void run() {							
						try {
							setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));
							DBAccess.databaseCopyTo(db);
							followDB();
							goHome();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							statusbar.setStatus("");
							setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
						}
					}
				};
				worker.setName("databasecopy");
				worker.start();		
			}
		}
	}
	class DatabaseOpenAction extends ActionItem {
		public DatabaseOpenAction() {
			super("Open a database...", "Open a different database", "crystal_project/actions/db_comit.png");
		}
		public void actionPerformed(ActionEvent e) {
			// Models are cleared before connecting, so no rows of the old database are shown
			// against the new connection.
			final String db= DBAccess.databaseChoosePath(getWindow(), true);
			if (db != null) {
				statusbar.setStatus("Opening database...");
				closeAll();
				Thread worker = new Thread() {
					public void run() {							
						try {
							setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));
							bz.clear();
							bl.clear();
							ko.clear();
							kotree.clear(true);
							DBAccess.makeConnection(db);
							followDB();
							goHome();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							statusbar.setStatus("");
							setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
						}
					}
				};
				worker.setName("databasecopy");
				worker.start();		
			}
		}
	}
	class GuiAction extends ActionItem {
		public GuiAction() {
			super("Look & Feel...", "Configure look & feel", "open_icon_library/apps/system-settings-3.png");
		}
		public void actionPerformed(ActionEvent e) {
			JGui gui= new JGui(thisWindow);
			gui.setVisible(true);
		}
	}

	//
	// Data processing
	//
	/**
	 * Save all data in their respective tables. 
	 * @param readagain If true, will refresh the data from the database.
	 */
	public void saveAll(boolean readagain) {
		// if no thread has specified the intention to save, then ask the user
		if (!AbstractModel.getSaveNow())
			AbstractModel.setSaveNow(bl.askSave(getWindow()) || bz.askSave(getWindow()));

		// save documents and items in one transaction
		if (AbstractModel.getSaveNow()) {
			// Auto-commit is switched off so documents and items commit or roll back together.
			// finally restores it and resets the save flag so the next saveAll asks again. In the
			// question above, bz.askSave is not called when bl.askSave already returned true.
			try {
				DBAccess.getConn().setAutoCommit(false);
				bl.save(getWindow());
				bz.save(getWindow());
				DBAccess.getConn().commit();
			} catch (SQLException e) {
				e.printStackTrace();
				System.err.println("Transaction is being rolled back");
				try {
					DBAccess.getConn().rollback();
				} catch (SQLException e1) {
                    e1.printStackTrace();
				}
			} finally {
				try {
					DBAccess.getConn().setAutoCommit(true);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				AbstractModel.setSaveNow(false);
			}
		}
		
		// when no rows were changed in any table, do not change anything
		if ((bl.firstDirty() + bz.firstDirty()) > -2)
			if (readagain)
				followMdID(-1, -1);
			else
				statusbar.setMessage("Done");
	}

	/**
	 * Set the Filter Panel's collapsed state.
	 */
	public void setCollapsed(boolean b) {
		pColl.setCollapsed(b);
	}

	/**
	 * Validate the Document Panel.
	 * @return true if all validations turn out to be successful, false otherwise
	 */
	private boolean validBl() {
		// reset the borders
		dtBlDat.getEditor().setBorder(black_tx);
		// Borders are reset first so a field marked red by an earlier failure loses its mark.
		// Error number 1 marks the date and 2 the text, and the marked field gets focus.
		txBlText.setBorder(black_tx);
		if (! bl.isValid(getRow(tabBl)) ) {
			statusbar.setError(bl.getError());
			switch (bl.getErrorNo()) {
			case 1: 
				dtBlDat.getEditor().setBorder(red); 
				dtBlDat.requestFocusInWindow(); 
				break;
			case 2: 
				txBlText.setBorder(red); 
				txBlText.requestFocusInWindow(); 
				break;
			}
			return false;
		}
		return true;
	}

	/**
	 * Validate the Document Items Panel.
	 * @return true if all validations turn out to be successful, false otherwise
	 */
	private boolean validBz() {
		// validate
		if(tabBz.getCellEditor() != null)
			tabBz.getCellEditor().stopCellEditing();
		// Editing is stopped first so the typed value reaches the row. A selected row with a
		// nonzero amount and no account reopens the account editor. An editor still open at the
		// end, whether reopened or rejected by the account check, makes the result false.
		int sel = tabBz.getSelectedRow();
		if (sel > -1) {
			BZ_Row b= bz.getList().get(sel);
			if (!b.isZero(b.getBzBetrag()) && b.getKoID() == null) {
				statusbar.setError("Invalid table row.");
				tabBz.editCellAt(sel, 3);
			} else {
				statusbar.clear();
			}
		}
		// valid only if no edit is left open
		if (tabBz.getCellEditor() != null)
			tabBz.getCellEditor().stopCellEditing();
		if (tabBz.getCellEditor() == null) return true; else return false;
	}

	//
	// Auxiliary methods
	//

	public static GridBagConstraints gridBagFactory(
			int x, int y, 
			double weightx, double weighty, 
			boolean fillx, boolean filly, 
			int width) {
		// The default inset is 2 pixels on every side.
		return gridBagFactory(x, y, weightx, weighty, fillx, filly, width, 2);
	}
	
	public static GridBagConstraints gridBagFactory(
			int x, int y, 
			double weightx, double weighty, 
			boolean fillx, boolean filly, 
			int width, int inset) {
		// Cells anchor east; the two flags give fill BOTH, HORIZONTAL, VERTICAL or the default
		// NONE.
		GridBagConstraints c = new GridBagConstraints();
		c.gridx= x;
		c.gridy= y;
		c.weightx= weightx; 
		c.weighty= weighty; 
		c.gridwidth = width;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(inset,inset,inset,inset);
		if (fillx && filly)
			c.fill= GridBagConstraints.BOTH;
		else if (fillx)
			c.fill= GridBagConstraints.HORIZONTAL;
		else if (filly)
			c.fill= GridBagConstraints.VERTICAL;
		return c;
	}

	class AccountsAction extends ActionItem {
		public AccountsAction() {
			super("Accounts...", "Edit accounts and categories", "crystal_project/actions/contents.png");
			setEnabled(true);
		}
		public void actionPerformed(ActionEvent e) {
			JAccounts frame= new JAccounts(thisWindow, filter.getMdid());
			frame.setVisible(true);
		}
	}
	class MembersAction extends ActionItem {
		public MembersAction() {
			super("Members...", "Edit members", "crystal_project/actions/edit_group.png");
			setEnabled(true);
		}
		public void actionPerformed(ActionEvent e) {
			JMembers frame= new JMembers(thisWindow);
			frame.setVisible(true);
		}
	}
	class AboutAction extends ActionItem {
		public AboutAction() {
			super("About...", "About", "crystal_project/actions/info.png");
		}
		public void actionPerformed(ActionEvent e) {
			if (JAbout.getWindow() == null) {
				JAbout frame= new JAbout();
				frame.setVisible(true);
				frame.toFront();
			} else {
				JAbout.getWindow().requestFocus();
			}			
		}
	}
	class QueryAction extends ActionItem {
		public QueryAction() {
			super("Queries...", "Queries", "crystal_project/actions/db_status.png");
		}
		public void actionPerformed(ActionEvent e) {
			if (JQuery.getWindow() == null) {
				JQuery frame= new JQuery();
				frame.setVisible(true);
				frame.toFront();
			} else {
				JQuery.getWindow().requestFocus();
			}
		}
	}
	class BudgetAction extends ActionItem {
		public BudgetAction() {
			super("Budget", "Budget", "crystal_project/apps/kexi.png");
		}
		public void actionPerformed(ActionEvent e) {
		    JFrame frame= JBudget.getWindow();
		    if (frame==null) {
		    	frame= new JBudget(filter.getMdid());
			    frame.setVisible(true);
		    } else {
				if (frame.getState()==Frame.ICONIFIED) 
					frame.setExtendedState(Frame.NORMAL);
		    }
		    frame.toFront();
		    frame.requestFocusInWindow();
		}
	}
	class ConfigureAction extends ActionItem {
		public ConfigureAction() {
			super("Configure", "Configure", "open_icon_library/apps/system-settings.png");
		}
		public void actionPerformed(ActionEvent e) {
			 // function implemented by menus
		}
	}
	class SearchAction extends ActionItem {
		public SearchAction() {
			super("Search", "Search items", "open_icon_library/actions/edit-find-3.png");
		}
		public void actionPerformed(ActionEvent e) {
		    String s= null;
		    do {
		    	s= (String)JOptionPane.showInputDialog(thisWindow, "Search for...", "Search", 
		    			JOptionPane.QUESTION_MESSAGE, null, null, "enter text");
		    	if (s==null) return;
		    } while (s.length()==0); 
		    String condition= "lower(bz.bztext) like '%:search%' or lower(bl.bltext) like '%:search%'";
			condition= condition.replace(":search", s.toLowerCase().replace("'", "''"));
			JSearchResults frame= JSearchResults.getWindow();
			if (frame==null) {
        		frame= new JSearchResults(thisWindow, condition, s);
        		frame.setVisible(true);
        		frame.toFront();
        	} else {
        		frame.refresh(condition, s);
				if (frame.getState()==Frame.ICONIFIED) 
					frame.setExtendedState(Frame.NORMAL);
        	}
		    frame.toFront();
		    frame.requestFocusInWindow();
		}
	}
	class DatabaseCompressAction extends ActionItem {
		public DatabaseCompressAction() {
			super("Compress this database...", "Compress this database", "crystal_project/actions/db.png");
		}
		public void actionPerformed(ActionEvent e) {
			
			statusbar.clear();
			int answer = JOptionPane.showConfirmDialog(thisWindow, "Compressing the database will take some time. OK to compress now?", "Confirmation", JOptionPane.YES_NO_OPTION);
			if (answer == JOptionPane.YES_OPTION) {
				
				Thread worker = new Thread() {
					public void run() {							
						try {
							statusbar.setMessage("Compressing database...");
							setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));
							DBAccess.compress();
							statusbar.setMessage("Database has been compressed");
						} catch (Exception e) {
							e.printStackTrace();
                			statusbar.setError(e.getMessage());
						} finally {
							setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
						}
					}
				};
				worker.setName("compress database");
				worker.start();
			}
		}
	}

	//
	// Auxiliary
	//
	public static int getBlMdid() {
		// The owner of the selected document, or -1 when nothing is selected.
		int modelRow= thisWindow.getRow( tabBl );
		if (modelRow > -1) {
			BL_Row b= thisWindow.bl.getList().get( modelRow );
			return b.getMdID();
		}			
		return -1;
	}

	/**
	 * Return the balance before sharing. It should amount to zero in order to balance
	 * the share.
	 * @return the balance
	 */
	private BigDecimal shareCheckBalance() {
		// Sums every item booked on a member's transfer account outside sharing documents ('T');
		// zero means the members' transfers offset each other. No matching rows give null,
		// returned as zero. An SQL error returns one, so the caller's zero check aborts sharing.
		String sql= "select sum(bz.bzbetrag) " +
			" from  bl, bz, ko, md " +
			" where bl.blid = bz.blid and bz.koid = ko.koid and ko.koid = md.mdtranskoid and blwiz<>'T'";
		BigDecimal result= BigDecimal.ONE;
		try {
			java.sql.ResultSet rs= DBAccess.getResult(sql);
			while (rs.next()) {
				result= rs.getBigDecimal(1);
			}
		    rs.getStatement().close();
		    if (result == null) 
		    	return BigDecimal.ZERO;
		    else
		    	return result;
		} catch (SQLException sqle) {
			DBAccess.printSQLException(sqle);
			return BigDecimal.ONE;
		}
	}
	
	/**
	 * Perform monthly sharing of income and expenses between members.
	 * @param sb a statusbar where progress information can be displayed.
	 */
	public void shareAll(StatusBar sb) {
		// Members taking part are those with a transfer account. A period needs sharing when, for
		// some account, member sums differ by more than 0.001 or fewer members than the group have
		// an amount; "#" becomes the member count. Each such period is shared, then the data is
		// re-read.
		sb.setMessage("Sharing...");
		String sql= "select mdid from md where not mdtranskoid is null";
		ArrayList<Integer> members= new ArrayList<Integer>();
		try {
			ResultSet rs= DBAccess.getResult(sql);
			while (rs.next()) {
				members.add( rs.getInt(1) );
			}
			rs.getStatement().close();
		} catch (SQLException sqle) {
			DBAccess.printSQLException(sqle);
		}
		// find the periods whose amounts are not yet shared equally between all members
		sql= " select distinct blperiod " +
			" from (select blperiod, koid, min(amt), max(amt), count(amt) " +
			"        from (select blperiod, ko.koid, bl.mdid, sum(bz.bzbetrag) as amt               from bl, bz, ko               where bl.blid=bz.blid and bz.koid=ko.koid and ko.kotransab <= bl.bldat                 and ((ko.kotransbis >= bl.bldat) or (ko.kotransbis is null) or bl.blwiz in ('t','T'))               group by blperiod, ko.koid, bl.mdid " +
			"               union				  select blperiod, ko.koid, bl.mdid, sum(bz.bzbetrag) as amt               from bl, bz, ko, md               where bl.blid=bz.blid and bz.koid=ko.koid and bl.mdid=md.mdid                 and (ko.kotransab > bl.bldat                   or DATE({fn TIMESTAMPADD(SQL_TSI_MONTH, 1, {fn TIMESTAMPADD(SQL_TSI_DAY,-day(kotransbis)+1,kotransbis)})}) < bl.bldat                  or (ko.kotransab is null and ko.koid<>md.mdtranskoid))                 and bl.blwiz = 'T'               group by blperiod, ko.koid, ko.konr, bl.mdid) as X " +
			"         group by blperiod, koid " +
			"         having abs(min(amt)-max(amt))>0.001 or count(amt)<# " +
			"         ) as Y";
		sql= sql.replace("#", members.size()+"");

		ArrayList<Integer> periods= new ArrayList<Integer>();
		try {
			ResultSet rs= DBAccess.getResult(sql);
			while (rs.next()) {
				periods.add( rs.getInt(1) );
			}
			rs.getStatement().close();
		} catch (SQLException sqle) {
			DBAccess.printSQLException(sqle);
		}

		for (int i=0; i<periods.size(); i++) {
			sb.setMessage("Sharing "+(i+1)+"/"+periods.size()+"..." );
			share( periods.get(i), members );
		}
			
		if (periods.size()>0) {
			refresh();
			sb.setMessage("Sharing completed");
		} else
			sb.setMessage("Sharing caused no changes");
	}

	/**
	 * Share costs and income of one period between members. Previous sharing
	 * documents of the period are replaced by one new sharing document per member.
	 * @param period the sharing period to be looked at
	 * @param mdids the complete group of members
	 */
	private void share(int period, ArrayList<Integer> mdids) {
		// For each account in the period, the query returns the total over all members and this
		// member's part, ignoring transfer accounts and earlier sharing documents. Accounts of
		// type 'P' are split further by item text and carry quantities; the others give one row
		// per account with zero quantities.
		final String sql= "select ko.konr, bz.bztext, ko.koid, sum(bz.bzBetrag) as total, " +
						"sum(case when (bl.mdid=#mdid) then bz.bzbetrag else 0.0 end) as part, " +
						"sum(bz.bzmenge) as total_quantity, " +
						"sum(case when (bl.mdid=#mdid) then bz.bzmenge else 0.0 end) as part_quantity " +
					"from ko, bl, bz, md " +
					"where bz.blid=bl.blid and bz.koid=ko.koid and bl.mdid=md.mdid " +
					"  and ko.koid<>md.mdtranskoid " +
					"  and (ko.kotransab <= bl.bldat " +
					"  and ((ko.kotransbis >= bl.bldat) or (ko.kotransbis is null)) or bl.blwiz = 't') " +
					"  and ko.koart = 'P' " +
					"            and bl.blwiz <> 'T' " +
					"           and bl.blperiod=#period " +
					"group by ko.konr, bz.bztext, ko.koid " +
					"union " +
					"select ko.konr, '' as bztext, ko.koid, sum(bz.bzBetrag) as total, " +
					"sum(case when (bl.mdid=#mdid) then bz.bzbetrag else 0.0 end) as part, " +
					"sum(0) as total_quantity, " + 
					"sum(0) as part_quantity " +
				"from ko, bl, bz, md " +
				"where bz.blid=bl.blid and bz.koid=ko.koid and bl.mdid=md.mdid " +
				"  and ko.koid<>md.mdtranskoid " +
				"  and (ko.kotransab <= bl.bldat " +
				"  and ((ko.kotransbis >= bl.bldat) or (ko.kotransbis is null)) or bl.blwiz = 't') " +
				"  and ko.koart <> 'P' " +
				"           and bl.blwiz <> 'T' " +
				"           and bl.blperiod=#period " +
				"group by ko.konr, '', ko.koid";

		BL_Model _bl= new BL_Model();
		BZ_Model _bz= new BZ_Model();
		try {
			Calendar cal = new GregorianCalendar();
			// period is year*100 plus the 1-based month. For an earlier month M, setting month
			// index M (zero-based, so the month after M) on day 1 and going back a day gives the
			// last day of M; for the current month today is used.
			if (cal.get(Calendar.YEAR)*100 + cal.get(Calendar.MONTH) + 1 != period) {
				// the last day of the period, unless it is the current month
				cal.set( period/100, period%100, 1);
				cal.add(Calendar.DAY_OF_MONTH, -1);
			}
			java.util.Date bldat= cal.getTime();
			// Deletions and inserts for all members of the period form one transaction.
			DBAccess.getConn().setAutoCommit(false);
			for (int x=0; x<mdids.size(); x++) {
				int mdid= mdids.get(x);
				int blid= DBAccess.getKey();
				BigDecimal sum= BigDecimal.ZERO;
				// remove previous sharing entries
				String old= "select blid from bl where blwiz='T' and mdid=#mdid and blperiod=#period";
				old= old.replace("#mdid", mdid+"");
				old= old.replace("#period", period+"");
				old= DBAccess.get(old, ",");
				if (!"".equals(old)) {
					DBAccess.execute("delete from bz where blid in (#old)".replace("#old", old));
					DBAccess.execute("delete from bl where blid in (#old)".replace("#old", old));
				}
				// The 'T' marker keeps these documents out of the sharing sums and makes them
				// read-only in this window.
				BL_Row doc= new BL_Row( blid, 0, mdid, bldat, "", 0, false, 'T', 0, "", BigDecimal.ZERO, "" );							
				doc.setBlText("-s");
				_bl.getList().add(doc);
			ResultSet rs= DBAccess.getResult(
					sql.replace("#period", period+"").replace("#mdid", mdid+""));
			while (rs.next()) {
				String konr= rs.getString(1);
				String text= rs.getString(2);
				int koid= rs.getInt(3);
				// totals of the document items
				BigDecimal total= get(rs.getBigDecimal(4));
				// the member's part of the totals
				BigDecimal part= get(rs.getBigDecimal(5));
				BigDecimal quantity= get(rs.getBigDecimal(6));
				BigDecimal part_quantity= get(rs.getBigDecimal(7));

				// Each member receives an equal share minus what it already booked. With 3 members
				// and a total of 90, a member with 60 gets 30-60 = -30 and one with 0 gets +30, so
				// all amounts add up to zero. Quantities are split the same way only when their
				// total is nonzero.
				BigDecimal amount= total.divide(new BigDecimal(mdids.size()), AbstractModel.mc).subtract(part);
				if (!BZ_Row.isZero(quantity))
					quantity= quantity.divide(new BigDecimal(mdids.size()), AbstractModel.mc).subtract(part_quantity);
				BZ_Row item= new BZ_Row(0, 0, blid, amount, quantity, text, koid, konr, "");
				item.setDirty(true);
				_bz.getList().add(item);
				// collect up the money to be added
				sum= sum.add(amount);
			}
			// A final item on the member's transfer account holds the negated sum, so each sharing
			// document nets to zero.
			if (!BZ_Row.isZero(sum)) {
				// balance the document on the member's transfer account
				String trans= "select mdtranskoid from md where mdid="+mdid; 
				trans= DBAccess.get(trans);
				int mdtranskoid= Integer.parseInt(trans);
				BZ_Row item= new BZ_Row(0, 0, blid, BigDecimal.ZERO, BigDecimal.ZERO, "", mdtranskoid, "", "");
				item.setBzBetrag(sum.negate());
				_bz.getList().add(item);
			}
			rs.getStatement().close();
			}
			// Nothing is saved when no member received an item.
			if (_bz.getRowCount() > 0) {
				_bl.save(getWindow());
				_bz.save(getWindow());
			}
			DBAccess.getConn().commit();
		} catch (SQLException e) {
			e.printStackTrace();
			System.err.println("Transaction is being rolled back");
			try {
				DBAccess.getConn().rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			try {
				DBAccess.getConn().setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private BigDecimal get(BigDecimal amount) {
		// Turns a null SQL sum into zero.
		if (amount != null)
			return amount;
		return BigDecimal.ZERO;
	}

	/**
	 * Refresh the data from the database.
	 */
	public void refresh() {
		// Runs only with valid data. The widget values are copied into the filter before the new
		// read so fresh selections take effect, and the filter panel closes.
		if (validBl() && validBz()) {
			saveAll(true);
			aRefreshAction.setEnabled(false);
			aGoHomeAction.setEnabled(false);
			filter.toModel();
			followMdID(-1, -1);
			setCollapsed(true);
		}
	}

	/**
	 * Navigate to the default settings.
	 */
	public void goHome() {
		// Pending edits are committed and saved, then the default filter is restored and
		// everything re-read.
		post_recent_changes();
		if (validBl() && validBz()) {
			saveAll(true);
			aRefreshAction.setEnabled(false);
			aGoHomeAction.setEnabled(false);
			filter.initDefaults();
			followMdID(-1, -1);
			filter.toView();
			setCollapsed(true);			
		}
	}

	/**
	 * Each selected item not yet in the list becomes a new dirty list row with a fresh key,
	 * carrying the document's date and text. The table is notified and true returned only when
	 * rows were added.
	 */
	public boolean addSelectedItems(int abid, AP_Model ap) {
		AP_Row a;
		int oldrowcount= ap.getRowCount();

		// add the selected document items to the list
		if (tabBz.getSelectedRowCount() > 0) {
			BL_Row b1= bl.getList().get( getRow(tabBl) );
			int[] rows= tabBz.getSelectedRows();
			for (int i=0; i<rows.length; i++) {
				BZ_Row b= bz.getList().get(rows[i]);
 				if (!ap.isListed(b.getBzID())) {
					a= new AP_Row(DBAccess.getKey(), 0, abid, b.getBzID(), b1.getBlDat(), b1.getBlText(), b.getBzBetrag(), b.getBzMenge(), b.getBzText(), false, b1.getBlID() );
					a.setDirty(true);
					a.setOnDisk(false);
					ap.getList().add(a);
				}
			}
		}

		if (oldrowcount != ap.getRowCount()) {
			ap.fireTableDataChanged();
			return true;
		} else
			return false;
	}

	public void addRowAmount(BZ_Row b) {
		BL_Row doc = bl.getList().get(getRow(tabBl));
		// Items count in the tree only when their document is dated on or before the as-of date; a
		// collapsed first row causes a full expand.
		if ( ! doc.getBlDat().after(filter.getAsof()) ){
			kotree.addRowAmount(b);
			if(ttAcct.isCollapsed(0)){
				ttAcct.expandAll();
			}
		}
	}
	
	/**
	 * Adding the negated amount removes the row from the tree. The amount and the dirty flag are
	 * then restored, leaving the row as it was.
	 */
	public void subtractRowAmount(BZ_Row b) {
		// save the current dirty state
		boolean olddirty= b.isDirty();
		// deduct old row from the summaries
		b.setBzBetrag( b.getBzBetrag().negate() );
		// undo old addition
		addRowAmount(b);
		// restore previous settings
		b.setBzBetrag( b.getBzBetrag().negate() );
		b.setDirty(olddirty);		
	}
	
	public void addDocAmounts() {
		// Adds every item of the selected document to the tree; pairs with subtractDocAmounts
		// around a date change.
		for (int i=0; i < bz.getRowCount(); i++) {
			BZ_Row item= bz.getList().get(i);
			addRowAmount(item);
		}
	}
	
	public void subtractDocAmounts() {
		// Removes every item of the selected document from the tree, as before a date change or
		// deletion.
		for (int i=0; i < bz.getRowCount(); i++) {
			BZ_Row item= bz.getList().get(i);
			subtractRowAmount(item);
		}
	}

	public int getSel_bl_mdid() {
		return sel_bl_mdid;
	}

	public void setSel_bl_mdid(int sel_bl_mdid) {
		this.sel_bl_mdid = sel_bl_mdid;
	}
}

/*
 * Builds a single "About" window holding version details for the application, the Java runtime,
 * the database and the operating system, plus three read-only tabs of database diagnostics. The
 * constructor stores itself in a static field that getWindow exposes, lays out a toolbar with
 * Refresh and Close actions, fills the tabs through refresh and then calls Prefs.getWindow with
 * the window's name. Closing, whether by the window frame or by the Close action, goes through
 * close, which hands the window to Prefs.putWindow under the same name, disposes it and clears the
 * static reference.
 */
package valrono;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import documents.JDoc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

public class JAbout extends JFrame
{
	// static variables
	static JAbout thisWindow = null;
	// variables

	JTextArea[] tx;
	/**
	 * Both actions load their icons from class path resources through ActionItem.
	 */
	CloseAction        aCloseAction        = new CloseAction();
	RefreshAction      aRefreshAction      = new RefreshAction();

	
	// public methods
	public static final JAbout getWindow()
	{
		// Returns the open window, or null once close has run.
		return thisWindow;
	}
	
	// Constructors
	public JAbout()
	{
		// save this window
		thisWindow = this;
		
		// set basic properties
		setTitle("About");
		setName("JAbout");
		// The frame itself does nothing on close, so the listener below routes closing through
		// close() and its Prefs call.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() 
		{
			@Override
			public void windowClosing(WindowEvent e) 
			{
				close();
			}
		});
		setSize(600, 500);
		setLocation(300, 120);
		
		// toolbar
		JToolBar tb = new JToolBar();
		tb.addPropertyChangeListener(new OrientationListener());
		tb.setName("Main");
		aRefreshAction .add(tb);
		aCloseAction   .add(tb);
		tb.setOrientation(JToolBar.VERTICAL);
		
		// pack
		getContentPane().add(tb, BorderLayout.EAST);
		
		JTabbedPane tp = new JTabbedPane();
		// Five columns: a right-aligned label column at least 50dlu wide, a gap, a growing value
		// column, a gap and a preferred-width column. In the 31 rows, content sits on odd rows and
		// the even rows are spacers of 0 to 7dlu, which is why every cc.xy below uses an odd row.
		FormLayout layout = new FormLayout(
		        "right:max(50dlu;p), 4dlu, 50dlu:grow, 6dlu, p",                                                                      // columns
		        "p, 3dlu, p, 3dlu, p, 0dlu, p, 7dlu, p, 3dlu, p, 3dlu, p, 0dlu, p, 3dlu, p, 7dlu, p, 3dlu, p, 3dlu, p, 7dlu, p, 3dlu, p, 3dlu, p, 3dlu, p"); // rows
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		CellConstraints cc = new CellConstraints();
		// Separators span all five columns.
		builder.addSeparator("Elvetia Schtutz", cc.xyw(1, 1, 5));
		builder.addLabel("Version", cc.xy(1, 3));
		builder.addLabel(JDoc.getVersionAsText(JDoc.getVersion()), cc.xyw(3, 3, 3));
		builder.addLabel("Author", cc.xy(1, 5));
		builder.addLabel("Alex Sample, CH-0000 Sampletown", cc.xy(3, 5));
		builder.addLabel("alex.sample@mail.example", cc.xy(3, 7));
		builder.addSeparator("Java", cc.xyw(1, 9, 5));
		builder.addLabel("Version", cc.xy(1, 11));
		builder.addLabel(JDoc.getVersionAsText(System.getProperty("java.version")), cc.xy(3, 11));
		builder.addLabel("Vendor", cc.xy(1, 13));
		builder.addLabel(System.getProperty("java.vendor"), cc.xy(3, 13));
		builder.addLabel(System.getProperty("java.vendor.url"), cc.xy(3, 15));
		builder.addLabel("Home", cc.xy(1, 17));
		builder.addLabel(System.getProperty("java.home"), cc.xy(3, 17));
		builder.addSeparator("Apache Derby", cc.xyw(1, 19, 5));
		builder.addLabel("Version", cc.xy(1, 21));
		builder.addLabel(DBAccess.getDbmsVersion(), cc.xyw(3, 21, 3));
		builder.addLabel("URL", cc.xy(1 , 23));
		builder.addLabel("http://db.apache.org/derby", cc.xyw(3, 23, 3));
		builder.addSeparator("Operating System", cc.xyw(1, 25, 5));
		builder.addLabel("Name", cc.xy(1, 27));
		builder.addLabel(System.getProperty("os.name"), cc.xy(3, 27));
		builder.addLabel("Version", cc.xy(1, 29));
		builder.addLabel(System.getProperty("os.version"), cc.xy(3, 29));
		builder.addLabel("Architecture", cc.xy(1, 31));
		builder.addLabel(System.getProperty("os.arch"), cc.xy(3, 31));
		tp.addTab("Versions", null, builder.getPanel(), "Version information");
		// One read-only area for each diagnostics tab; refresh fills them by index.
		tx = new JTextArea[3];
		for (int i = 0; i <= 2; i++) tx[i] = new JTextArea();
		tp.addTab("Derby System" , null, getPanel(tx[0]), "Derby System Information");
		tp.addTab("Derby Runtime", null, getPanel(tx[1]), "Derby Runtime Information");
		tp.addTab("Derby Log"    , null, getPanel(tx[2]), "Derby Server Log");
		// Fills the text areas before the tabs are shown.
		refresh();
		getContentPane().add(tp, BorderLayout.CENTER);
		Prefs.getWindow(thisWindow, thisWindow.getName());
	}
	private Component getPanel(JTextArea tx)
	{
		FormLayout layout = new FormLayout(
		                 "fill:75dlu:grow",                                                            // columns
		                 "fill:50dlu:grow"); // rows
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		CellConstraints cc = new CellConstraints();
		JScrollPane sp = new JScrollPane(tx);
		// Read-only text, wrapped at word boundaries, so long log lines need no horizontal
		// scrolling.
		tx.setEditable(false);
		tx.setWrapStyleWord(true);
	    tx.setLineWrap(true);
		builder.add(sp, cc.xy(1, 1));
		return builder.getPanel();
	}
	private void refresh()
	{
		tx[0].setText(DBAccess.getSysInfo());
		tx[1].setText(DBAccess.getRunInfo());
		tx[2].setText(DBAccess.getServerLog());
		// Moving the caret to 0 scrolls each area back to the top after its text is replaced.
		for (JTextArea t : tx) t.setCaretPosition(0);
	}
	public void close()
	{
		Prefs.putWindow(thisWindow, thisWindow.getName());
		thisWindow.dispose();
		// Clearing the static reference makes getWindow return null after closing.
		thisWindow = null;
	}

	// Actions (Menu, buttons, ...)
	class CloseAction extends ActionItem
	{
		public CloseAction()
		{
			super("Close", "Close window", "crystal_project/actions/agt_stop.png");
		}
		public void actionPerformed(ActionEvent e)
		{
			close();
		}
	}
	class RefreshAction extends ActionItem
	{
		public RefreshAction()
		{
			super("Refresh", "Refresh all data", "open_icon_library/actions/view-refresh-3.png");
		}
		public void actionPerformed(ActionEvent e)
		{
			refresh();
		}
	}
}

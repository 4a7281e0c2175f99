package budget;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import documents.JDoc;
import documents.JSearchResults;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import valrono.AbstractModel;
import valrono.ActionItem;
import valrono.AmountRenderer;
import valrono.DBAccess;
import valrono.OrientationListener;
import valrono.Prefs;
import valrono.StatusBar;

import org.jdesktop.swingx.JXCollapsiblePane;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.decorator.AbstractHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

import securities.JDBComboBox;
import securities.JDBComboBoxEditor;

//
public class JBudget extends JFrame {
	//
	// provide access to the current window instance or to keep track of it
	static JBudget thisWindow = null;
	//
	// my components
	StatusBar statusbar;
	Filter filter;
	//
	String cdid; // selection
	String cdtext;
	int cmid; // tree selection
	JChart.ChartType charttype = null;
	//
	// selection panel
	JXCollapsiblePane pColl = new JXCollapsiblePane();
	JComboBox<String> cbFrom = new JComboBox<>();
	JComboBox<String> cbTo = new JComboBox<>();
	JComboBox<String> cbCompare = new JComboBox<>();
	final JTabbedPane tp = new JTabbedPane();
	//
	// scroll panes
	JScrollPane spCd; // budget items
	JScrollPane spCksel; // mapped categories
	JScrollPane spCkall; // all categories
	//
	// Tables
	JXTreeTable ttCd;
	JXTable tabCksel;
	JXTable tabCkall;
	//
	JDBComboBox cbCdID = new JDBComboBox(); // used in tabCkall
	//
	// models
	CD_Model cd = new CD_Model();
	CM_Model cm = new CM_Model();
	final CD_TreeModel cdtree = new CD_TreeModel(cd, cm);
	CKsel_Model cksel = new CKsel_Model();
	CKall_Model ckall = new CKall_Model();
	//
	// popup
	JPopupMenu popConfigure = new JPopupMenu();
	//
	//
	RefreshAction aRefreshAction = new RefreshAction();
	SelectAction aSelectAction = new SelectAction();
	SaveAllAction aSaveAllAction = new SaveAllAction();
	ChartAction aChartAction = new ChartAction();
	CloseAction aCloseAction = new CloseAction();
	//
	NewBudgetAction aNewBudgetAction = new NewBudgetAction();
	DelBudgetAction aDelBudgetAction = new DelBudgetAction();
	NewItemAction aNewItemAction = new NewItemAction();
	DelItemAction aDelItemAction = new DelItemAction();
	//
	ConfigureAction aConfigureAction = new ConfigureAction();
	ImportAction aImportAction = new ImportAction();

	public int gotorow;

	//
	// accessible getWindow()
	public static final JBudget getWindow() {
		return thisWindow;
	}

	/**
	 * Pending cell edits are stopped first so saveAll sees them. Unless saveAll fails, the window
	 * is disposed and thisWindow cleared; getWindow then returns null to the next caller.
	 */
	public void close() {
		post_recent_changes();
		if (saveAll()) {
			Prefs.putWindow(thisWindow, thisWindow.getName());
			if (JChart.getWindow() != null)
				JChart.getWindow().close();
			thisWindow.dispose();
			thisWindow = null;
		}
	}

	// public methods
	// constructor
	public JBudget(String mdid) {
		thisWindow = this;
		this.setTitle("Budget");
		this.setName("JBudget");
		// window behavior on closing window
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// The default close does nothing, so closing the window always goes through close() and
		// its save prompt.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				JBudget.this.close();
			};
		});
		//
		// default size
		setSize(800, 600);
		setLocation(200, 100);
		//
		// add a statusbar
		statusbar = new StatusBar();
		add(statusbar, BorderLayout.SOUTH);
		//
		//
		// toolbar
		JToolBar tb = new JToolBar();
		tb.addPropertyChangeListener(new OrientationListener());
		tb.setName("Main");
		//
		aRefreshAction.add(tb);
		aSelectAction.add(tb);
		aSaveAllAction.add(tb);
		aChartAction.add(tb);
		//
		tb.addSeparator();
		aCloseAction.add(tb);
		//
		tb.add(Box.createGlue()); // to right-align the following commands
		//
		aConfigureAction.add(tb, popConfigure);
		//
		aNewBudgetAction.add(popConfigure);
		aDelBudgetAction.add(popConfigure);
		aNewItemAction.add(popConfigure);
		aDelItemAction.add(popConfigure);
		//
		popConfigure.addSeparator();
		//
		aImportAction.add(popConfigure);
		//
		add(tb, BorderLayout.NORTH);
		tb.setOrientation(SwingConstants.HORIZONTAL);
		//

		// Filter object
		// populates the fields : later set view
		filter = new JBudget.Filter(mdid);
		// initDefaults reads the outer filter field for mdid, so it can only run after that field
		// is assigned. It must also run before populate_from_to, which needs minPofo and maxPofo.
		filter.initDefaults();
		//
		populate_from_to();
		// The compare items must exist before toView selects the stored index.
		populate_cbCompare();
		//
		filter.toView();
		//
		// bring filter to model
		filter.toModel();

		//
		// left Panel pLeft holds 2 panels
		// 1. Filter configuration
		// 2. Budget tree
		JPanel pLeft = new JPanel(new GridBagLayout());
		//
		FormLayout layout = new FormLayout(
				"right:p, 4dlu, p", // cols
				"p, 2dlu, p, 3dlu, p, 7dlu, p, 3dlu, p, 7dlu"); // rows

		PanelBuilder builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();

		// add content and panel to the Collapsible panel
		CellConstraints cc = new CellConstraints();
		//
		builder.addSeparator("Select Range", cc.xyw(1, 1, 3));
		//
		builder.addLabel("Actuals from", cc.xy(1, 3));
		builder.add(cbFrom, cc.xy(3, 3));
		//
		builder.addLabel("Actuals to", cc.xy(1, 5));
		builder.add(cbTo, cc.xy(3, 5));
		//
		builder.addSeparator("Compare", cc.xyw(1, 7, 3));
		builder.add(cbCompare, cc.xy(3, 9));
		//
		pColl.add(builder.getPanel());
		// collapsed by default
		pColl.setCollapsed(true);
		//
		pLeft.add(pColl, JDoc.gridBagFactory(0, 0, 1, 0, true, true,
				1, 0));

		//
		// add the budget tree below
		layout = new FormLayout(
				"right:max(50dlu;p), 4dlu, right:75dlu:grow", // cols
				"p, 2dlu, fill:50dlu:grow"); // rows
		builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		cc = new CellConstraints();
		//
		configure_spCd();
		//
		// now we have a scroll pane with the table
		JPanel p = new JPanel(new BorderLayout());
		p.add(spCd, BorderLayout.CENTER);
		builder.add(p, cc.xyw(1, 3, 3));
		//
		// budget tree panel
		pLeft.add(builder.getPanel(),
				JDoc.gridBagFactory(0, 1, 1, 1, true, true,
						1,
						0));
		//
		// Right Panel pRight holds 2 tabs
		// 1. Mapped categories
		// 2. All categories
		configure_spCksel();
		JPanel pRight = new JPanel(new BorderLayout());
		layout = new FormLayout(
				"75dlu:grow", // cols
				"fill:50dlu:grow"); // rows
		builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		builder.add(spCksel, cc.xy(1, 1));
		tp.addTab("Assigned Categories", null, builder.getPanel(),
				"All categories assigned to the selected item or budget");

		//
		// available categories
		configure_spCkall();
		pRight = new JPanel(new BorderLayout());
		layout = new FormLayout("75dlu:grow", "fill:50dlu:grow");
		builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		builder.add(spCkall, cc.xy(1, 1));
		tp.addTab("All Categories", null, builder.getPanel(),
				"All available categories");
		pRight.add(tp, BorderLayout.CENTER);

		JSplitPane split1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pLeft,
				pRight);
		split1.setName("split1");
		split1.setDividerLocation(0.75);
		split1.setResizeWeight(0.0);
		split1.setDividerSize(6);

		add(split1, BorderLayout.CENTER);
		//
		// restore window format
		Prefs.getWindow(thisWindow, thisWindow.getName());
		//
		// and refresh
		refresh();
	}

	/**
	 * All reading is done on a worker thread. The refresh action is re-enabled in finally even
	 * when reading fails.
	 */
	public final void refresh() {
		//
		// Start a new thread
		Thread worker = new Thread() {
			public void run() {
				//
				// 
				statusbar.setMessage("Reading budget...");
				//
				try {
					// all done in a worker
					setCursor(new Cursor(Cursor.WAIT_CURSOR));
					aChartAction.setEnabled(false);
					aNewItemAction.setEnabled(false);
					aDelItemAction.setEnabled(false);
					aDelBudgetAction.setEnabled(false);
					//
					//
					// k=3 actual column
					Prefs.getColumnsInModel(ttCd)[3].setHeaderValue("Actuals ("
							+ filter.countMonths() + ")");
					// Columns 3 to 5 keep their objects (auto-create is off), so their headers can
					// be set here. Example: a compare label "a/b" becomes "a-b" on column 4 and
					// "a>b %" on column 5.
					String s = cbCompare.getItemAt(cbCompare
							.getSelectedIndex());
					// k=4 compare column
					Prefs.getColumnsInModel(ttCd)[4].setHeaderValue(s.replace(
							"/", "-"));
					// k=5 delta column
					Prefs.getColumnsInModel(ttCd)[5].setHeaderValue(s.replace(
							"/", ">")
							+ " %");
					// The tree selection is not kept across a read, so cdid goes back to "-1".
					cd_read();
					ttCd.expandAll();
					// reset the selection line
					cdid = "-1";
					// status info about empty budget
					if (cd.getRowCount() > 0)
						statusbar.setMessage("Done");
					else
						statusbar
								.setMessage("Right click to create a budget");
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					aRefreshAction.setEnabled(true);
				}
			}
		};
		//
		// here we put the thread to work
		worker.setName("budget refresh");
		worker.start();
	}

	// private methods
	// follow the cursor when tree is selected
	private void followCdid() {
		//
		// Start a new thread
		Thread worker = new Thread() {
			public void run() {
				//
				statusbar.setMessage("Reading categories...");
				//
				try {
					// all done in a worker
					setCursor(new Cursor(Cursor.WAIT_CURSOR));
					// do the required reads based on jbudget filter settings
					cksel.read(filter.getFrom(), filter.getTo(), cdid);
					// Both reads use the cdid and cmid values in effect when the worker runs.
					ckall.read(cmid);
					populate_cbCdID();
					statusbar.setMessage("Done");
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			}
		};
		worker.start();
	}

	private void configure_spCd() {
		//
		ttCd = new JXTreeTable(cdtree) {
			// select the editor's text when editing starts
			@Override
			public Component prepareEditor(TableCellEditor editor, int row,
					int column) {
				// Selecting the text means typing replaces the old value instead of adding to it.
				Component c = super.prepareEditor(editor, row, column);
				if (c instanceof JTextComponent) {
					((JTextComponent) c).selectAll();
				}
				return c;
			}
		};
		//
		ttCd.setRootVisible(false);
		ttCd.expandAll();
		ttCd.setName("ttCd");
		ttCd.setAutoResizeMode(JXTable.AUTO_RESIZE_LAST_COLUMN);
		// With this off, renderers and headers set on the columns survive changes to the model's
		// structure.
		ttCd.setAutoCreateColumnsFromModel(false);
		ttCd.setRowSelectionAllowed(true);
		ttCd.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		//
		// cell editing and renderers
		ttCd.setCellSelectionEnabled(true);
		//
		for (int i = 1; i < cdtree.getColumnCount(); i++) {
			// Column 0 holds the tree, so amount renderers start at column 1.
			ttCd.getColumnExt(i).setCellRenderer(new AmountRenderer());
			ttCd.getColumnExt(i).setPreferredWidth(30);
		}
		//
		// listener
		ttCd.addTreeSelectionListener(new TreeSelectionListener() {
			// cdid becomes the selected row's id followed by its direct children's ids. Example: a
			// budget row 5 with items 7 and 9 gives "5,7,9". An item with no children gives just
			// its own id.
			public void valueChanged(TreeSelectionEvent e) {
				//
				// define table line in model based on selected
				cmid = -1;
				cdid = "-1";
				cdtext = "";
				TreePath path = ttCd.getTreeSelectionModel().getSelectionPath();
				boolean isleaf = false;
				if (path != null) {
					CD_Row cdr = (CD_Row) path.getLastPathComponent();
					cmid = cdr.getCmid();
					cdtext = cdr.getCdtext();
					//
					cdid = "" + cdr.getCdid();
					// follow up in model if selection has children
					for (int i = 0; i < cdr.getChildren().size(); i++) {
						// Only direct children are added, not deeper descendants.
						CD_Row cdr2 = cdr.getChildren().get(i);
						cdid = cdid + "," + cdr2.getCdid();
					}
					//
					// budget item behavior relies on isleaf
					isleaf = (cdr.getParent() != cdtree.getRoot());
				}
				//
				// status of action items of item
				aNewBudgetAction.setEnabled(true);
				//
				aDelBudgetAction.setEnabled(!isleaf && path != null);
				// New Item is enabled for any selection; only rows below a top-level node (items)
				// can be deleted as items.
				aNewItemAction.setEnabled(path != null);
				aDelItemAction.setEnabled(isleaf);
				//
				// follow this treetable selection
				followCdid();
			}
		});
		//
		// highlighters
		ttCd.addHighlighter(new AbstractHighlighter(
				new HighlightPredicate() {
					// Rows that are neither leaves nor the tree column are shown in bold, which
					// marks the budget rows.
					@Override
					public boolean isHighlighted(Component renderer,
							ComponentAdapter adapter) {
						// budget rows in bold
						return (adapter.isHierarchical() || adapter.isLeaf()) ? false
								: true;
					}
				}) {
			//
			@Override
			protected Component doHighlight(Component renderer,
					ComponentAdapter adapter) {
				Font f = renderer.getFont().deriveFont(Font.BOLD);
				renderer.setFont(f);
				return renderer;
			}
		});
		//
		// the tables
		ttCd.addMouseListener(new MouseAdapter() {
			// A click in the tree makes later Chart actions use the budget selection.
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				//
				TreePath path = ttCd.getTreeSelectionModel().getSelectionPath();
				//
				charttype = JChart.ChartType.BUDGET;
				// chart branch
				aChartAction.setEnabled((path != null));
				//
			}
		});
		//
		// popup
		ttCd.setComponentPopupMenu(popConfigure);
		//
		// add it to its scroll pane
		spCd = new JScrollPane(ttCd);
	}

	private void configure_spCksel() {
		//
		tabCksel = new JXTable(cksel);
		tabCksel.setName("tabCksel");
		tabCksel.setSortable(false);
		tabCksel.setAutoResizeMode(JXTable.AUTO_RESIZE_LAST_COLUMN);
		//
		tabCksel.getColumnModel().getColumn(2)
				.setCellRenderer(new AmountRenderer());
		//
		// the tables
		tabCksel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				//
				int row = tabCksel.getSelectedRow();
				//
				if (row > -1)
					charttype = JChart.ChartType.CATEGORY;
				else
					aChartAction.setEnabled(false);
				//
				if (row > -1 && e.getClickCount() == 2 && e.getModifiers() == MouseEvent.BUTTON1_MASK) {
					// Reached only on a left double-click with no modifier keys held on a selected
					// row.
					CKsel_Row k = cksel.getList().get(row);
					// The placeholders are replaced as text. The dates go inside quoted SQL
					// literals in the form CKsel_Row.formatSQLdate gives.
					String condition = "bz.koid=:koid and bl.bldat between ':from' and ':to' and upper(bl.blwiz)<>'T'";
					condition = condition.replace(":koid", k.getKoid() + "");
					condition = condition.replace(":from",
							CKsel_Row.formatSQLdate(filter.getFrom()));
					condition = condition.replace(":to",
							CKsel_Row.formatSQLdate(filter.getTo()));
					String title = ":kotext between :from and :to";
					title = title.replace(":kotext", k.getKotext());
					title = title.replace(":from",
							CKsel_Row.formatDate(filter.getFrom()));
					title = title.replace(":to",
							CKsel_Row.formatDate(filter.getTo()));
					//
					if (JSearchResults.getWindow() == null) {
						// Only one search window is kept; if it already exists it is refilled
						// instead of a new one being opened.
						JSearchResults searchresults = new JSearchResults(
								JBudget.getWindow(), condition, title);
						searchresults.setVisible(true);
						searchresults.toFront();
					} else
						JSearchResults.getWindow().refresh(condition, title);
				}
			}
		});
		//
		// add it to its scroll pane
		spCksel = new JScrollPane(tabCksel);
	}

	/**
	 * Column 2 is edited through the shared cbCdID, which populate_cbCdID refills with the
	 * selected budget's items.
	 */
	private void configure_spCkall() {
		//
		tabCkall = new JXTable(ckall);
		tabCkall.setName("tabCkall");
		tabCkall.setSortable(false);
		tabCkall.setAutoResizeMode(JXTable.AUTO_RESIZE_LAST_COLUMN);
		//
		tabCkall.getColumnModel().getColumn(2)
				.setCellEditor(new JDBComboBoxEditor(cbCdID));
		//
		// add it to its scroll pane
		spCkall = new JScrollPane(tabCkall);
	}

	//
	//
	// populate budget item combo
	private void populate_cbCdID() {
		// With no selection, cmid is -1.
		cbCdID.setSQL("select cdtext, cdid from cd where cmid=" + cmid
				+ " order by cdtext");
		cbCdID.read();
	}

	// populate month combo
	private void populate_from_to() {
		// Both combos get the same list, oldest month first, so the last index is maxPofo's month.
		// The loop ends when the formatted month equals maxPofo's.
		cbFrom.removeAllItems();
		cbTo.removeAllItems();
		// start with minimum occuring date, set it to first day of month
		Calendar c = new GregorianCalendar();
		c.setTime(filter.getMinPofo());
		c.set(Calendar.DAY_OF_MONTH, 1);
		//
		// loop of months up to the latest one
		String s;
		String smax = CD_Row.formatPeriod(filter.getMaxPofo());
		do {
			s = CD_Row.formatPeriod(c.getTime());
			cbFrom.addItem(s);
			cbTo.addItem(s);
			c.add(Calendar.MONTH, 1);
		} while (!s.equals(smax));
	}

	// populate compare combo
	private void populate_cbCompare() {
		cbCompare.removeAllItems();
		for (int i = 0; i < cd.getCompareCount(); i++) {
			cbCompare.addItem(cd.getCompare(i));
		}
	}

	//
	// jtables may escape ongoing edits on refresh
	// we catch here this special case
	private void post_recent_changes() {
		// A cell still in edit mode has not reached its model; stopping the edit puts the value
		// into the model before saving or changing rows.
		if (ttCd.getCellEditor() != null)
			ttCd.getCellEditor().stopCellEditing();
		if (tabCkall.getCellEditor() != null)
			tabCkall.getCellEditor().stopCellEditing();
	}

	//
	// saves all open changes
	public boolean saveAll() {
		// do we want to save anything ?
		// yes if we peviously have forced saving or if anything is dirty
		if (!AbstractModel.getSaveNow())
			AbstractModel.setSaveNow(cm.askSave(JBudget.getWindow())
					|| cd.askSave(JBudget.getWindow())
					|| ckall.askSave(JBudget.getWindow()));

		// In the prompt chain above, || stops at the first model whose askSave returns true; that
		// one answer then saves all three models.
		if (AbstractModel.getSaveNow()) {
			AbstractModel.setSaveNow(false);
			try {
				// All three saves share one transaction, so an SQLException rolls back the whole
				// batch. Auto-commit is switched back on in finally.
				DBAccess.getConn().setAutoCommit(false);
				cm.save(JBudget.getWindow());
				cd.save(JBudget.getWindow());
				ckall.save(JBudget.getWindow());
				//
				DBAccess.getConn().commit();
			} catch (SQLException e) {
				e.printStackTrace();
				try {
					DBAccess.getConn().rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				statusbar.setError("Changes have not been saved");
				return false;
			} finally {
				try {
					DBAccess.getConn().setAutoCommit(true);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// Cleared in every case, so the next save asks again unless it is forced.
				AbstractModel.setSaveNow(false);
			}
		}
		//
		// show message if the changes have not been saved
		if ((cm.firstDirty() + cd.firstDirty() + ckall.firstDirty()) > -3)
			statusbar.setError("Changes have been discarded");
		else
			statusbar.setMessage("Done");
		//
		return true;
	}

	// read actions
	private void cd_read() {
		// The tree is built from both budgets and items, so it is read last.
		cm.read();
		cd.read(filter.getFrom(), filter.getTo());
		cdtree.read();
	}

	//
	// --------------------------------
	// action classes
	// --------------------------------
	class CloseAction extends ActionItem {
		public CloseAction() {
			super("Close", "Close window", "crystal_project/actions/agt_stop.png");
			setEnabled(true);
		}

		public void actionPerformed(ActionEvent e) {
			close();
		}
	}

	class RefreshAction extends ActionItem {
		public RefreshAction() {
			super("Refresh", "Refresh all data",
                "open_icon_library/actions/view-refresh-3.png");
		}

		public void actionPerformed(ActionEvent e) {
			post_recent_changes();
			if (saveAll()) {
				// Stays disabled until the refresh worker's finally enables it again.
				setEnabled(false);
				pColl.setCollapsed(true);
				// Applies the current combo selections before the range is read again.
				filter.toModel();
				refresh();
			}
		}
	}

	class ConfigureAction extends ActionItem {
		public ConfigureAction() {
			super("Configure", "Configure",
                "open_icon_library/apps/system-settings.png");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
		}
	}

	class SelectAction extends ActionItem {
		public SelectAction() {
			super("Select", "Advanced selections",
                    "open_icon_library/actions/document-open-5.png");
		}

		// show/hide selection panel
		public void actionPerformed(ActionEvent e) {
			pColl.setCollapsed(!pColl.isCollapsed());
		}
	}

	class ChartAction extends ActionItem {
		public ChartAction() {
			super("Chart", "Chart",
					"open_icon_library/actions/office-chart-bar.png");
			setEnabled(false);
		}

		// open or update the chart window for the selection
		public void actionPerformed(ActionEvent e) {
			String filter = "";
			String title = "";
			// charttype is set by the last click on the tree or on the assigned-categories table.
			switch (charttype) {
			case BUDGET:
				// For a budget, the chart gets the same comma list of ids as the category read.
				filter = cdid;
				title = cdtext;
				break;
			case CATEGORY:
				CKsel_Row r = cksel.getList().get(tabCksel.getSelectedRow());
				filter = "" + r.getKoid();
				title = r.getKotext();
				break;
			default:
				break;
			}

			//
			if (JChart.getWindow() == null) {
				JChart frame = new JChart(charttype, filter, title, "");
				frame.setVisible(true);
				frame.toFront();
			} else {
				JChart.getWindow().initialize(charttype, filter, title, "");
				JChart.getWindow().refresh();
				JChart.getWindow().requestFocus();
			}
		}
	}

	class SaveAllAction extends ActionItem {
		public SaveAllAction() {
			super("Save", "Save all changes", "crystal_project/actions/filesave.png");
		}

		public void actionPerformed(ActionEvent e) {
			// stop any ongoing edit and force saving the current row
			post_recent_changes();
			// Forcing the flag saves without asking each model.
			AbstractModel.setSaveNow(true);
			saveAll();
			// make other data refresh
			populate_cbCdID();
			JDoc.getWindow().populate_cbBudget();
		}
	}

	//
	//
	// --------------------------------
	// private class Filter : models the filter settings for reads
	// --------------------------------
	//
	// class defines TO and FROM settings
	// they are counted in months back from the latest date
	class Filter {
		// given to the constructor
		private final String mdid;
		//
		// to and from date settings are given month - wise as storead
		private int from;
		/**
		 * Both values count months back from maxPofo's month: 0 is that month, 1 the one before.
		 * In the combos this is index = item count - 1 - value.
		 */
		private int to; //
		//
		// allow later TO computation wrt to larges encountered date
		private Date minPofo = new Date();
		private Date maxPofo = new Date();
		//
		final static String COMPARE = "jbudget~compare";

		// constructors
		private Filter(String mdid) {
			//
			this.mdid = mdid;
		}

		/**
		 * Months in the range, both ends included. Example: January to December of one year gives
		 * 0*12 + 11 + 1 = 12.
		 */
		public long countMonths() {
			int y1 = getFrom().getYear();
			int m1 = getFrom().getMonth();
			int y2 = getTo().getYear();
			int m2 = getTo().getMonth();
			return (y2 - y1) * 12 + (m2 - m1) + 1;
		}

		// initialize defaults i filter class
		public void initDefaults() {
			//
			String sql = "select min(bldat), max(bldat) from bl where mdid in (#mdid)";
			sql = sql.replace("#mdid", filter.getMdid());
			ResultSet rs = DBAccess.getResult(sql);
			try {
				// min and max come back null when bl has no rows; both then stay at today.
				if (rs.next()) {
					// may return null result ..
					if (rs.getDate(1) != null) {
						minPofo = rs.getDate(1);
						maxPofo = rs.getDate(2);
					}
				}
				rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			//
			if (maxPofo.before(new Date()))
				maxPofo = new Date();
			// After this and the line above, minPofo is never after today and maxPofo never before
			// it. populate_from_to depends on that, because its month loop must reach maxPofo's
			// month.
			if (minPofo.after(new Date()))
				minPofo = new Date();

			// set a 1 year range for actuals
			// from is computed as "to minus x months"
			Calendar c = Calendar.getInstance();
			// c is the first day of the current month. Example: with maxPofo in the current month,
			// to=0 gives the last day of that month, which is after c, so to becomes 1. to=1 gives
			// the last day of the previous month, which stops the loop. So the default range ends
			// with the last complete month.
			c.set(Calendar.DATE, 1);
			to = 0;
			while (c.getTime().before(getTo())) {
				to++;
			}
			// from is eleven months further back than to, so the default actuals range covers 12
			// months.
			from = to + 11;
			//
			cd.setSelectedCompare(Prefs.get(COMPARE, cd.getSelectedCompare()
					+ ""));
		}

		// put filter values to the view
		public void toView() {
			// If the range is longer than the available months, the oldest month (index 0) is
			// selected.
			int f = cbFrom.getItemCount() - from - 1;
			if (f < 0)
				f = 0;
			cbFrom.setSelectedIndex(f);
			int t = cbTo.getItemCount() - to - 1;
			if (t < 0)
				t = 0;
			cbTo.setSelectedIndex(t);
			//
			cbCompare.setSelectedIndex(cd.getSelectedCompare());
		}

		// put view values to the filter
		public void toModel() {
			// Inverse of toView: converts the selected combo indexes back into months-back counts.
			from = cbFrom.getItemCount() - cbFrom.getSelectedIndex() - 1;
			to = cbTo.getItemCount() - cbTo.getSelectedIndex() - 1;
			cd.setSelectedCompare(cbCompare.getSelectedIndex());
			Prefs.put(COMPARE, cbCompare.getSelectedIndex());

		}

		public String getMdid() {
			// An empty id becomes "-1", so "in (#mdid)" still forms a valid SQL list.
			if ("".equals(mdid))
				return "-1";
			else
				return mdid;
		}

		public Date getMinPofo() {
			return minPofo;
		}

		public Date getMaxPofo() {
			return maxPofo;
		}

		/**
		 * Returns the first day of the month that is from months before maxPofo.
		 */
		public Date getFrom() {
			Calendar c = new GregorianCalendar();
			c.setTime(maxPofo);
			c.add(Calendar.MONTH, -from);
			c.set(Calendar.DAY_OF_MONTH, 1);
			//
			return c.getTime();
		}

		public Date getTo() {
			Calendar c = new GregorianCalendar();
			c.setTime(maxPofo);
			c.add(Calendar.MONTH, -to + 1);
			// With a lenient Calendar, day 0 rolls back to the last day of the previous month. So
			// +1 month and day 0 give the last day of the month that is to months before maxPofo.
			c.set(Calendar.DAY_OF_MONTH, 0);
			//
			return c.getTime();
		}

	}

	class NewBudgetAction extends ActionItem {
		public NewBudgetAction() {
			super("New Budget", "Create a budget",
                    "crystal_project/actions/window_new.png");
			setEnabled(true);
		}

		public void actionPerformed(ActionEvent e) {
			// Enabled again by the next tree selection.
			setEnabled(false);
			//
			post_recent_changes();
			//
			// assign budget values
			CM_Row cmr = new CM_Row(DBAccess.getKey(), 0, "New budget");
			cmr.setOnDisk(false);
			cmr.setDirty(true);
			// New rows go at the head of the lists, and the first row is then selected.
			cm.getList().add(0, cmr);
			//
			// create default budget item
			CD_Row cdr = new CD_Row(DBAccess.getKey(), 0, "New item",
					cmr.getCmid(), BigDecimal.ZERO, BigDecimal.ZERO,
					BigDecimal.ZERO, null);
			cdr.setOnDisk(false);
			cdr.setDirty(true);
			cd.getList().add(0, cdr);
			//
			// refresh tree and select default item node
			cdtree.read();
			ttCd.expandAll();
			//
			// select the row later on the event thread
			SwingUtilities.invokeLater(new Runnable() {
				// Deferred to the event thread so the selection applies to the rows after the tree
				// is read and expanded.
				public void run() {
					ttCd.setRowSelectionInterval(0, 0);
				}
			});
		}
	}

	class DelBudgetAction extends ActionItem {
		public DelBudgetAction() {
			super("Delete Budget", "Delete a budget",
                    "crystal_project/actions/view_remove.png");
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			//
			post_recent_changes();
			//
			boolean success = false;
			statusbar.clear();
			// tree properties must be set back to default
			ttCd.setCellSelectionEnabled(false);
			ttCd.setRowSelectionAllowed(true);
			// ask whether we really want that
			int answer = JOptionPane.showConfirmDialog(getWindow(),
					"Do you really want to delete the selected budget?",
					"Confirmation", JOptionPane.YES_NO_OPTION);
			//
			if (answer == JOptionPane.YES_OPTION) {
				setEnabled(false);
				//
				// perform delete
				TreePath path = ttCd.getTreeSelectionModel().getSelectionPath();
				CD_Row cdr = (CD_Row) path.getLastPathComponent();
				//
				// delete all items of the budget
				while (cdr.getChildren().size() > 0) {
					// The list shrinks on every pass, so index 0 is always the next remaining
					// item.
					CD_Row item = cdr.getChildren().get(0);
					if (cd.delete(item))
						success = true;
					else {
						success = false;
						break;
					}
					// don't forget to remove the item from tree model
					cdr.getChildren().remove(0);
				}
				// delete the object itself, unless one of its items could not be deleted
				if (cdr.getChildren().size() == 0)
					success = cm.delete(cm.indexByID(cdr.getCdid()));
				JDoc.getWindow().populate_cbBudget();
				//
				// tree properties reverse to default
				ttCd.setCellSelectionEnabled(true);
				//
				// refresh
				cdtree.read();
				ttCd.expandAll();
				//
				//
				if (success) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							statusbar.setMessage("Budget deleted");
						}
					});
				} else
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							statusbar.setError("Deletion aborted");
						}
					});
			} // answer confirmed
		}
	}

	class NewItemAction extends ActionItem {
		public NewItemAction() {
			super("New Item", "Create a budget item",
                    "crystal_project/actions/insert_table_row.png");
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			// gotorow stores the selected row, which is selected again once the new item is
			// inserted before it.
			setEnabled(false);
			//
			post_recent_changes();
			//
			gotorow = ttCd.getSelectedRow();
			TreePath path = ttCd.getTreeSelectionModel().getSelectionPath();
			//
			// create new default budget item
			CD_Row cdr = (CD_Row) path.getLastPathComponent();
			CD_Row item = new CD_Row(DBAccess.getKey(), 0, "New item",
					cdr.getCmid(), BigDecimal.ZERO, BigDecimal.ZERO,
					BigDecimal.ZERO, null);
			item.setOnDisk(false);
			item.setDirty(true);
			//
			// insert default budget item before the selected item, or before a selected budget's
			// first item, so the budget's items stay together in the list
			CD_Row before = cdr.getChildren().isEmpty() ? cdr : cdr.getChildren().get(0);
			for (int i = 0; i < cd.getRowCount(); i++) {
				// Compared by reference: the selected tree node is the same object as the list
				// entry.
				if (cd.getList().get(i) == before) {
					cd.getList().add(i, item);
					// Cleared to show the item was inserted. A non-null item after the loop means
					// the selected row was not in the list.
					item = null;
					break;
				}
			}
			//
			// if the item is still set it was not added in the previous loop;
			// it is appended when the selection is a budget without items
			if (item != null && cdr.getParent() == cdtree.getRoot()) {
				// selection is a budget item -> insert
				cd.getList().add(item);
			}
			//
			// insert the new budget item to the data model
			cdtree.read();
			//
			ttCd.expandAll();

			// select the row later on the event thread
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Runs after the tree is read and expanded, so the row index refers to the new
					// layout.
					ttCd.setRowSelectionInterval(gotorow, gotorow);
				}
			});
		}
	}

	class DelItemAction extends ActionItem {
		public DelItemAction() {
			super("Delete Item", "Delete a budget item",
                    "crystal_project/actions/delete_table_row.png");
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			//
			post_recent_changes();
			//
			boolean success = false;
			statusbar.clear();
			// tree properties must be set back to default
			ttCd.setCellSelectionEnabled(false);
			ttCd.setRowSelectionAllowed(true);
			// ask whether we really want that
			int answer = JOptionPane.showConfirmDialog(getWindow(),
					"Do you really want to delete the selected item?",
					"Confirmation", JOptionPane.YES_NO_OPTION);
			//
			if (answer == JOptionPane.YES_OPTION) {
				setEnabled(false);
				aNewItemAction.setEnabled(false);
				//
				TreePath path = ttCd.getTreeSelectionModel().getSelectionPath();
				CD_Row cdr = (CD_Row) path.getLastPathComponent();
				//
				if (cd.delete(cdr)) {
					success = true;
					//
					// to display any effect to this delete
					// we immediately read in the reckord
					cdtree.read();
				} else
					success = false;
			}
			//
			// tree properties reverse to default
			ttCd.setCellSelectionEnabled(true);
			//
			ttCd.expandAll();
			//

			//
			if (success) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						statusbar.setMessage("Item deleted");
					}
				});
			} else
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						statusbar.setError("Deletion aborted");
					}
				});
		}
	}

	//
	// create a new budget from all categories
	// only import categories with E, A or K as type !
	class ImportAction extends ActionItem {
		public ImportAction() {
			super("Import from Categories", "Import from Categories",
                    "crystal_project/actions/contents.png");
			setEnabled(true);
		}

		/**
		 * Pending edits are committed and saved first, so the import starts from stored data
		 * before its new rows are added to the same models.
		 */
		public void actionPerformed(ActionEvent e) {
			//
			post_recent_changes();
			//
			saveAll();
			//
			String konr;
			String kotext;
			int koid;
			String mdtext;
			//
			statusbar.clear();

			//
			// new budget
			CM_Row cmr = new CM_Row(DBAccess.getKey(), 0, "Imported Budget");
			cmr.setOnDisk(false);
			cmr.setDirty(true);
			//
			cm.getList().add(0, cmr);
			//
			// iterate through all categories
			// from it create a corresponding treeset
			ResultSet rs;
			rs = DBAccess
					.getResult("select ko.konr, ko.kotext, ko.koid, md.mdtext "
							+ "from ko left outer join md "
							+ "on ko.mdid=md.mdid "
							+ "where ko.koart in ('E','A','K') order by ko.konr, md.mdtext");
			try {
				CD_Row cdr = null;
				// Rows come ordered by konr, so each top-level category (a one-character konr)
				// comes before the sub-categories that follow it; every mapping goes to the most
				// recently created item.
				while (rs.next()) {
					konr = rs.getString(1);
					kotext = rs.getString(2);
					koid = rs.getInt(3);
					mdtext = rs.getString(4);
					//
					//
					// top-level category: create a budget item
					if (konr.length() == 1) {
						cdr = new CD_Row(DBAccess.getKey(), 0, kotext,
								cmr.getCmid(), BigDecimal.ZERO, BigDecimal.ZERO,
								BigDecimal.ZERO, null);
						cdr.setOnDisk(false);
						cdr.setDirty(true);
						//
						cd.getList().add(0, cdr);

					}
					// no first assignment : instantiate default
					else if (cdr == null) {
						// Categories met before any top-level one are grouped under a single
						// "default" item, created once.
						cdr = new CD_Row(DBAccess.getKey(), 0, "default",
								cmr.getCmid(), BigDecimal.ZERO, BigDecimal.ZERO,
								BigDecimal.ZERO, null);
						cdr.setOnDisk(false);
						cdr.setDirty(true);
						//
						cd.getList().add(0, cdr);
					}
					//
					// map category
					CKall_Row map = new CKall_Row(konr, kotext, koid, mdtext,
							cdtext, cdr.getCdid(), DBAccess.getKey(), 0);
					map.setOnDisk(false);
					map.setDirty(true);
					//
					// insert new category
					ckall.getList().add(0, map);

				}
			} catch (SQLException ex) {
				DBAccess.printSQLException(ex);
			}
			//
			// now save all
			cm.save(getWindow());
			// Written outside the saveAll transaction, in the same order: budget, then items that
			// carry its cmid, then mappings that carry their cdid.
			cd.save(getWindow());
			ckall.save(getWindow());
			//
			// refresh budget model and so forth
			cd_read();
			ttCd.expandAll();
			//
			// refresh budget
			JDoc.getWindow().populate_cbBudget();
			//
			//
			statusbar.setMessage("Budget imported");
		}
	}

}

package lists;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import documents.FixedSizeDocument;
import documents.JDoc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.Document;

import valrono.AbstractModel;
import valrono.ActionItem;
import valrono.AmountRenderer;
import valrono.DBAccess;
import valrono.FocusAll;
import valrono.OrientationListener;
import valrono.Prefs;
import valrono.QuantityRenderer;
import valrono.StatusBar;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXTable;

/**
 * Lists window.
 */
@SuppressWarnings("serial")
public class JLists extends JFrame {

	/**
	 * This window.
	 */
	static JLists thisWindow = null;

	/**
	 * Document window used for importing items from documents.
	 */
	static JDoc docWindow = null;

	/**
	 * Status bar.
	 */
	StatusBar statusbar;

	// -------------------------------------------------- Configure Ledger/AB --------------------------------------------------

	/**
	 * Scroll pane in left panel.
	 */
	JScrollPane spAb;

	/**
	 * Data model for lists table.
	 */
	AB_Model ab = new AB_Model();

	/**
	 * Table of lists.
	 */
	JXTable tabAb;

	// -------------------------------------------------- Configure Items/AP --------------------------------------------------

	/**
	 * Scroll pane for lower right.
	 */
	JScrollPane spAp;

	/**
	 * Data model for list details table.
	 */
	AP_Model ap = new AP_Model();

	/**
	 * Table of list items.
	 */
	JXTable tabAp;

	/**
	 * Text for AB table.
	 */
	JTextField txAbText = new JTextField();

	/**
	 * Date for AB table.
	 */
	JXDatePicker dtAbDat = new JXDatePicker();

	/**
	 * Read-only balance for AP table.
	 */
	JTextField txAbBalance = new JTextField();

	/**
	 * Popup menu with the list and item actions.
	 */
	JPopupMenu popDocuments = new JPopupMenu();

	/**
	 * AB toolbar and menu item for new list.
	 */
	final NewListAction aNewListAction = new NewListAction();

	/**
	 * AB toolbar and menu item for deleting list.
	 */
	final DelListAction aDelListAction = new DelListAction();

	/**
	 * AB toolbar and menu item for immediate save option.
	 */
	final SaveAllAction aSaveAllAction = new SaveAllAction();

	/**
	 * AP toolbar and menu item for importing list items.
	 */
	final NewItemAction aNewItemAction = new NewItemAction();

	/**
	 * AP toolbar and menu item for deleting list item.
	 */
	final DelItemAction aDelItemAction = new DelItemAction();

	/**
	 * Close action.
	 */
	CloseAction aCloseAction = new CloseAction();

	/**
	 * Save the selected AB abid so we can follow it.
	 */
	private int abid = -1;

	/**
	 * Save original text during edit.
	 */
	private String oldtext = "";

	/**
	 * Flag to say we are scrolling the AB table.
	 */
	boolean ABscrolling = false;

	/**
	 * The red border is built from the normal border's insets, each reduced by one pixel for the
	 * one-pixel red line, so swapping borders keeps the field's size. For example, insets of 3 on
	 * each side give an empty border of 2 plus the line, which is still 3.
	 */
	final Border black_tx = txAbText.getBorder();
	Insets ins = black_tx.getBorderInsets(dtAbDat);
	Border red = new CompoundBorder(new LineBorder(Color.RED), new EmptyBorder(
			ins.top - 1, ins.left - 1, ins.bottom - 1, ins.right - 1));

	// -------------------------------------------------- Configure view --------------------------------------------------

	/**
	 * Constructor. Construct and configure window itself and start reading the lists.
	 * 
	 * @param owner
	 *            Document window used for importing items from documents
	 */
	public JLists(JDoc owner) {
		this.setSize(800, 600);
		this.setLocation(200, 100);
		// There is a single static instance. getWindow() returns it until close() sets it back to
		// null.
		thisWindow = this;
		docWindow = owner;

		this.setTitle("Lists");
		this.setName("JLists");
		// Closing is routed through close(), so pending changes are saved before the window is
		// disposed.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		// -------------------------------------------------- Build toolbar --------------------------------------------------
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});

		JToolBar tb = new JToolBar();
		tb.addPropertyChangeListener(new OrientationListener());
		tb.setName("Main");
		this.add(tb, BorderLayout.NORTH);
		tb.setOrientation(JToolBar.HORIZONTAL);

		aNewListAction.add(tb);
		aNewItemAction.add(tb);
		aSaveAllAction.add(tb);
		tb.addSeparator();
		aDelListAction.add(tb);
		aDelItemAction.add(tb);
		tb.addSeparator();
		aCloseAction.add(tb);

		// -------------------------------------------------- Build statusbar --------------------------------------------------
		statusbar = new StatusBar();
		this.getContentPane().add(statusbar, BorderLayout.SOUTH);

		// -------------------------------------------------- Assemble panels --------------------------------------------------
		JPanel pLeft = new JPanel(new BorderLayout());
		pLeft.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		JPanel pRight = new JPanel(new BorderLayout());
		pRight.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		JSplitPane split1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pLeft, pRight);
		split1.setName("split1");
		split1.setDividerLocation(0.75);
		split1.setResizeWeight(0.0);
		split1.setDividerSize(6);
		this.getContentPane().add(split1, BorderLayout.CENTER);

		// -------------------------------------------------- AB --------------------------------------------------
		FormLayout layout = new FormLayout("fill:100dlu:grow", // columns
				"fill:50dlu:grow"); // rows
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		CellConstraints cc = new CellConstraints();

		configure_spAb();

		builder.add(spAb, cc.xy(1, 1));
		pLeft.add(builder.getPanel());

		// -------------------------------------------------- AP --------------------------------------------------
		layout = new FormLayout(
				// columns
				"20dlu, 4dlu, max(40dlu;p), 5dlu, max(40dlu;p):grow,  5dlu, max(40dlu;p)",

				// rows
				"p, 1dlu, p, 3dlu, fill:p, 7dlu, p, 2dlu, fill:50dlu:grow");
		builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		cc = new CellConstraints();

		builder.addSeparator("List", cc.xyw(1, 1, 7));

		builder.addLabel("Date", cc.xy(3, 3));
		builder.add(dtAbDat, cc.xy(3, 5));

		builder.addLabel("Name", cc.xy(5, 3));
		builder.add(txAbText, cc.xy(5, 5));

		builder.addLabel("Balance", cc.xy(7, 3));
		builder.add(txAbBalance, cc.xy(7, 5));

		builder.addSeparator("List Items", cc.xyw(1, 7, 7));

		configure_spAp();
		builder.add(spAp, cc.xyw(3, 9, 5));

		pRight.add(builder.getPanel());

		// -------------------------------------------------- Build document popup menu --------------------------------------------------
		aNewListAction.add(popDocuments);
		aNewItemAction.add(popDocuments);
		popDocuments.addSeparator();
		aSaveAllAction.add(popDocuments);
		popDocuments.addSeparator();
		aDelListAction.add(popDocuments);
		aDelItemAction.add(popDocuments);

		JDoc.addPopupMenu(pLeft, popDocuments);
		JDoc.addPopupMenu(pRight, popDocuments);

		// -------------------------------------------------- Initialise data --------------------------------------------------
		configure_dtAbDat();
		configure_txAbText();
		configure_txAbBalance();

		ab_read(-1); // read all lists

		Prefs.getWindow(thisWindow, thisWindow.getName());
	}

	// -------------------------------------------------- Configure Ledger/AB --------------------------------------------------

	/**
	 * Return the selected row number in model format.
	 * 
	 * @param tab
	 *            JXTable
	 * @return Row index in data (not view) format, -1 if no row is selected.
	 */
	private int getRow(JTable tab) {
		if (tab.getSelectedRow() < 0) return -1;
		return tab.convertRowIndexToModel(tab.getSelectedRow());
	}

	/**
	 * Configure tab and table for AB.
	 */
	private void configure_spAb() {
		tabAb = new JXTable(ab) {
			@Override
			public void changeSelection(final int row, final int col, final boolean toggle,
					final boolean extend) {
				// Leaving the current list commits and validates it first. If validation fails,
				// super is not called, so the selection stays on the invalid row. saveAll runs
				// while the old row is still selected.
				if (row != tabAb.getSelectedRow()) { // current record is changing
					post_recent_changes(); // process any pending changes
					if (!validAb()) {
						return;
					}

					saveAll(); // save changes
				}

				super.changeSelection(row, col, toggle, extend);
				// List delete and item import are enabled only while a list is selected.
				aDelListAction.setEnabled(tabAb.getSelectedRow() > -1);
				aNewItemAction.setEnabled(tabAb.getSelectedRow() > -1);

				// followAbID is deferred so it sees the finished selection change. This is why the
				// date and name fields show the newly selected list.
				SwingUtilities.invokeLater(new Runnable() { // wait for the updates to be done
							public void run() {
								followAbID(); // populate Ap, abid, totals etc.
							}
						});
			}

		};
		tabAb.setName("tabAb");
		// Sorting stays off so view and model row indexes are equal. Code that indexes
		// ab.getList() with tabAb.getSelectedRow(), or with a row number, depends on this.
		tabAb.setSortable(false);
		tabAb.setAutoResizeMode(JXTable.AUTO_RESIZE_LAST_COLUMN);
		tabAb.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		spAb = new JScrollPane(tabAb);
	}

	/**
	 * Configure read-only balance field.
	 */
	private void configure_txAbBalance() {
		txAbBalance.setFocusable(false);
		txAbBalance.setHorizontalAlignment(JTextField.CENTER);
	}

	/**
	 * Configure scroll pane and table for apTable.
	 */
	private void configure_spAp() {
		tabAp = new JXTable(ap) {
			@Override
			public void changeSelection(int rowIndex, int columnIndex,
					boolean toggle, boolean extend) {
				if (rowIndex != tabAp.getSelectedRow()) { // current record is changing
					post_recent_changes();	// process any pending changes
				}
				super.changeSelection(rowIndex, columnIndex, toggle, extend);
				aDelItemAction.setEnabled(tabAp.getSelectedRow() > -1);
			}
		
		};
		tabAp.setName("tabAp");
		// Items can be sorted, so a view row must go through convertRowIndexToModel before it
		// indexes ap.getList().
		tabAp.setSortable(true);
		tabAp.setAutoResizeMode(JXTable.AUTO_RESIZE_LAST_COLUMN);
		tabAp.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		tabAp.getColumnModel().getColumn(2).setCellRenderer(new AmountRenderer());
		tabAp.getColumnModel().getColumn(3).setCellRenderer(new QuantityRenderer());
		tabAp.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Because the test is equality with BUTTON1_MASK, only
				// a plain left double click with no modifier keys opens the search.
				if (e.getClickCount() == 2 && e.getModifiers() == MouseEvent.BUTTON1_MASK) {
					gotosearch();
				}
			}
		});

		spAp = new JScrollPane(tabAp);
	}

	/**
	 * Goto search window for doc of the currently selected item. Called on double click.
	 */
	private void gotosearch() {
		// The search runs on a new thread. The selected item row is read when that thread starts,
		// not when the click happens.
		Thread worker = new Thread() {
			public void run() {

				final int row = tabAp.convertRowIndexToModel(tabAp.getSelectedRow());
				if (row > -1) {

					final AP_Row r = ap.getList().get(row);
					JDoc.getWindow().gotosearch(r.getBlid(), r.getBzid(), r.getBldat());
				}

			}
		};
		worker.start();
	}

	/**
	 * Expose our window, for saving and statusbar.
	 * 
	 * @return This window.
	 */
	public final static JLists getWindow() {
		return thisWindow;
	}

	// -------------------------------------------------- Events etc --------------------------------------------------

	/**
	 * Validate AB data as a row.
	 * 
	 * @return true if so far so good.
	 */
	private boolean validAb() {
		// Both borders are reset first, so a red marker from an earlier failure is cleared. Only
		// error number 1 (date) and error number 2 (name) mark a field; any other error only shows
		// in the status bar.
		dtAbDat.getEditor().setBorder(black_tx);
		txAbText.setBorder(black_tx);

		if (!ab.isValid(getRow(tabAb))) {
			statusbar.setError(ab.getError());
			switch (ab.getErrorNo()) {
				case 1:
					dtAbDat.getEditor().setBorder(red);
					dtAbDat.requestFocusInWindow();
					break;
				case 2:
					txAbText.setBorder(red);
					txAbText.requestFocusInWindow();
					break;
			}
			return false;
		}
		return true;
	}

	/**
	 * Save outstanding changes, save remembered settings and close window.
	 */
	public void close() {
		// A focused field's uncommitted edit is pushed into the row before saving. Unless saveAll
		// fails, the window closes and thisWindow becomes null.
		post_recent_changes();

		if (saveAll()) {

			Prefs.putWindow(thisWindow, thisWindow.getName()); // keep window layout
			thisWindow.dispose(); // close window
			thisWindow = null;
		}
	}

	/**
	 * Read DB Lists list.
	 * 
	 * @param goto_abid
	 *            Id of the list to move to after read. Pass -1 to move to the last list.
	 */
	private void ab_read(final int goto_abid) {
		statusbar.setMessage("Reading lists...");
		// Both models are emptied before the worker reads. The selection is set afterwards on the
		// event thread, once the read has finished.
		ab.clear();
		ap.clear();

		Thread worker = new Thread() {
			public void run() {
				ab.read();
				SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								tabAb.requestFocusInWindow();

								// A list id of -1 or below selects the last row. Otherwise the row
								// with that id is centred; if no row has that id, the selection is
								// left unchanged.
								if (goto_abid > -1) {
									for (int i = 0; i < ab.getRowCount(); i++) {
										AB_Row a = ab.getList().get(i);
										if (a.getAbid() == goto_abid) {
											JDoc.scrollToCenter(tabAb, i, 0);
											break;
										}
									}

								} else if (tabAb.getRowCount() > -1) { // select and show last entry
									JDoc.scrollToCenter(tabAb, ab.getRowCount() - 1, 0);
								}

								if (tabAb != null) {
									followAbID(); // populate Ap, abid, totals etc.
								}

								JDoc.scrollToCenter(tabAb, tabAb.getSelectedRow(), 0);
								statusbar.setMessage(ab.getRowCount() + " lists read");
							}
						});
			}
		};
		worker.setName("ab_read");
		worker.start();
	}

	/**
	 * Follow AB abid to get AP records. Used in many places after abid might have changed, rather than abid listener.
	 */
	private void followAbID() {
		try {
			// While this flag is set, the date picker's listener ignores the setDate below, so
			// loading a row does not write back into it. The finally block clears the flag even if
			// loading throws.
			ABscrolling = true;

			final int modelRow = getRow(tabAb);
			if (modelRow > -1) {
				// Waits in 100 ms steps until the model holds the selected row. For example, model
				// row 5 needs getRowCount() of at least 6.
				while (modelRow >= ab.getRowCount()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				final AB_Row a = ab.getList().get(modelRow);
				abid = a.getAbid();
				ap.read(abid);
				dtAbDat.setDate(a.getAbdat());
				txAbText.setText(a.getAbtext());

			} else {
				dtAbDat.setDate(null);
				txAbText.setText("");
				ap.clear();
			}

			setBalance();
			aDelListAction.setEnabled(tabAb.getSelectedRow() > -1);
			aNewItemAction.setEnabled(tabAb.getSelectedRow() > -1);
		} finally {
			ABscrolling = false;
		}
	}

	/**
	 * Put balance title and balance.
	 */
	public void setBalance() {
		txAbBalance.setText(AP_Row.formatCurrency(ap.getBalance()));
	}

	/**
	 * Commit changes still in "edit" state in the date or text field that has the focus.
	 */
	private void post_recent_changes() {
		// Only the field that currently has focus is committed. If the typed date cannot be
		// parsed, the date is cleared to null.
		if (dtAbDat.getEditor().isFocusOwner()) {
			try {
				dtAbDat.commitEdit(); // Tell the component to commit the user spécified value
			} catch (ParseException e) {
				dtAbDat.setDate(null);
			}

		} else if (txAbText.isFocusOwner()) {
			set_txAbText();

		}
	}

	/**
	 * Send changed text to AB row and fire update. Abstracted from Listener because it is called from other places.
	 */
	private void set_txAbText() {
		// The row is updated only when the text differs from the text at focus gain and a list is
		// selected. oldtext is then moved forward, so repeated calls do not fire the same update
		// again.
		if (!oldtext.equals(txAbText.getText()) && getRow(tabAb) > -1) {

			final int row = getRow(tabAb);
			AB_Row a = ab.getList().get(row);
			a.setAbtext(txAbText.getText());
			ab.fireTableRowsUpdated(row, row);
			oldtext = txAbText.getText();
		}
	}

	/**
	 * Set up JXDatePicker. Listens for date changes to update the AB row.
	 */
	private void configure_dtAbDat() {
		dtAbDat.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// Only user date changes reach the row, and only while a list is selected. Only
				// cell column 1 is repainted.
				if (!ABscrolling) { // no user action if we are scrolling
					if ("date".equals(e.getPropertyName())) {
						final int row = getRow(tabAb);
						if (row > -1) {
							final Date d = dtAbDat.getDate();
							AB_Row a = ab.getList().get(row);
							a.setAbdat(d);
							ab.fireTableCellUpdated(row, 1);
						}
					}
				}
			}
		});
		dtAbDat.getEditor().addFocusListener(new FocusAll());
		dtAbDat.getEditor().setBorder(black_tx);
	}

	/**
	 * Set up text field.
	 */
	private void configure_txAbText() {
		final String CANCEL_ACTION = "cancel-search";

		// Limit filed length
		final Document doc = new FixedSizeDocument(40);
		txAbText.setDocument(doc);

		txAbText.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				oldtext = txAbText.getText();
			}

			public void focusLost(FocusEvent e) {
				set_txAbText();
			}
		});

		// WHEN_IN_FOCUSED_WINDOW makes Escape restore the name whenever any component of this
		// window has focus, not only when the name field has it.
		InputMap im = txAbText.getInputMap(JTextField.WHEN_IN_FOCUSED_WINDOW);
		ActionMap am = txAbText.getActionMap();

		im.put(KeyStroke.getKeyStroke("ESCAPE"), CANCEL_ACTION);
		am.put(CANCEL_ACTION, new ESC_AbTextAction());
	}

	/**
	 * Escape action for list name text.
	 */
	@SuppressWarnings("serial")
	class ESC_AbTextAction extends AbstractAction {

		public void actionPerformed(final ActionEvent ev) {
			txAbText.setText(oldtext); // restore old text
		}
	}

	// -------------------------------------------------- Actions --------------------------------------------------

	/**
	 * Save AB and AP tables. If changes are not marked for immediate saving, ask confirmation.
	 * 
	 * @return False if the database save failed, else true.
	 */
	public boolean saveAll() {

		// Check with user we are prepared to save the changes
		if (!AbstractModel.getSaveNow()) {
			// Because of short-circuit ||, the item model is asked to confirm only if the list
			// model's confirmation returns false.
			AbstractModel.setSaveNow(ab.askSave(getWindow()) || ap.askSave(getWindow()));
		}

		// Save changes to database
		if (AbstractModel.getSaveNow()) {
			try {
				// With auto-commit off, list and item saves commit together or are rolled back
				// together. The finally block restores auto-commit and clears the save-now flag,
				// so the next save asks for confirmation again.
				DBAccess.getConn().setAutoCommit(false);
				ab.save(getWindow());
				ap.save(getWindow());
				DBAccess.getConn().commit();
			} catch (SQLException e) {
				e.printStackTrace();
				System.err.println("Transaction is being rolled back");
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
				AbstractModel.setSaveNow(false);
			}
		}

		// firstDirty() gives -1 when a model has no changed row, so a sum above -2 means at least
		// one model still holds unsaved changes. For example, -1 + 3 = 2.
		if (ab.firstDirty() + ap.firstDirty() > -2) {
			statusbar.setError("Changes have been discarded");
		} else {
			statusbar.setMessage("Done");
		}

		// Unsaved list changes are discarded by re-reading all lists and re-selecting the current
		// list id. The view row is used directly as a model index, which works only because
		// sorting is off.
		if (ab.firstDirty() > -1) {
			final AB_Row b = ab.getList().get(tabAb.getSelectedRow());
			ab_read(b.getAbid());
		}

		if (ap.firstDirty() > -1) {
			SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							followAbID();
						}
					});
		}

		return true;
	}

	/**
	 * Close this window.
	 */
	@SuppressWarnings("serial")
	class CloseAction extends ActionItem {

		/**
		 * Constructor. Set up action for close.
		 */
		public CloseAction() {
			super("Close", "Close window", "crystal_project/actions/agt_stop.png");
			this.setEnabled(true);
		}

		public void actionPerformed(final ActionEvent e) {
			close();
		}
	}

	/**
	 * New item (AP). Import selected item(s) from JDoc.
	 */
	@SuppressWarnings("serial")
	class NewItemAction extends ActionItem {

		/**
		 * Constructor. Set up action for import.
		 */
		public NewItemAction() {
			super("New Item(s)", "Import selected item(s) from document", "crystal_project/actions/insert_table_row.png");
			this.setEnabled(false);
		}

		public void actionPerformed(final ActionEvent e) {

			// Items are added to the current list id in the item model. A false return means
			// nothing was imported, and then the balance is left unchanged.
			if (JLists.docWindow.addSelectedItems(abid, ap)) {
				statusbar.setMessage("New items imported");
				setBalance(); // update total
				JDoc.scrollToCenter(tabAp, ap.getRowCount() - 1, 0);
			} else {
				statusbar.setMessage("No items imported");
			}
		}
	}

	/**
	 * Blank AB line for new.
	 */
	@SuppressWarnings("serial")
	class NewListAction extends ActionItem {

		/**
		 * Constructor. Set up action for new.
		 */
		public NewListAction() {
			super("New List", "Create a new list", "crystal_project/actions/window_new.png");
		}

		public void actionPerformed(final ActionEvent e) {
			post_recent_changes();

			if (validAb()) {

				if (saveAll()) { // follows successful save
					final int i = tabAb.getSelectedRow();
					// The new list gets a database key now. It is marked dirty and not on disk so
					// that the next save inserts it. With no selection, i is -1 and the row goes
					// to index 0.
					AB_Row a = new AB_Row(DBAccess.getKey(), 0, "", new Date());
					a.setOnDisk(false);
					a.setDirty(true);
					ab.getList().add(i + 1, a); // insert after selected row
					((AbstractTableModel) tabAb.getModel()).fireTableDataChanged(); // row added
					JDoc.scrollToCenter(tabAb, i + 1, 0);

					followAbID(); // follow AB
					dtAbDat.requestFocusInWindow();
					statusbar.setMessage("New list");
				}
			}
		}
	}

	/**
	 * Save AB and AP.
	 */
	@SuppressWarnings("serial")
	class SaveAllAction extends ActionItem {

		/**
		 * Constructor. Set up action for save.
		 */
		public SaveAllAction() {
			super("Save", "Save all changes", "crystal_project/actions/filesave.png");
		}

		public void actionPerformed(final ActionEvent e) {
			post_recent_changes();

			if (validAb()) {
				AbstractModel.setSaveNow(true);
				saveAll();

			} else {
				statusbar.setError(ab.getError());
			}
		}
	}

	/**
	 * Delete selected AP item.
	 */
	@SuppressWarnings("serial")
	class DelItemAction extends ActionItem {
		public DelItemAction() {
			super("Delete Item", "Delete the selected item", "crystal_project/actions/delete_table_row.png");
			this.setEnabled(false);
		}

		public void actionPerformed(final ActionEvent e) {
			if (tabAp.getCellEditor() != null) {
				tabAp.getCellEditor().cancelCellEditing(); // escape in cell editor
			}

			statusbar.clear();
			final int answer = JOptionPane.showConfirmDialog(JLists.getWindow(),
					"Do you really want to delete the selected item?", "Confirmation", JOptionPane.YES_NO_OPTION);
			if (answer == JOptionPane.YES_OPTION) {
				if (ap.delete(getRow(tabAp))) {
					statusbar.setMessage("Item deleted");
					setBalance();

				} else {
					statusbar.setMessage("Nothing deleted");
				}
			}
		}
	}

	/**
	 * Delete selected AB row.
	 */
	@SuppressWarnings("serial")
	class DelListAction extends ActionItem {
		public DelListAction() {
			super("Delete List", "Delete the selected list", "crystal_project/actions/view_remove.png");
			this.setEnabled(false);
		}

		public void actionPerformed(final ActionEvent e) {
			statusbar.clear();

			final int answer = JOptionPane.showConfirmDialog(JLists.getWindow(),
					"Do you really want to delete the selected list?", "Confirmation", JOptionPane.YES_NO_OPTION);
			if (answer == JOptionPane.YES_OPTION) {
				int row = tabAb.getSelectedRow();
				// The items of the selected list (by abid) are removed before the list row itself.
				ap.deleteAb(abid);
				ab.delete(row);

				// Select the row now at the same position, or else the last remaining row
				if (row < ab.getRowCount()) {
					tabAb.setRowSelectionInterval(row, row);
				} else if (ab.getRowCount() > 0) {
					row = ab.getRowCount() - 1;
					tabAb.setRowSelectionInterval(row, row);
				}

				followAbID();
				statusbar.setMessage("List deleted");

			} else {
				statusbar.setMessage("List not deleted");
			}
		}
	}

}

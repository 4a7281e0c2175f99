/*
 * Lets the user pick a stored query, edit its name and SQL text, save or delete it, run it and
 * copy result rows to the clipboard. The combo box cbSq lists the rows of the SQ_Model in list
 * order, so a combo index is also a list index. Choosing an entry offers to save pending edits,
 * loads the row into the two text fields and can run the SQL on a background thread, whose result
 * model is then installed in tabSq on the event thread. Document listeners copy every edit into
 * the selected row and enable saving. The SQscrolling flag mutes these listeners while code itself
 * changes the combo or the fields.
 */
package query;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.BadLocationException;

import valrono.ActionItem;
import valrono.AmountRenderer;
import valrono.DBAccess;
import valrono.Prefs;
import valrono.StatusBar;
import valrono.StringWithoutEqual;

import org.jdesktop.swingx.JXTable;

/**
 * The window for editing stored queries and showing their results.
 */
public class JQuery extends JFrame {
	/** the currently open window */
	static JQuery thisWindow = null;

	/** returns a reference to the window */
	public static final JQuery getWindow() {
		// Holds null once close() has run, until a new window is constructed.
		return thisWindow;
	}

	/**
	 * Its list order must match the items of cbSq, because every listener and action reads the row
	 * at the combo's selected index.
	 */
	final SQ_Model sq = new SQ_Model();
	final JTabbedPane tp = new JTabbedPane();
	JScrollPane spSq;
	JXTable tabSq;
	/**
	 * While true, the combo and document listeners return at once, so changes made by code are not
	 * taken for user edits.
	 */
	boolean SQscrolling = false;
	JComboBox cbSq = new JComboBox();
	JTextArea txSqQuery = new JTextArea();
	JTextField txSqLabel = new JTextField();
	StatusBar statusbar;

	NewAction aNewAction = new NewAction();
	DeleteAction aDeleteAction = new DeleteAction();
	SaveAction aSaveAction = new SaveAction();
	CopyAction aCopyAction = new CopyAction();
	RefreshAction aRefreshAction = new RefreshAction();

	CloseAction aCloseAction = new CloseAction();

	/**
	 * closes the window but asks to save changes and stores window preferences
	 */
	public void close() {
		// Deferred to the event thread: the bounds are stored before dispose, and pending edits
		// are offered for saving while the window still exists.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				Prefs.putWindow(thisWindow, thisWindow.getName());
				thisWindow.askSave();
				thisWindow.dispose();
				thisWindow = null;
			}
		});
	}

	/**
	 * constructor creates window and adds fields.
	 */
	public JQuery() {
		// Rows must be loaded before populate_cbSq fills the combo from them.
		sq.read();
		// Set early because close(), askSave() and the dialogs in the actions use this static
		// reference as their parent window.
		thisWindow = this;
		setTitle("Queries");
		setName("JQuery");
		// The frame does not close itself, so every way of closing passes through close() and its
		// save prompt.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		setSize(800, 600);
		setLocation(200, 100);

		JToolBar tb = new JToolBar();
		aNewAction.add(tb);
		aSaveAction.add(tb);
		aRefreshAction.add(tb);
		aCopyAction.add(tb);
		tb.addSeparator();
		aDeleteAction.add(tb);
		tb.addSeparator();
		aCloseAction.add(tb);

		this.add(tb, BorderLayout.NORTH);
		tb.setOrientation(SwingConstants.HORIZONTAL);

		statusbar = new StatusBar();
		add(statusbar, BorderLayout.SOUTH);

		// query selection
		FormLayout layout = new FormLayout("max(150dlu;p), 4dlu, fill:p:grow",
				"p, 2dlu, p, 7dlu, fill:50dlu:grow");
		new FormDebugPanel();
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		CellConstraints cc = new CellConstraints();

		builder.addTitle("Select Query", cc.xyw(1, 1, 3));
		builder.add(cbSq, cc.xy(1, 3));

		builder.add(tp, cc.xyw(1, 5, 3));
		this.add(builder.getPanel());

		// tabSq
		layout = new FormLayout("fill:200dlu:grow", "fill:50dlu:grow");
		builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		cc = new CellConstraints();
		// Creates tabSq and spSq, which must exist before spSq is placed in the panel.
		configure_spSq();
		builder.add(spSq, cc.xy(1, 1));
		tp.addTab("Result", null, builder.getPanel(), "Display selected query result");

		// txSqQuery
		layout = new FormLayout("20dlu, 4dlu, max(40dlu;p):grow", "p, 2dlu, p, 7dlu, p, 2dlu, fill:50dlu:grow");
		builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		cc = new CellConstraints();

		builder.addSeparator("Query Name", cc.xyw(1, 1, 3));
		builder.add(txSqLabel, cc.xy(3, 3));

		builder.addSeparator("Select Statement", cc.xyw(1, 5, 3));
		builder.add(new JScrollPane(txSqQuery), cc.xy(3, 7));
		tp.addTab("Query", null, builder.getPanel(), "Edit selected query");

		// The combo is filled before configure_cbSq adds its listener and before the statusbar
		// message is set.
		populate_cbSq();
		configure_cbSq();
		configure_txSqLabel();
		configure_txSqQuery();
		initQuery();
		Prefs.getWindow(thisWindow, thisWindow.getName());
	}

	protected void askSave() {
		statusbar.setMessage("");
		// Saves every dirty row, not only the selected one, and only when the model's prompt
		// returns true.
		if (sq.askSave(thisWindow)) {
			sq.save(thisWindow);
		}
	}

	/**
	 * Populate cbSq, the drop down list to select queries. Prevent cbSq
	 * listener to fire by setting SQscrolling to true.
	 */
	private void populate_cbSq() {
		SQscrolling = true;

		cbSq.removeAllItems();
		SQ_Row q;
		int i;
		for (i = 0; i < sq.getList().size(); i++) {
			q = sq.getList().get(i);
			cbSq.addItem(new StringWithoutEqual(q.getSqLabel()));
		}

		// With no selection, enableAll disables the editing fields, Delete and Refresh.
		cbSq.setSelectedIndex(-1);
		enableAll();
		SQscrolling = false;
	}

	/**
	 * Update the query text fields for the selected query. Prevent listeners to
	 * fire by setting SQscrolling to true.
	 * 
	 * @param sel
	 *            the selected row
	 */
	private void updateQuery(int sel) {
		// sel must be a valid list index; -1 would throw, so callers pass it only after a real
		// selection.
		SQ_Row q = sq.getList().get(sel);
		SQscrolling = true;

		txSqLabel.setText(q.getSqLabel());
		txSqQuery.setText(q.getSqQuery());
		enableAll();
		SQscrolling = false;
	}

	/** enable/disable fields and buttons */
	private void enableAll() {
		// -1 means nothing is selected, as after populate_cbSq or a delete.
		boolean sel = (cbSq.getSelectedIndex() > -1);
		txSqLabel.setEnabled(sel);
		txSqQuery.setEnabled(sel);
		aDeleteAction.setEnabled(sel);
		aRefreshAction.setEnabled(sel);

		aNewAction.setEnabled(sq.firstDirty() < 0); // no *new* if changes not
													// yet saved
	}

	/**
	 * updates the result grid
	 * 
	 * @param sql
	 *            the sql statement as text
	 */
	private void updateResult(final String sql) {
		statusbar.setMessage("Query is being executed...");
		// The SQL runs off the event thread so the window stays responsive during long queries;
		// only the finished model is handed back through invokeLater.
		Thread queryThread = new Thread() {
			@Override
			public void run() {
				try (Statement stmt = DBAccess.getConn().createStatement()) {
					long start = System.currentTimeMillis();
					final ResultSet rs = stmt.executeQuery(sql);
					// Measures executeQuery only; building the FillTable model is not included in
					// the time shown.
					long millis = System.currentTimeMillis() - start;
					final FillTable model = new FillTable(rs);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							tabSq.setModel(model);

							// columns holding only BigDecimal values get the amount renderer
							BigDecimal _value;
							int x, y;
							for (x = 0; x < tabSq.getColumnCount(); x++) {
								boolean isnumeric = true;
								for (y = tabSq.getRowCount() - 1; y >= 0; y--) {
									try {
										_value = (BigDecimal) tabSq.getModel().getValueAt(y, x);
										continue;
									} catch (Exception e) {
										isnumeric = false;
										break;
									}
								}
								if (isnumeric) {
									tabSq.getColumnModel().getColumn(x).setCellRenderer(new AmountRenderer());
								}
							}
							tabSq.packAll();

							statusbar.setMessage(model.getRowCount() + " records read. Execution time was " + millis + " millisec.");
						}
					});
				} catch (SQLException e) {
					// The status bar shows the database message, and the Query tab (index 1) is
					// opened so the SQL can be corrected.
					statusbar.setError(e.getMessage());
					tp.setSelectedIndex(1); // show the query so it can be
											// corrected
				} catch (Exception e) {
					// Failures other than SQLException are only printed; the status bar keeps its
					// "being executed" text.
					e.printStackTrace();
				}
			}
		};
		queryThread.setName("user query");
		queryThread.start();
	}

	/** reset the result model */
	private void initResult() {
		// Empties the grid so rows from an earlier query are not shown next to a newly selected
		// one.
		tabSq.setModel(new DefaultTableModel());
	}

	/** clear the query text fields and disable fields and buttons */
	private void initQuery() {
		txSqLabel.setText("");
		txSqQuery.setText("");
		enableAll();
	}

	/** Add listener to txSqLabel */
	private void configure_txSqLabel() {
		txSqLabel.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				fireChange(e);
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				fireChange(e);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				fireChange(e);
			}

			public void fireChange(DocumentEvent e) {
				try {
					// Ignores text set by updateQuery, NewAction and the other code paths that set
					// the flag.
					if (SQscrolling == true) {
						return;
					}

					// The whole field text is read on every keystroke and written to the row.
					String s = e.getDocument().getText(0, e.getDocument().getLength());
					int i = cbSq.getSelectedIndex();
					if (i > -1) { // we have a valid row in the list
						SQ_Row q = sq.getList().get(i);
						// setSqLabel compares references, so a fresh String from getText marks the
						// row dirty even when the text is unchanged.
						q.setSqLabel(s);
						aSaveAction.setEnabled(true);
					}
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}
			}
		});
	}

	/** Add listener to txSqQuery */
	private void configure_txSqQuery() {
		txSqQuery.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				fireChange(e);
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				fireChange(e);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				fireChange(e);
			}

			public void fireChange(DocumentEvent e) {
				try {
					if (SQscrolling == true) {
						return;
					}

					// Same pattern as the label listener: the full text replaces sqQuery and the
					// row becomes dirty.
					String s = e.getDocument().getText(0, e.getDocument().getLength());
					int i = cbSq.getSelectedIndex();
					if (i > -1) { // we have a valid row in the list
						SQ_Row q = sq.getList().get(i);
						q.setSqQuery(s);
						aSaveAction.setEnabled(true);
					}
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}
			}
		});
		txSqQuery.setWrapStyleWord(true);
		txSqQuery.setLineWrap(true);
	}

	/** Configure the grid for showing query results */
	private void configure_spSq() {
		// The grid starts on the query model and gets each query result through setModel.
		tabSq = new JXTable(sq) {
		};
		// With sorting off, view rows equal model rows, so CopyAction can use getSelectedRows
		// directly as model indices.
		tabSq.setSortable(false);
		// Columns keep the widths set by packAll, and wide results scroll horizontally instead of
		// being squeezed.
		tabSq.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		spSq = new JScrollPane(tabSq);
	}

	/** add listener to cbSq */
	private void configure_cbSq() {
		cbSq.setSelectedIndex(-1);
		cbSq.setToolTipText("Select a query from the dropdown list");
		statusbar.setMessage(cbSq.getToolTipText());
		cbSq.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Deselection events are ignored; only the newly chosen item triggers loading.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					if (SQscrolling == true) {
						return;
					}
					// Deferred so the combo finishes its own selection change before the dialogs
					// open.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							// The prompt comes before updateQuery, so edits to the previously
							// shown query can still be saved.
							askSave();
							int sel = cbSq.getSelectedIndex();
							updateQuery(sel);
							initResult();
							tp.setSelectedIndex(1);
							statusbar.clear();
							int jo = JOptionPane.showConfirmDialog(thisWindow, "Execute selected query?", "Confirmation", JOptionPane.YES_NO_OPTION);
							if (jo == JOptionPane.YES_OPTION) {
								tp.setSelectedIndex(0);
								updateResult(txSqQuery.getText());
							}
						}
					});
				}
			}
		});
	}

	class NewAction extends ActionItem {
		public NewAction() {
			super("New Query", "Create a new query", "crystal_project/actions/window_new.png");

		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The new row takes its key from DBAccess.getKey() and version 0, and is not on disk,
			// so save() inserts it.
			SQ_Row q = new SQ_Row(DBAccess.getKey(), 0, "new query", "");
			sq.getList().add(0, q);
			// Inserted at index 0 in both the list and the combo, which keeps their indices
			// aligned.
			cbSq.insertItemAt(q.getSqLabel(), 0);

			SQscrolling = true; // prevent listener firing
			cbSq.setSelectedIndex(0);
			SQscrolling = false;

			// Set after the flag is cleared, so the listeners copy the text into the new row and
			// enable Save.
			txSqQuery.setText("select...");
			txSqLabel.setText(q.getSqLabel());

			enableAll();
			txSqLabel.selectAll();
			txSqLabel.requestFocusInWindow();
			// New stays disabled until the unsaved row is saved; enableAll also disables it while
			// any row is dirty.
			setEnabled(false);
			tp.setSelectedIndex(1);
		}
	}

	class DeleteAction extends ActionItem {
		public DeleteAction() {
			super("Delete Query", "Delete this query", "crystal_project/actions/view_remove.png");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			int jo = JOptionPane.showConfirmDialog(JQuery.getWindow(), "Do you really want to delete this query?", "Delete", JOptionPane.YES_NO_OPTION);
			if (jo == JOptionPane.YES_OPTION) {
				// Keeps initQuery's clearing of the fields from writing empty text into the row
				// that is about to be deleted.
				SQscrolling = true; // prevent listener to fire
				initQuery();
				initResult();
				int i = cbSq.getSelectedIndex();
				// Returns false for index -1 or a failed database delete. The database delete also
				// matches the version, so a row changed elsewhere is kept.
				if (sq.delete(i)) {
					statusbar.setMessage("Record has been deleted");
					// Rebuilding the combo leaves nothing selected and disables the editing
					// controls.
					populate_cbSq();
				} else {
					statusbar.setError("Record could not be deleted");
				}
				SQscrolling = false;
			}
		}
	}

	class SaveAction extends ActionItem {
		public SaveAction() {
			super("Save changes", "Save all changes", "crystal_project/actions/filesave.png");
			this.setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The id is kept because read() orders rows by lower(SqLabel), so a renamed query may
			// move: renaming "b" to "a" moves it from index 1 to 0.
			int sqid = -123;

			int i = cbSq.getSelectedIndex();
			if (i > -1) { // we have a valid row in the list
				SQ_Row q = sq.getList().get(i);
				sqid = q.getSqID();
			} else {
				sqid = -1;
			}

			sq.save(thisWindow);
			statusbar.setMessage("Query has been saved.");

			// Re-reading reloads every row from the database, which clears the dirty and on-disk
			// state held in memory.
			sq.read();
			populate_cbSq();

			int sel;
			for (sel = 0; sel <= sq.getList().size() - 1; sel++) {
				SQ_Row q = sq.getList().get(sel);
				if (q.getSqID() == sqid) {
					SQscrolling = true;
					// Reselected with the flag set, so the listener neither asks to save nor
					// offers to run the query again.
					cbSq.setSelectedIndex(sel);
					enableAll();
					SQscrolling = false;
					break;
				}
			}
			this.setEnabled(false);
		}
	}

	class RefreshAction extends ActionItem {
		public RefreshAction() {
			super("Refresh results", "Refresh query results", "open_icon_library/actions/view-refresh-3.png");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Runs the text currently in the editor, even if it has not been saved yet.
			tp.setSelectedIndex(0);
			initResult();
			updateResult(txSqQuery.getText());
			tabSq.requestFocusInWindow();
		}
	}

	class CloseAction extends ActionItem {
		public CloseAction() {
			super("Close", "Close window", "crystal_project/actions/agt_stop.png");
			this.setEnabled(true);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			close();
		}
	}

	class CopyAction extends ActionItem {

		public CopyAction() {
			super("Copy", "Copy selected rows to the clipboard", "crystal_project/actions/editcopy.png");
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			int[] rows = tabSq.getSelectedRows();

			String str = "";
			String s;
			Object obj;
			int col;
			int row;
			for (col = 0; col < tabSq.getModel().getColumnCount(); col++) {
				// Builds a header of quoted column names ending in ';'. For columns A and B this
				// gives "A";"B"; followed by a line break.
				str += "\"" + tabSq.getModel().getColumnName(col) + "\";";
			}
			str += "\n";
			for (row = 0; row < rows.length; row++) {
				for (col = 0; col < tabSq.getModel().getColumnCount(); col++) {
					obj = tabSq.getModel().getValueAt(rows[row], col);
					// A null cell becomes an empty quoted field, "".
					if (obj != null) {
						s = obj.toString();
					} else {
						s = "";
					}
					str += "\"" + s + "\";";
				}
				str += "\n";
			}
			StringSelection ss = new StringSelection(str);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
		}
	}
}

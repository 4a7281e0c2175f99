/*
 * A modal dialog for editing securities: the left table lists every security held by the va model,
 * and the right form edits the selected row together with a table of its splits held by the vs
 * model. Changing the security row posts pending field edits, validates, saves, and then loads the
 * new row into the form through followVaID on the event queue. Field edits go straight into the
 * selected VA_Row through focus-lost and item listeners, while the VAscrolling flag mutes those
 * listeners whenever code fills the form. saveAll writes both models in one JDBC transaction, and
 * close disposes the dialog only when that save succeeds.
 */
package securities;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import documents.FixedSizeDocument;
import documents.JDoc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

import valrono.AbstractModel;
import valrono.ActionItem;
import valrono.DBAccess;
import valrono.OrientationListener;
import valrono.Prefs;
import valrono.QuantityRenderer;
import valrono.StatusBar;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.DatePickerCellEditor;

public class JSecurities extends JDialog {
	/**
	 * Static handle to the dialog that was built last. close() nulls it after disposing, and the
	 * actions use it as the parent for prompts and for the companies dialog.
	 */
	static Window thisWindow = null;
	/**
	 * vaid of the security loaded into the form, set by followVaID and -1 until then. New splits
	 * are created for it and it is reloaded after saves.
	 */
	public int sel_vaid = -1;
	StatusBar statusbar;
	/**
	 * True while code fills the form or refills a combo. Every item listener returns early while
	 * it is set, so programmatic setSelected calls don't write values back into the row.
	 */
	boolean VAscrolling = false;
	int dupl = 0;
	/**
	 * Text of a field at the moment it gained focus. All text fields share this one field because
	 * only one of them holds focus at a time. The set_ methods compare against it to skip fields
	 * that were not edited.
	 */
	private String oldtext = "";
	JTextField txVaText = new JTextField();
	JComboBox<String> cbType = new JComboBox<String>();
	JDBComboBox cbCompany = new JDBComboBox();
	JTextField txVaIdentifier = new JTextField();
	JCheckBox chTrack = new JCheckBox("Track price");
	JDBComboBox cbCurrency = new JDBComboBox();
	JComboBox<String> cbOptionType = new JComboBox<String>();
	JTextField txVaTickerSymbol = new JTextField();
	JDBComboBox cbUnderlying = new JDBComboBox();
	JTextField txVaStrike = new JTextField();
	JTextField txVaStrikeRatio = new JTextField();
	JCheckBox chIntrinsic = new JCheckBox("Calculate intrinsic value");
	JCheckBox chCurrLock = new JCheckBox("unused currency");
	JPanel pVaDetail;
	JXTable tabVa;
	JXTable tabVs;
	JScrollPane spVa;
	JScrollPane spVs;
	JDBComboBox cbVaidalt = new JDBComboBox();
	VS_Model vs = new VS_Model();
	VA_Model va = new VA_Model();
	/**
	 * Default borders are captured before any field turns red, so validVa can restore them.
	 * black_cb comes from a combo box and black_tx from a text field.
	 */
	final Border black_cb = cbType.getBorder();
	final Border black_tx = txVaText.getBorder();
	final Border red = new LineBorder(Color.red);
	/**
	 * Each action is built once and added to the toolbar in the constructor. Delete Security, New
	 * Split and Delete Split start disabled and are enabled by selection handling.
	 */
	ImportAction aImportAction = new ImportAction();
	CloseAction aCloseAction = new CloseAction();
	SaveAllAction aSaveAllAction = new SaveAllAction();
	NewVaAction aNewVaAction = new NewVaAction();
	NewVsAction aNewVsAction = new NewVsAction();
	DelVaAction aDelVaAction = new DelVaAction();
	DelVsAction aDelVsAction = new DelVsAction();
	CompaniesAction aCompaniesActions = new CompaniesAction();

	/**
	 * Builds both panels, wires the listeners, restores the stored window geometry, then starts an
	 * asynchronous read of all securities that positions on vaid when it is greater than -1.
	 */
	public JSecurities(Frame owner, int vaid) {
		super(owner, true);
		thisWindow = this;
		this.setSize(800, 500);
		this.setTitle("Securities");
		this.setName("JSecurities");
		// The frame's close box is routed to close() so that unsaved changes are offered for
		// saving and the close can be refused when the save fails.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		//
		// Components
		//
		JPanel pLeft = new JPanel(new BorderLayout());
		pLeft.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		JPanel pRight = new JPanel(new BorderLayout());
		pRight.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		JSplitPane split1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pLeft, pRight);
		split1.setName("split1");
		split1.setDividerLocation(0.75);
		split1.setResizeWeight(0.0);
		split1.setDividerSize(6);
		getContentPane().add(split1, BorderLayout.CENTER);
		// One cell that grows both ways and holds the security table.
		FormLayout layout = new FormLayout("fill:100dlu:grow", "fill:50dlu:grow");

		new FormDebugPanel();
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		CellConstraints cc = new CellConstraints();
		//
		// Left Panel
		//
		configure_spVa();
		builder.add(spVa, cc.xy(1, 1));
		pLeft.add(builder.getPanel());
		//
		// Right Panel
		//
		layout = new FormLayout("right:max(50dlu;p), 4dlu, 50dlu:grow, 6dlu, p",
		/*
		 * 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 20 21 22 23 24 25 26 27
		 * 28 29 30 31
		 */
				"p, 2dlu, p, 3dlu, p, 3dlu, fill:p, 3dlu, fill:p, 3dlu, fill:p, 3dlu, fill:p, 3dlu, fill:p, 7dlu, p, 2dlu, p, 3dlu, p, 3dlu, p, 3dlu, fill:p, 3dlu, p, 7dlu, p, 2dlu, fill:20dlu:grow");
		// Grouped rows share one height, which keeps the single-line label rows of both sections
		// equal.
		layout.setRowGroups(new int[][] { { 3, 5, 7, 9, 11, 17, 19, 21, 23 } });
		builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		cc = new CellConstraints();
		builder.addSeparator("Security", cc.xyw(1, 1, 5));
		builder.addLabel("Name", cc.xy(1, 3));
		builder.add(txVaText, cc.xyw(3, 3, 3));
		builder.addLabel("Type", cc.xy(1, 5));
		builder.add(cbType, cc.xy(3, 5));
		builder.add(chCurrLock, cc.xy(5, 5));
		builder.addLabel("Identifier", cc.xy(1, 7));
		builder.add(txVaIdentifier, cc.xy(3, 7));
		builder.addLabel("Company/Group", cc.xy(1, 9));
		builder.add(cbCompany, cc.xy(3, 9));
		builder.add(new JButton(new CompaniesAction()), cc.xy(5, 9));
		builder.addLabel("Currency", cc.xy(1, 11));
		builder.add(cbCurrency, cc.xy(3, 11));
		builder.add(chTrack, cc.xy(3, 13));
		builder.addLabel("Ticker Symbol", cc.xy(1, 15));
		builder.add(txVaTickerSymbol, cc.xy(3, 15));
		builder.addSeparator("Option Settings", cc.xyw(1, 17, 5));
		builder.addLabel("Underlying", cc.xy(1, 19));
		builder.add(cbUnderlying, cc.xy(3, 19));
		builder.addLabel("Type", cc.xy(1, 21));
		builder.add(cbOptionType, cc.xy(3, 21));
		builder.addLabel("Strike", cc.xy(1, 23));
		builder.add(txVaStrike, cc.xy(3, 23));
		builder.addLabel("Ratio", cc.xy(1, 25));
		builder.add(txVaStrikeRatio, cc.xy(3, 25));
		builder.add(chIntrinsic, cc.xyw(3, 27, 3));
		configure_spVs();
		builder.addSeparator("Split", cc.xyw(1, 29, 5));
		builder.add(spVs, cc.xyw(3, 31, 3));
		pRight.add(builder.getPanel());
		// pVaDetail is the whole right form. followVaID enables or disables all of its direct
		// children at once.
		pVaDetail = builder.getPanel();
		//
		// config components
		//
		configure_txVaText();
		configure_cbType();
		configure_chCurrLocked();
		configure_txVaIdentifier();
		configure_txVaTickerSymbol();
		configure_chTracked();
		configure_cbOptionType();
		configure_cbCompany();
		configure_cbCurrency();
		configure_cbUnderlying();
		configure_txVaStrike();
		configure_txVaStrikeRatio();
		configure_chIntrinsic();

		// General buttons
		JToolBar tb = new JToolBar();
		tb.setName("Securities");
		tb.addPropertyChangeListener(new OrientationListener());
		aImportAction.add(tb);
		aNewVaAction.add(tb);
		aNewVsAction.add(tb);
		aSaveAllAction.add(tb);
		tb.addSeparator();
		aDelVaAction.add(tb);
		aDelVsAction.add(tb);
		tb.addSeparator();
		aCloseAction.add(tb);
		add(tb, BorderLayout.EAST);
		// The toolbar sits on the east edge and is switched to vertical after its actions are
		// added.
		tb.setOrientation(SwingConstants.VERTICAL);

		// Status Bar
		statusbar = new StatusBar();
		add(statusbar, BorderLayout.SOUTH);

		// Geometry is restored under the window's name, the same key that close() uses with
		// Prefs.putWindow.
		Prefs.getWindow(thisWindow, thisWindow.getName());
		setLocationRelativeTo(owner);
		// Runs last because va_read writes to the status bar and positions tabVa, so both must
		// already exist.
		va_read(vaid);
	}

	/**
	 * Returns the open dialog, or null once close() has disposed it.
	 */
	public static final Window getWindow() {
		return thisWindow;
	}

	/**
	 * Focused field edits and split cell edits are committed first so that saveAll sees them. When
	 * saveAll returns false, because validation failed or the transaction was rolled back, the
	 * dialog stays open.
	 */
	public void close() {
		post_recent_changes();
		if (saveAll()) {
			Prefs.putWindow(thisWindow, thisWindow.getName());
			thisWindow.dispose();
			thisWindow = null;
		}
	}

	/**
	 * Converts the selected view row to a model index, or returns -1 when nothing is selected.
	 */
	private int getRow(JTable tab) {
		if (tab.getSelectedRow() == -1)
			return -1;
		return tab.convertRowIndexToModel(tab.getSelectedRow());
	}

	private void configure_spVa() {
		tabVa = new JXTable(va) {
			public void changeSelection(final int rowIndex, final int columnIndex, final boolean toggle,
					final boolean extend) {
				// Only a move to a different row triggers validation and saving. If the current
				// security or split is invalid, the method returns before super.changeSelection,
				// so the selection stays on the faulty row.
				if (rowIndex != tabVa.getSelectedRow()) {
					post_recent_changes();
					if (!valid())
						return;
					else
						saveAll();
				}
				super.changeSelection(rowIndex, columnIndex, toggle, extend);
				// Delete Security is enabled only while a row is selected.
				aDelVaAction.setEnabled(tabVa.getSelectedRow() > -1);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() { // refresh the details after the selection change has completed
						followVaID();
					}
				});
			}
		};
		tabVa.setName("tabVa");
		// Sorting stays off so view and model row indices match. va_read and DelVaAction
		// use view rows as model indices.
		tabVa.setSortable(false);
		tabVa.setAutoResizeMode(JXTable.AUTO_RESIZE_LAST_COLUMN);
		tabVa.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
		spVa = new JScrollPane(tabVa);
	}

	/**
	 * The user is only asked when no save was requested. If va.askSave() returns true,
	 * vs.askSave() is never called. The result is false when validation fails or an SQLException
	 * rolls the save back.
	 */
	public boolean saveAll() {
		// SaveNow is a flag shared through AbstractModel. When no explicit save is pending, each
		// model's askSave prompts the user, and because of the short-circuiting || the splits are
		// asked about only if the securities prompt declined.
		if (!AbstractModel.getSaveNow())
			AbstractModel.setSaveNow(va.askSave(getWindow()) || vs.askSave(getWindow()));
		if (AbstractModel.getSaveNow()) {
			// The flag is cleared before validation so that a failed validation does not leave a
			// save pending for the next call.
			AbstractModel.setSaveNow(false);
			if (!valid())
				return false;
			try {
				// With autocommit off, va.save and vs.save form one transaction. The finally block
				// turns autocommit back on after both a commit and a rollback.
				DBAccess.getConn().setAutoCommit(false);
				va.save(getWindow());
				vs.save(getWindow());
				DBAccess.getConn().commit();
			} catch (SQLException e) {
				System.err.println("Transaction is being rolled back");
				statusbar.setError(e.getMessage());
				try {
					DBAccess.getConn().rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				return false;
			} finally {
				try {
					DBAccess.getConn().setAutoCommit(true);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		// firstDirty yields -1 for a clean model, so two clean models sum to -2. For example, a
		// clean va (-1) and a vs dirty at row 0 give -1, which is greater than -2 and reports the
		// discard.
		if (va.firstDirty() + vs.firstDirty() > -2) {
			statusbar.setError("Changes have been discarded");
		} else {
			statusbar.setMessage("Done");
		}
		// Rows still dirty here were not saved. Rereading all securities and reselecting sel_vaid
		// replaces them with the stored data, and a dirty split table only needs followVaID, which
		// rereads the splits.
		if (va.firstDirty() > -1)
			va_read(sel_vaid);
		if (vs.firstDirty() > -1) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					followVaID();
				}
			});
		}
		return true;
	}

	/**
	 * Clears both models on the calling thread, reads va on a worker thread, then on the event
	 * thread positions tabVa on the row whose vaid equals goto_vaid or else on row 0, and loads
	 * that row into the form.
	 */
	private void va_read(final int goto_vaid) {
		statusbar.setMessage("Reading securities...");
		va.clear();
		vs.clear();
		Thread worker = new Thread() {
			public void run() {
				va.read();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						tabVa.requestFocusInWindow();
						if (goto_vaid > -1) {
							// A linear search for the requested vaid. If no row matches, the table
							// is not repositioned.
							for (int i = 0; i < va.getRowCount(); i++) {
								VA_Row v = va.getList().get(i);
								if (v.getVaid() == goto_vaid) {
									JDoc.scrollToCenter(tabVa, i, 0);
									break;
								}
							}
						} else if (tabVa.getRowCount() > -1) {
							JDoc.scrollToCenter(tabVa, 0, 0);
						}
						followVaID();
						statusbar.setMessage(va.getRowCount() + " securities read");
					}
				});
			}
		};
		worker.setName("va_read");
		worker.start();
	}

	/**
	 * Checks the selected security first and the selected split second. The split is checked only
	 * when the security passes.
	 */
	private boolean valid() {
		if (validVa() && validVs())
			return true;
		else
			return false;
	}

	private boolean validVa() {
		// Error 1 marks the name field and error 2 marks the option fields. Any failure returns
		// false, even for an error number that marks no field.
		if (!va.isValid(getRow(tabVa))) {
			statusbar.setError(va.getError());
			switch (va.getErrorNo()) {
			case 1: // text
				txVaText.setBorder(red);
				break;
			case 2: // chIntrinsic, cbUnderlying, cbOptionType, txVaStrikeRatio
				chIntrinsic.setBorder(red);
				cbUnderlying.setBorder(red);
				cbOptionType.setBorder(red);
				txVaStrikeRatio.setBorder(red);
				break;
			}
			return false;
		}
		// On success, every border that either error case can turn red is reset to its default.
		txVaText.setBorder(black_tx);
		chIntrinsic.setBorder(black_cb);
		cbUnderlying.setBorder(black_cb);
		cbOptionType.setBorder(black_cb);
		txVaStrikeRatio.setBorder(black_tx);
		return true;
	}

	/**
	 * Checks the split at the current tabVs selection, which is the row being left when called
	 * from changeSelection.
	 */
	private boolean validVs() {
		if (!vs.isValid(getRow(tabVs))) {
			statusbar.setError(vs.getError());
			return false;
		}
		return true;
	}

	private void configure_txVaText() {
		// The name field uses FixedSizeDocument(40). The focus pair snapshots the text on entry
		// and writes it back on exit only when it changed.
		txVaText.setDocument(new FixedSizeDocument(40));
		txVaText.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				oldtext = txVaText.getText();
			}

			public void focusLost(FocusEvent e) {
				set_txVaText();
			}
		});
	}

	private void configure_txVaIdentifier() {
		txVaIdentifier.setDocument(new FixedSizeDocument(20));
		txVaIdentifier.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				oldtext = txVaIdentifier.getText();
			}

			public void focusLost(FocusEvent e) {
				set_txVaIdentifier();
			}
		});
	}

	/**
	 * Needs a selected security, because the model row index goes straight into the list.
	 */
	private void set_txVaText() {
		if (!oldtext.equals(txVaText.getText())) {
			int row = getRow(tabVa);
			VA_Row v = va.getList().get(row);
			// The name is accepted only when va.isNewText approves it. Otherwise the field shows
			// the row's stored name again, so a duplicate never reaches the row.
			if (va.isNewText(txVaText.getText())) {
				v.setVatext(txVaText.getText());
				// oldtext is advanced so that a second call, such as focus-lost after
				// post_recent_changes, does not apply the edit again.
				oldtext = txVaText.getText();
				statusbar.clear();
			} else {
				statusbar.setError(txVaText.getText() + " is a duplicate entry; change has been discarded");
				txVaText.setText(v.getVatext());
			}
			// The row is repainted in both branches, so the table shows either the new name or the
			// restored one.
			va.fireTableRowsUpdated(row, row);
		}
	}

	/**
	 * Copies the identifier into the selected row when it changed, then refreshes column 1 of that
	 * row.
	 */
	private void set_txVaIdentifier() {
		if (!oldtext.equals(txVaIdentifier.getText())) {
			int row = getRow(tabVa);
			VA_Row v = va.getList().get(row);
			v.setVaidentifier(txVaIdentifier.getText());
			va.fireTableCellUpdated(row, 1);
			oldtext = txVaIdentifier.getText();
		}
	}

	/**
	 * Same pattern as the identifier, but for the ticker symbol.
	 */
	private void set_txVaTickerSymbol() {
		if (!oldtext.equals(txVaTickerSymbol.getText())) {
			int row = getRow(tabVa);
			VA_Row v = va.getList().get(row);
			v.setVaTicker(txVaTickerSymbol.getText());
			va.fireTableCellUpdated(row, 1);
			oldtext = txVaTickerSymbol.getText();
		}
	}

	/**
	 * Stores the strike from the text field. Text that BigDecimal can't parse stores zero: an
	 * empty field throws NumberFormatException and yields 0, while "12.5" yields 12.5.
	 */
	private void set_txVaExercise() {
		if (!oldtext.equals(txVaStrike.getText())) {
			int row = getRow(tabVa);
			VA_Row v = va.getList().get(row);
			try {
				v.setVastrike(new BigDecimal(txVaStrike.getText()));
			} catch (NumberFormatException ex) {
				v.setVastrike(BigDecimal.ZERO);
			}
			va.fireTableRowsUpdated(row, row);
			oldtext = txVaStrike.getText();
		}
	}

	/**
	 * Same parsing rule as the strike, applied to the strike ratio, with zero stored on
	 * unparseable text.
	 */
	private void set_txVaStrikeRatio() {
		if (!oldtext.equals(txVaStrikeRatio.getText())) {
			int row = getRow(tabVa);
			VA_Row v = va.getList().get(row);
			try {
				v.setVastrikeratio(new BigDecimal(txVaStrikeRatio.getText()));
			} catch (NumberFormatException ex) {
				v.setVastrikeratio(BigDecimal.ZERO);
			}
			va.fireTableRowsUpdated(row, row);
			oldtext = txVaStrikeRatio.getText();
		}
	}

	private void configure_spVs() {
		tabVs = new JXTable(vs) {
			// Selecting all text when an editor opens means typing replaces the cell's value
			// instead of appending to it.
			public Component prepareEditor(TableCellEditor editor, int row, int column) {
				Component c = super.prepareEditor(editor, row, column);
				if (c instanceof JTextComponent) {
					((JTextComponent) c).selectAll();
				}
				return c;
			}

			public void changeSelection(final int rowIndex, final int columnIndex, final boolean toggle,
					final boolean extend) {
				// Leaving a split row is refused while that row fails vs.isValid, so the user
				// can't move away from an incomplete split.
				if (rowIndex != tabVs.getSelectedRow()) {
					if (!validVs())
						return;
				}
				super.changeSelection(rowIndex, columnIndex, toggle, extend);
			}

			@Override
			public boolean isCellEditable(int rowIndex, int vColIndex) {
				return true;
			}
		};
		tabVs.setName("tabVs");
		tabVs.setSortable(false);
		tabVs.setAutoResizeMode(JXTable.AUTO_RESIZE_LAST_COLUMN);
		// A standard Swing client property that stops cell editing when the table loses focus, so
		// clicking a toolbar button commits the typed value.
		tabVs.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		tabVs.setFillsViewportHeight(true);
		tabVs.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
		tabVs.setCellSelectionEnabled(true);
		KeyListener kl = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				tabbingVs(e);
			}
		};
		tabVs.addKeyListener(kl);
		// Columns 1 and 2 use QuantityRenderer, column 0 edits with a date picker, and column 3
		// edits through cbVaidalt, which lists securities of the same company and type.
		tabVs.getColumnModel().getColumn(1).setCellRenderer(new QuantityRenderer());
		tabVs.getColumnModel().getColumn(2).setCellRenderer(new QuantityRenderer());
		tabVs.getColumnModel().getColumn(0).setCellEditor(new DatePickerCellEditor() {
			@Override
			public boolean isCellEditable(EventObject anEvent) {
				return true;
			}
		});
		tabVs.getColumnModel().getColumn(3).setCellEditor(new JDBComboBoxEditor(cbVaidalt));
		// One listener serves both the row and the column selection models, so Delete Split is
		// re-evaluated on either kind of change.
		VsSelectionListener listener = new VsSelectionListener(tabVs);
		tabVs.getSelectionModel().addListSelectionListener(listener);
		tabVs.getColumnModel().getSelectionModel().addListSelectionListener(listener);
		spVs = new JScrollPane(tabVs);
	}

	private void tabbingVs(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_TAB) {
			int row = tabVs.getSelectedRow();
			int col = tabVs.getSelectedColumn();
			// tab in the last cell of the last row appends a new split
			if (col == 3 && row == vs.getRowCount() - 1) {
				VS_Row v = vs.getList().get(row);
				// A new row needs the last row to be valid and edited, so pressing Tab on an
				// untouched blank row adds nothing.
				if (vs.isValid(row) && v.isDirty()) {
					vs.addEmptyRow(sel_vaid);
					statusbar.setMessage("Done");
				} else {
					statusbar.setError(vs.getError());
				}
			}
		}
	}

	private void configure_cbType() {
		// The blank entry sits at index 0, and the selected index is stored directly as vatyp.
		// That shifts the TYPE names onto codes starting at 1.
		cbType.addItem("");
		for (String s : VA_Row.TYPE)
			cbType.addItem(s);
		cbType.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED && !VAscrolling) {
					int modelRow = getRow(tabVa);
					if (modelRow > -1) {
						VA_Row v = va.getList().get(modelRow);
						// A security that another security uses as its underlying (isCalcBasis)
						// can't become an option. The combo is set back to the stored type.
						if (cbType.getSelectedIndex() == VA_Row.OPTION && va.isCalcBasis(v.getVaid())) {
							statusbar.setError("This is an underlying security of an option and can't be an option itself");
							cbType.setSelectedIndex(v.getVatyp());
						} else if (cbType.getSelectedIndex() != v.getVatyp()) {
							try {
								// Listeners are muted while the split-target list is refilled for
								// the new type and the type-specific controls are switched on or
								// off.
								VAscrolling = true;
								v.setVatyp(cbType.getSelectedIndex());
								populate_cbVaidalt(v);
								enable(v);
							} finally {
								VAscrolling = false;
							}
						}
					}
				}
			}
		});
	}

	private void configure_cbCompany() {
		populate_cbCompany();
		cbCompany.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED && !VAscrolling) {
					int modelRow = getRow(tabVa);
					if (modelRow > -1) {
						VA_Row v = va.getList().get(modelRow);
						// A security that serves as an underlying keeps its company, because
						// populate_cbUnderlying offers only underlyings from the option's own
						// company.
						if (va.isCalcBasis(v.getVaid())) {
							statusbar.setError(
									"This is an underlying security of an option and can't be assigned to a different company");
							cbCompany.setSelectedValue(v.getVcid());
						} else if (cbCompany.getSelectedValue() != v.getVcid()) {
							try {
								VAscrolling = true;
								v.setVcid(cbCompany.getSelectedValue());
								populate_cbVaidalt(v);
								populate_cbUnderlying(v);
								// The old underlying belonged to the previous company, so the
								// calculation basis is reset to 0 and the refilled underlying
								// combo is set to match.
								v.setVacalcbasisid(0);
								cbUnderlying.setSelectedValue(0);
							} finally {
								VAscrolling = false;
							}
						}
					}
				}
			}
		});
	}

	private void configure_cbUnderlying() {
		cbUnderlying.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED && !VAscrolling) {
					int modelRow = getRow(tabVa);
					if (modelRow > -1) {
						VA_Row v = va.getList().get(modelRow);
						// Stores the vaid of the chosen security as the row's calculation basis.
						v.setVacalcbasisid(cbUnderlying.getSelectedValue());
					}
				}
			}
		});
	}

	private void configure_txVaStrike() {
		txVaStrike.setDocument(new DoubleDocument());
		txVaStrike.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				oldtext = txVaStrike.getText();
			}

			public void focusLost(FocusEvent e) {
				set_txVaExercise();
			}
		});
	}

	private void configure_txVaStrikeRatio() {
		txVaStrikeRatio.setDocument(new DoubleDocument());
		txVaStrikeRatio.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				oldtext = txVaStrikeRatio.getText();
			}

			public void focusLost(FocusEvent e) {
				set_txVaStrikeRatio();
			}
		});
	}

	private void configure_txVaTickerSymbol() {
		txVaTickerSymbol.setDocument(new FixedSizeDocument(20));
		txVaTickerSymbol.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				oldtext = txVaTickerSymbol.getText();
			}

			public void focusLost(FocusEvent e) {
				set_txVaTickerSymbol();
			}
		});
	}

	private void configure_cbOptionType() {
		cbOptionType.addItem("");
		for (String s : VA_Row.OPTIONTYPE)
			cbOptionType.addItem(s);
		cbOptionType.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED && !VAscrolling) {
					int modelRow = getRow(tabVa);
					if (modelRow > -1) {
						VA_Row v = va.getList().get(modelRow);
						v.setVaoptiontype(cbOptionType.getSelectedIndex());
					}
				}
			}
		});
	}

	private void configure_cbCurrency() {
		// Currencies are themselves securities, those with vatyp 4. The selected entry's vaid is
		// stored as the row's vavaluta.
		cbCurrency.setSQL("select vatext, vaid from va where vatyp=4 order by vatext");
		cbCurrency.read();
		cbCurrency.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED && !VAscrolling) {
					int modelRow = getRow(tabVa);
					if (modelRow > -1) {
						VA_Row v = va.getList().get(modelRow);
						v.setVavaluta(cbCurrency.getSelectedValue());
					}
				}
			}
		});
	}

	private void configure_chCurrLocked() {
		chCurrLock.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Both check and uncheck events are handled, and valocked follows the checkbox
				// state.
				if (VAscrolling)
					return;
				int modelRow = getRow(tabVa);
				if (modelRow > -1) {
					VA_Row v = va.getList().get(modelRow);
					if (e.getStateChange() == ItemEvent.DESELECTED) {
						v.setValocked(false);
					} else {
						v.setValocked(true);
					}
				}
			}
		});
	}

	private void configure_chTracked() {
		chTrack.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (VAscrolling)
					return;
				int row = getRow(tabVa);
				if (row > -1) {
					VA_Row v = va.getList().get(row);
					if (e.getStateChange() == ItemEvent.DESELECTED) {
						v.setVatracked(false);
					} else {
						v.setVatracked(true);
					}
				}
				// The security row is repainted after the tracking flag changes.
				va.fireTableRowsUpdated(row, row);
			}
		});
	}

	private void configure_chIntrinsic() {
		chIntrinsic.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (VAscrolling)
					return;
				int modelRow = getRow(tabVa);
				if (modelRow > -1) {
					VA_Row v = va.getList().get(modelRow);
					if (e.getStateChange() == ItemEvent.DESELECTED) {
						// The checkbox state is mapped onto the row's vacalculated flag.
						v.setVacalculated(false);
					} else {
						v.setVacalculated(true);
					}
				}
			}
		});
	}

	private void followVaID() {
		// With a selection, copies every field of the selected row into the form while listeners
		// are muted. Without one, it blanks and disables the form.
		int modelRow = getRow(tabVa);
		if (modelRow > -1) {
			// Polls every 100 ms until va holds at least modelRow + 1 rows.
			while (modelRow >= va.getRowCount())
				try {
					System.out.println("sleeping 100");
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} // wait until tabVa's model holds the selected row
			VA_Row v = va.getList().get(modelRow);
			sel_vaid = v.getVaid();
			try {
				VAscrolling = true;
				for (Component c : pVaDetail.getComponents())
					c.setEnabled(true);
				txVaText.setText(v.getVatext());
				cbType.setSelectedIndex(v.getVatyp());
				cbCompany.setSelectedValue(v.getVcid());
				txVaIdentifier.setText(v.getVaidentifier());
				chTrack.setSelected(v.isVatracked());
				cbCurrency.setSelectedValue(v.getVavaluta());
				txVaTickerSymbol.setText(v.getVaTicker());
				enable(v);
				cbOptionType.setSelectedIndex(v.getVaoptiontype());
				// The underlying list is refilled for this row's company before its value is
				// selected, so the stored id can be found in the list.
				populate_cbUnderlying(v);
				cbUnderlying.setSelectedValue(v.getVacalcbasisid());
				txVaStrike.setText(VA_Model.strip(v.getVastrike()) + "");
				txVaStrikeRatio.setText(VA_Model.strip(v.getVastrikeratio()) + "");
				chIntrinsic.setSelected(v.isVacalculated());
				chCurrLock.setSelected(v.isValocked());
				populate_cbVaidalt(v);
				vs.read(v.getVaid());
				// A security without splits gets an empty split bound to sel_vaid, which is
				// already set above, so the split table always has a row to edit.
				if (vs.getRowCount() == 0)
					vs.addEmptyRow(sel_vaid);
				((AbstractTableModel) tabVs.getModel()).fireTableDataChanged();
				aNewVsAction.setEnabled(true);
			} finally {
				VAscrolling = false;
			}
			return;
		}
		try {
			VAscrolling = true;
			for (Component c : pVaDetail.getComponents())
				c.setEnabled(false);
			txVaText.setText("");
			cbType.setSelectedIndex(0);
			cbCompany.setSelectedValue(0);
			txVaIdentifier.setText("");
			chTrack.setSelected(false);
			cbCurrency.setSelectedValue(0);
			cbOptionType.setSelectedIndex(0);
			// Index -1 clears the underlying selection without depending on what the list
			// contains.
			cbUnderlying.setSelectedIndex(-1);
			txVaStrike.setText("");
			txVaStrikeRatio.setText("");
			chIntrinsic.setSelected(false);
			chCurrLock.setSelected(false);
			vs.clear();
			((AbstractTableModel) tabVs.getModel()).fireTableDataChanged();
			aNewVsAction.setEnabled(true);
		} finally {
			VAscrolling = false;
		}
	}

	private void populate_cbVaidalt(VA_Row v) {
		// Offers as split targets all securities with the same company and type. The SQL is built
		// from two ints, so no quoting is involved.
		cbVaidalt.setSQL("select vatext, vaid from va where vcid=" + v.getVcid() + " and vatyp=" + v.getVatyp()
				+ " order by vatext");
		cbVaidalt.read();
	}

	public void populate_cbCompany() {
		// Keeps the current selection, rereads the list, and selects the same company again.
		int vcid = cbCompany.getSelectedValue();
		cbCompany.setSQL("select vctext, vcid from vc order by vctext");
		// The previous VAscrolling value is restored instead of forcing false, so a call inside an
		// already muted block does not end that muting early.
		boolean old = VAscrolling;
		VAscrolling = true;
		try {
			cbCompany.read();
			if (vcid > -1)
				cbCompany.setSelectedValue(vcid);
		} finally {
			VAscrolling = old;
		}
	}

	// option fields for type 2, currency lock for type 4
	private void enable(VA_Row v) {
		// Each control is switched from the row's current type on every call, so changing the type
		// both enables and disables.
		cbOptionType.setEnabled(v.getVatyp() == VA_Row.OPTION);
		cbUnderlying.setEnabled(v.getVatyp() == VA_Row.OPTION);
		txVaStrike.setEnabled(v.getVatyp() == VA_Row.OPTION);
		txVaStrikeRatio.setEnabled(v.getVatyp() == VA_Row.OPTION);
		chIntrinsic.setEnabled(v.getVatyp() == VA_Row.OPTION);
		chCurrLock.setEnabled(v.getVatyp() == VA_Row.CURRENCY);
	}

	private void populate_cbUnderlying(VA_Row v) {
		// Candidate underlyings are securities of the same company that are not options and are
		// not the security itself. For vaid 17 in company 3, the clause reads "where vcid=3 and
		// vatyp<>2 and vaid<>17".
		cbUnderlying.setSQL("select vatext, vaid from va where vcid=" + v.getVcid() + " and vatyp<>2"
				+ " and vaid<>" + v.getVaid() + " order by vatext");
		cbUnderlying.read();
	}

	////////////////////////////////////////////////////////////////
	// Actions
	////////////////////////////////////////////////////////////////

	class SaveAllAction extends ActionItem {
		public SaveAllAction() {
			super("Save", "Save all changes", "crystal_project/actions/filesave.png");
		}

		public void actionPerformed(ActionEvent e) {
			// Setting SaveNow before saveAll skips the save prompts and goes straight to the
			// transaction.
			post_recent_changes();
			if (valid()) {
				AbstractModel.setSaveNow(true);
				saveAll();
			}
		}
	}

	/**
	 * The focus-lost listeners would fire only after an action or close had already run, so the
	 * field that owns focus is written into the row now. Only one field can own focus, hence the
	 * else-if chain.
	 */
	private void post_recent_changes() {
		if (txVaText.isFocusOwner())
			set_txVaText();
		else if (txVaIdentifier.isFocusOwner())
			set_txVaIdentifier();
		else if (txVaTickerSymbol.isFocusOwner())
			set_txVaTickerSymbol();
		else if (txVaStrike.isFocusOwner())
			set_txVaExercise();
		else if (txVaStrikeRatio.isFocusOwner())
			set_txVaStrikeRatio();
		// Stopping the split cell editor commits its value into vs before validation or saving.
		if (tabVs.getCellEditor() != null)
			tabVs.getCellEditor().stopCellEditing();
	}

	class ImportAction extends ActionItem {
		public ImportAction() {
			super("Import", "Import securities from documents", "crystal_project/actions/ark_extract.png");
		}

		/**
		 * Saves pending work, then imports every bz text from accounts with koart 'P' whose summed
		 * quantity is not negative and which doesn't already exist as a security name.
		 */
		public void actionPerformed(ActionEvent e) {
			post_recent_changes();
			if (valid()) {
				saveAll();
				int i = tabVa.getSelectedRow();
				String s = "select bz.bztext, sum(bz.bzmenge) from bz, ko where bz.koid=ko.koid and ko.koart='P' and bz.bztext not in (select vatext from va) group by bz.bztext having sum(bz.bzmenge)>=0";
				int count = 0;
				ResultSet rs = DBAccess.getResult(s);
				try {
					while (rs.next()) {
						// Each result becomes an unsaved VA_Row with a fresh key. Inserting every
						// one at i + 1 reverses their order: with row 4 selected and results A
						// then B, A goes to 5 and B then takes 5, which pushes A to 6.
						VA_Row v = new VA_Row(DBAccess.getKey());
						v.setVatext(rs.getString(1));
						v.setOnDisk(false);
						va.getList().add(i + 1, v);
						count++;
					}
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				// The imported rows are saved right away without a prompt.
				AbstractModel.setSaveNow(true);
				saveAll();
				((AbstractTableModel) tabVa.getModel()).fireTableDataChanged();
				JDoc.scrollToCenter(tabVa, i + 1, 0);
				followVaID();
				txVaText.requestFocusInWindow();
				if (count == 0)
					statusbar.setMessage("No new security found for import");
				else if (count == 1)
					statusbar.setMessage("1 new security imported");
				else
					statusbar.setMessage(count + " new securities imported");
			}
		}
	}

	class NewVaAction extends ActionItem {
		public NewVaAction() {
			super("New Security", "Create a new security", "crystal_project/actions/window_new.png");
		}

		public void actionPerformed(ActionEvent e) {
			post_recent_changes();
			if (valid()) {
				// The current row is saved before the blank security is inserted after it. With no
				// selection, i is -1 and the new row lands at index 0.
				saveAll();
				int i = tabVa.getSelectedRow();
				VA_Row v = new VA_Row(DBAccess.getKey());
				// The new row is marked as not on disk.
				v.setOnDisk(false);
				va.getList().add(i + 1, v);
				((AbstractTableModel) tabVa.getModel()).fireTableDataChanged();
				JDoc.scrollToCenter(tabVa, i + 1, 0);
				followVaID();
				aDelVaAction.setEnabled(true);
				txVaText.requestFocusInWindow();
				statusbar.setMessage("New security");
			}
		}
	}

	class CompaniesAction extends ActionItem {
		public CompaniesAction() {
			super("Edit Companies...", "Edit groups/companies...");
			setEnabled(true);
		}

		public void actionPerformed(ActionEvent e) {
			post_recent_changes();
			// The companies editor opens only after pending changes are saved. Once setVisible
			// returns, the securities are reread with sel_vaid kept.
			if (saveAll()) {
				JCompanies companies = new JCompanies((JSecurities) thisWindow,
						cbCompany.getSelectedValue());
				companies.setVisible(true);
				va_read(sel_vaid);
			}
		}
	}

	class DelVaAction extends ActionItem {
		public DelVaAction() {
			super("Delete Security", "Delete the selected security", "crystal_project/actions/view_remove.png");
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			statusbar.clear();
			// The view row is used as the model index, which holds because sorting is off in
			// tabVa. canDelete is checked before the confirmation prompt.
			int row = tabVa.getSelectedRow();
			if (!va.canDelete(row)) {
				statusbar.setError(va.getError());
				return;
			}
			int answer = JOptionPane.showConfirmDialog(JSecurities.thisWindow,
					"Do you really want to delete the selected security?", "Confirmation", JOptionPane.YES_NO_OPTION);
			if (answer == JOptionPane.YES_OPTION) {
				// The splits of the selected security are removed before the security itself.
				vs.deleteVa(sel_vaid);
				va.delete(row);
				// The same index is reselected, which is now the next security. If the last one
				// was deleted, the new last row is selected instead: with 5 rows, deleting row 4
				// leaves 4 rows and selects row 3. With no rows left nothing is selected, and
				// followVaID blanks the form.
				if (row < va.getRowCount())
					tabVa.setRowSelectionInterval(row, row);
				else if (va.getRowCount() > 0) {
					row = va.getRowCount() - 1;
					tabVa.setRowSelectionInterval(row, row);
				}
				followVaID();
				statusbar.setMessage("Security deleted");
			} else {
				statusbar.setMessage("Security not deleted");
			}
		}
	}

	class CloseAction extends ActionItem {
		public CloseAction() {
			super("Close", "Close window", "crystal_project/actions/agt_stop.png");
			setEnabled(true);
		}

		public void actionPerformed(ActionEvent e) {
			// Same path as the frame's close box.
			close();
		}
	}

	class NewVsAction extends ActionItem {
		public NewVsAction() {
			super("New Split", "Add a new split", "crystal_project/actions/insert_table_row.png");
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			// When splits exist, the selected one must be valid before another is added.
			if (vs.getRowCount() > 0) {
				int row = getRow(tabVs);
				if (!vs.isValid(row)) {
					statusbar.setError(vs.getError());
					tabVs.requestFocusInWindow();
					return;
				}
			}
			// The empty split is appended for sel_vaid, then selected at column 0 with focus in
			// the table so editing can start at once.
			vs.addEmptyRow(sel_vaid);
			int index = vs.getRowCount() - 1;
			JDoc.scrollToCenter(tabVs, index, 0);
			tabVs.requestFocusInWindow();
			tabVs.changeSelection(index, 0, false, false);
			statusbar.setMessage("New split created");
		}
	}

	class DelVsAction extends ActionItem {
		public DelVsAction() {
			super("Delete Split", "Delete the selected split", "crystal_project/actions/delete_table_row.png");
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			// Cancelling drops a half-typed value instead of committing it. Selection switches to
			// whole rows during the prompt and back to cells afterwards, whatever the answer.
			if (tabVs.getCellEditor() != null)
				tabVs.getCellEditor().cancelCellEditing();
			tabVs.setCellSelectionEnabled(false);
			tabVs.setRowSelectionAllowed(true);
			statusbar.clear();
			int answer = JOptionPane.showConfirmDialog(JSecurities.thisWindow,
					"Do you really want to delete the selected split?", "Confirmation", JOptionPane.YES_NO_OPTION);
			if (answer == JOptionPane.YES_OPTION) {
				// vs.delete returns false when nothing was removed, and the status bar says so.
				if (vs.delete(tabVs.getSelectedRow())) {
					statusbar.setMessage("Split deleted");
				} else {
					statusbar.setMessage("Nothing deleted");
				}
			}
			tabVs.setCellSelectionEnabled(true);
		}
	}

	class VsSelectionListener implements ListSelectionListener {
		JTable table;

		VsSelectionListener(JTable table) {
			this.table = table;
		}

		/**
		 * Enables Delete Split only while a split row is selected. Adjusting events are skipped,
		 * so each completed selection is handled once.
		 */
		public void valueChanged(ListSelectionEvent e) {
			if (e.getValueIsAdjusting())
				return; // ignore intermediate events
			aDelVsAction.setEnabled(tabVs.getSelectedRow() > -1);

		}
	}
}

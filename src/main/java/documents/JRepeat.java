package documents;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import valrono.ActionItem;
import valrono.AmountRenderer;
import valrono.DBAccess;
import valrono.OrientationListener;
import valrono.Prefs;
import valrono.StatusBar;

import org.jdesktop.swingx.JXTable;

@SuppressWarnings("serial")
public class JRepeat extends JDialog {

	/**
	 * The single open instance. close() and the Prefs calls use it, and close() sets it back to
	 * null.
	 */
	static JRepeat thisWindow = null;

	BLwiz_Model rpBL = new BLwiz_Model();
	static JXTable tab;
	JScrollPane sp;
	StatusBar statusbar;
	String mdid = "";
	int dupl = 0;

	GotoDocAction aGotoDocAction = new GotoDocAction();
	RepeatOneAction aRepeatOneAction = new RepeatOneAction();
	RepeatToHereAction aRepeatToHereAction = new RepeatToHereAction();
	CloseAction aCloseAction = new CloseAction();

	public JRepeat(Frame owner, String mdid, final int blid) {
		super(owner, true);
		this.mdid = mdid;
		thisWindow = this;

		setSize(800, 500);
		setTitle("Repeat documents");
		setName("JRepeat");
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				JRepeat.close();
			}
		});

		FormLayout layout = new FormLayout("fill:75dlu:grow", "p, 2dlu, fill:50dlu:grow");
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		CellConstraints cc = new CellConstraints();
		builder.addTitle("Select documents to repeat", cc.xy(1, 1));

		rpBL.read(mdid);
		configure_sp();

		// set the selection on the actual blid
		for (int i = 0; i < rpBL.getRowCount(); i++) {
			BLwiz_Row r = rpBL.getList().get(i);
			if (blid == r.getBlid()) {
				// Preselects and centres the row of the document the dialog was opened for.
				tab.getSelectionModel().setSelectionInterval(i, i);
				JDoc.scrollToCenter(tab, i, 0);
			}
		}
		builder.add(sp, cc.xy(1, 3));
		add(builder.getPanel(), BorderLayout.CENTER);

		JToolBar tb = new JToolBar();
		tb.setName("main");

		// change default to vertical orientation
		tb.addPropertyChangeListener(new OrientationListener());

		aRepeatOneAction.add(tb);
		aRepeatToHereAction.add(tb);
		tb.addSeparator();
		aGotoDocAction.add(tb);
		aCloseAction.add(tb);
		add(tb, BorderLayout.EAST);
		// Done after the listener is attached, so the listener sees the change.
		tb.setOrientation(JToolBar.VERTICAL);

		statusbar = new StatusBar();
		add(statusbar, BorderLayout.SOUTH);

		statusbar.setMessage(rpBL.getRowCount() + " documents");
		// Restores the bounds stored under the name "JRepeat".
		Prefs.getWindow(thisWindow, thisWindow.getName());

		setLocationRelativeTo(owner);

	}

	public static void close() {
		Prefs.putWindow(thisWindow, thisWindow.getName());
		thisWindow.dispose();
		thisWindow = null;
	}

	private void configure_sp() {
		tab = new JXTable(rpBL);
		tab.setName("tab");
		tab.setSortable(false);
		tab.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

		tab.getColumnModel().getColumn(5).setCellRenderer(new AmountRenderer());

		tab.getColumnModel().getColumn(0).setPreferredWidth(70);
		tab.getColumnModel().getColumn(1).setPreferredWidth(130);
		tab.getColumnModel().getColumn(2).setPreferredWidth(70);
		tab.getColumnModel().getColumn(3).setPreferredWidth(70);
		tab.getColumnModel().getColumn(4).setPreferredWidth(70);
		tab.getColumnModel().getColumn(5).setPreferredWidth(70);

		// no multiline selections
		tab.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		tab.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// doubleclick -> goto editor
				if (e.getClickCount() == 2) {
					gotorepeat();
				}
			}
		});
		tab.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Skips intermediate events while a selection is still being dragged.
				if (e.getValueIsAdjusting()) {
					return;
				}
				int[] rows = tab.getSelectedRows();
				// Both repeat actions read the selected row directly, so they stay disabled while
				// nothing is selected.
				aRepeatOneAction.setEnabled(rows.length > 0);
				aRepeatToHereAction.setEnabled(rows.length > 0);
			}
		});

		sp = new JScrollPane(tab);
	}

	/**
	 * Returns -1 when no row is selected. Otherwise it returns the model index.
	 */
	private int getRow(JTable tab) {
		if (tab.getSelectedRow() == -1) {
			return -1;
		}
		return tab.convertRowIndexToModel(tab.getSelectedRow());
	}

	private void gotorepeat() {
		Thread worker = new Thread() {
			public void run() {
				try {
					// setCursor belongs to the dialog and close to JRepeat, because Thread has
					// neither method.
					setCursor(new Cursor(Cursor.WAIT_CURSOR));
					statusbar.setMessage("Selecting documents...");
					int row = getRow(tab);
					int blid = -1;
					if (row > -1) {
						BLwiz_Row r = rpBL.getList().get(row);
						blid = r.getBlid();
					}
					// change to new document
					JDoc.getWindow().gotorepeat(blid);
					close();
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}

			}
		};
		worker.start();
	}

	private void duplicateTo(final Date to) {
		Thread worker = new Thread() {
			/**
			 * Get next date of first entry in table
			 * 
			 * @return Date
			 */
			private Date topdate() {
				return rpBL.getList().get(0).getNext();
			}

			public void run() {

				// persist the window to get original size and position
				Prefs.putWindow(thisWindow, thisWindow.getName());

				// Shows an empty model while rpBL is cleared and reread on every pass. rpBL comes
				// back after the loop.
				tab.setModel(new DefaultTableModel());

				// keep duplicating, because the first line gets new dates and
				// moves out of the duplication range
				while (topdate().getTime() <= to.getTime()) {
					BLwiz_Row r = rpBL.getList().get(0);
					// a document that could not be duplicated keeps its date: stop here
					if (!duplicateOne(r.getBlid()))
						break;
					rpBL.clear();
					rpBL.read(mdid);

				}
				tab.setModel(rpBL);
				// Setting a model rebuilds the columns, so the amount renderer for column 5 has to
				// be attached again.
				tab.getColumnModel().getColumn(5).setCellRenderer(new AmountRenderer());
				// Re-applies the size and position stored at the start of run().
				Prefs.getWindow(thisWindow, thisWindow.getName());
				JDoc.getWindow().followMdID(-1, -1);
			}

		};
		worker.start();
	}

	/**
	 * Duplicate one line: create BL from BL of same doc id. Copy BZ.
	 * 
	 * @param blid
	 * @return false when the document was not duplicated; the status bar says why
	 */
	private boolean duplicateOne(int blid) {
		// Counts calls since the calling action reset it to 0. The total is shown at the end.
		dupl++;
		try {
			// read actual line
			ResultSet rs = DBAccess
					.getResult("select {fn TIMESTAMPADD( SQL_TSI_MONTH, blwdh, bldat)} as \"next\", "
							+ "        mdid, bltext, blwdh, blwdhkonst, blvaluta, version "
							+ "   from bl where blid=" + blid);
			BL_Model bl = new BL_Model();
			int nextBlid;
			if (rs.next()) {
				// get next blid for update of bz
				nextBlid = DBAccess.getKey();
				BL_Row doc = new BL_Row(nextBlid, 0, rs.getInt("mdid"), rs.getDate("next"), rs.getString("bltext"),
						rs.getInt("blwdh"), rs.getBoolean("blwdhkonst"), ' ', rs.getInt("blvaluta"), "", BigDecimal.ZERO,
						"");
				doc.setOnDisk(false);
				doc.setDirty(true);
				bl.getList().add(doc);
			} else {
				// Returns before auto-commit is changed, so nothing needs rolling back here.
				statusbar.setError("Selected document not available.");
				return false;
			}

			// Groups the new BL row, the reset of the old row and the copied BZ lines in one
			// transaction. On a SQLException it is rolled back below. Setting auto-commit back to
			// true in the finally block commits whatever is still pending, as JDBC specifies.
			DBAccess.getConn().setAutoCommit(false);
			// save BL
			bl.save(thisWindow);
			// clear repeat BL of this document
			boolean cleared = DBAccess.execute("update bl set blwdh=null, blwdhkonst=false, version=" + (rs.getInt("version") + 1)
					+ " where blid=" + blid);
			// read doc lines
			BZ_Model bz = new BZ_Model();
			bz.read(blid);
			for (int i = 0; i < bz.getRowCount(); i++) {
				BZ_Row item = bz.getList().get(i);
				// A line marked as not on disk, with a fresh key and version 0, is stored as a new
				// line under nextBlid. The source line is left as it was.
				item.setOnDisk(false);
				// get new key
				item.setBzID(DBAccess.getKey());
				item.setVersion(0);
				item.setBlID(nextBlid);
				// if not constant
				if (!rs.getBoolean("blwdhkonst")) {
					item.setBzBetrag(BigDecimal.ZERO);
					item.setBzMenge(BigDecimal.ZERO);
				}
			}
			// save the bz with changed data and new keys
			bz.save(thisWindow);
			// the saves print their errors and leave the rows that failed dirty
			if (!cleared || bl.firstDirty() > -1 || bz.firstDirty() > -1)
				throw new SQLException("Document not duplicated: " + rs.getString("bltext"));

		} catch (SQLException e) {
			e.printStackTrace();
			System.err.println("Transaction is being rolled back");
			try {
				DBAccess.getConn().rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			statusbar.setError(e.getMessage());
			return false;
		} finally {

			try {
				DBAccess.getConn().setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		statusbar.setMessage(dupl + " documents duplicated.");
		return true;
	}

	class GotoDocAction extends ActionItem {
		public GotoDocAction() {
			super("Edit", "Edit document", "crystal_project/actions/edit.png");
		}

		public void actionPerformed(ActionEvent e) {
			gotorepeat();
		}
	}

	class RepeatOneAction extends ActionItem {
		public RepeatOneAction() {
			super("Repeat one", "Repeat selected document", "crystal_project/actions/1day.png");
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			dupl = 0;
			int row = tab.convertRowIndexToModel(tab.getSelectedRow());
			BLwiz_Row r = rpBL.getList().get(row);
			duplicateOne(r.getBlid());
			rpBL.clear();
			rpBL.read(mdid);
			// Clearing the selection disables both repeat actions through the selection listener.
			tab.clearSelection();
			JDoc.getWindow().followMdID(-1, -1);
		}
	}

	class RepeatToHereAction extends ActionItem {
		public RepeatToHereAction() {
			super("Repeat to here", "Repeat all to seleced date", // hint
					"crystal_project/actions/7days.png");
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			dupl = 0;
			int row = tab.convertRowIndexToModel(tab.getSelectedRow());
			BLwiz_Row r = rpBL.getList().get(row);
			// The selected row's next date is the upper limit. Every document due on or before it
			// is repeated.
			duplicateTo(r.getNext());
		}
	}

	class CloseAction extends ActionItem {
		public CloseAction() {
			super("Close", "Close window", "crystal_project/actions/agt_stop.png");
			setEnabled(true);
		}

		public void actionPerformed(ActionEvent e) {
			close();
		}
	}

}

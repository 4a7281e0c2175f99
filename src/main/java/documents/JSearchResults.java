/*
 * Lists the rows that Search_Model reads for an SQL condition string, lets the user jump from a
 * selected row to its item in the main document window, and offers a bulk rename of document
 * header texts. The static thisWindow holds the open instance: getWindow exposes it, and close
 * stores the window's size and position through Prefs before disposing it and clearing the field.
 * refresh reads on a background thread and reports either the row count or the error in the status
 * bar. refresh(String, String) first swaps in a new condition and title.
 */
package documents;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import valrono.ActionItem;
import valrono.AmountRenderer;
import valrono.DBAccess;
import valrono.OrientationListener;
import valrono.Prefs;
import valrono.QuantityRenderer;
import valrono.StatusBar;

import org.jdesktop.swingx.JXTable;

@SuppressWarnings("serial")
public class JSearchResults extends JFrame {

	/**
	 * Each constructor call overwrites this field, so getWindow and close always act on the most
	 * recently created window.
	 */
	static JSearchResults thisWindow = null;
	Search_Model search = new Search_Model();
	JXTable tab;
	JScrollPane sp;
	StatusBar statusbar;
	int dupl = 0;
	JLabel labTitle = new JLabel("Title");
	/**
	 * Passed to search.read on every refresh; it is replaced only through setCondition.
	 */
	String condition = "";

	CloseAction aCloseAction = new CloseAction();
	GotoAction aGotoAction = new GotoAction();
	ReplaceAction aReplaceAction = new ReplaceAction();

	public JSearchResults(Frame owner, String condition, String title) {
		thisWindow = this;

		setSize(900, 400);
		setTitle("Search Results");
		setName("JSearchResults");
		// The default close is disabled so that closing the window goes through close(), which
		// saves the window geometry before disposing.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});

		this.condition = condition;
		labTitle.setText(title);

		FormLayout layout = new FormLayout("fill:75dlu:grow", "p, 2dlu, fill:50dlu:grow");
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		CellConstraints cc = new CellConstraints();

		builder.add(labTitle, cc.xy(1, 1));
		configure_sp();
		builder.add(sp, cc.xy(1, 3));

		add(builder.getPanel(), BorderLayout.CENTER);

		JToolBar tb = new JToolBar();

		// change default to vertical orientation
		tb.addPropertyChangeListener(new OrientationListener());

		tb.setName("Main");
		aGotoAction.add(tb);
		aReplaceAction.add(tb);
		tb.addSeparator();
		aCloseAction.add(tb);
		add(tb, BorderLayout.EAST);
		tb.setOrientation(JToolBar.VERTICAL);

		statusbar = new StatusBar();
		add(statusbar, BorderLayout.SOUTH);

		// The first read starts on a worker thread, so the constructor returns before any rows
		// arrive. Prefs.getWindow runs after setSize, so any geometry it restores takes
		// precedence.
		refresh();
		Prefs.getWindow(thisWindow, thisWindow.getName());
	}

	public void close() {
		Prefs.putWindow(thisWindow, thisWindow.getName());
		thisWindow.dispose();
		thisWindow = null;
	}

	public final static JSearchResults getWindow() {
		return thisWindow;
	}

	/**
	 * The order matters: the model is cleared and the new condition set before the reread starts,
	 * so old rows do not stay visible under the new title.
	 */
	public void refresh(String newCondition, String newTitle) {
		setCondition(newCondition);
		labTitle.setText(newTitle);
		requestFocus();
		refresh();
	}

	public void refresh() {
		Thread worker = new Thread() {
			public void run() {
				statusbar.setMessage("Reading items...");
				try {
					// setCursor resolves to the frame, because Thread has no such method; the
					// finally block resets the cursor whether or not the read fails.
					setCursor(new Cursor(Cursor.WAIT_CURSOR));
					search.read(condition);
					statusbar.setMessage(search.getRowCount() + " items");
				} catch (Exception e) {
					// Any exception from the read is shown only as its message in the status bar.
					statusbar.setError(e.getMessage());
				} finally {
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			}
		};
		worker.setName("jsearchresults refresh");
		worker.start();
	}

	public void setCondition(String newCondition) {
		condition = newCondition;
		search.clear();
	}

	private void configure_sp() {
		tab = new JXTable(search);
		tab.setName("tab");
		tab.setSortable(false);
		tab.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

		// These renderer indices assume that Search_Model's column 2 holds a quantity and its
		// column 5 an amount.
		tab.getColumnModel().getColumn(2).setCellRenderer(new QuantityRenderer());
		tab.getColumnModel().getColumn(5).setCellRenderer(new AmountRenderer());

		tab.getColumnModel().getColumn(0).setPreferredWidth(60);
		tab.getColumnModel().getColumn(1).setPreferredWidth(100);
		tab.getColumnModel().getColumn(2).setPreferredWidth(60);
		tab.getColumnModel().getColumn(3).setPreferredWidth(100);
		tab.getColumnModel().getColumn(4).setPreferredWidth(100);
		tab.getColumnModel().getColumn(5).setPreferredWidth(60);

		// no multiline selections
		tab.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		tab.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// doubleclick -> goto editor
				if (e.getClickCount() == 2 && e.getModifiers() == InputEvent.BUTTON1_MASK) {
					gotosearch();
				}
			}
		});
		tab.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events while the selection is still moving are skipped; Goto is
				// enabled only while a row is selected.
				if (e.getValueIsAdjusting()) {
					return;
				}
				int[] rows = tab.getSelectedRows();
				aGotoAction.setEnabled(rows.length > 0);
			}
		});

		sp = new JScrollPane(tab);
	}

	private void gotosearch() {
		Thread worker = new Thread() {
			public void run() {
				int row = tab.convertRowIndexToModel(tab.getSelectedRow());
				if (row > -1) {
					// Sorting is disabled in configure_sp, so the view index used here equals the
					// model index computed above.
					Search_Row r = search.getList().get(tab.getSelectedRow());
					// Opens the row's document in the main window, using its blid, its bzid and
					// its bldat.
					JDoc.getWindow().gotosearch(r.getBlid(), r.getBzid(), r.getBlDat());
				}
			}
		};
		worker.start();
	}

	class CloseAction extends ActionItem {
		public CloseAction() {
			super("Close", "Close window", "crystal_project/actions/agt_stop.png");
		}

		public void actionPerformed(ActionEvent e) {
			close();
		}
	}

	class GotoAction extends ActionItem {
		public GotoAction() {
			super("Goto", "Goto item", "open_icon_library/actions/go-next-use.png");
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			gotosearch();
		}
	}

	class ReplaceAction extends ActionItem {
		public ReplaceAction() {
			super("Search and Replace...", "Search and Replace", "crystal_project/actions/agt_update-product.png");
		}

		public void actionPerformed(ActionEvent e) {
			// The search field is prefilled with the current title text, which the user can edit.
			JTextField search = new JTextField(thisWindow.labTitle.getText());
			JTextField replace = new JTextField();
			final Object[] message = { "Search: ", search, "Replace: ", replace };
			int option = JOptionPane.showConfirmDialog(thisWindow, message, "Search and Replace",
					JOptionPane.OK_CANCEL_OPTION);
			if (option == JOptionPane.OK_OPTION) {
				// If either field is empty, the dialog closes without any change or message.
				if (!search.getText().isEmpty() && !replace.getText().isEmpty()) {
					String searchText = search.getText();
					String replaceText = replace.getText();
					try {
						String count = "0";
						// Counts only headers whose whole bltext equals the search text. If no row
						// comes back, count stays "0"; a count of "3" yields "Do you want to
						// replace 3 document headers?".
						PreparedStatement ps = DBAccess.getConn().prepareStatement(
								"select count(blid) from bl where bltext=?");
						try {
							ps.setString(1, searchText);
							ResultSet rs = ps.executeQuery();
							if (rs.next()) {
								count = rs.getString(1);
							}
							rs.close();
						} finally {
							ps.close();
						}
						option = JOptionPane.showConfirmDialog(thisWindow,
								"Do you want to replace :count document headers?".replace(":count", count),
								"Search and Replace", JOptionPane.OK_CANCEL_OPTION);
						if (option == JOptionPane.OK_OPTION) {
							// Replaces the whole bltext on exact matches only and increments
							// version on each changed row.
							PreparedStatement upd = DBAccess.getConn().prepareStatement(
									"update bl set bltext=?, version=version+1 where bltext=?");
							try {
								upd.setString(1, replaceText);
								upd.setString(2, searchText);
								upd.executeUpdate();
							} finally {
								upd.close();
							}
							// Rereads with the unchanged condition, so the list reflects the
							// renamed headers.
							refresh();
						}
					} catch (SQLException ex) {
						// An SQL error from either statement only reaches the status bar; each
						// statement has already been closed in its own finally block.
						statusbar.setError(ex.getMessage());
					}
				}
			}
		}
	}
}

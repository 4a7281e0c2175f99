/*
 * Modal dialog that lists members from MD_Model in an editable JXTable, with a vertical toolbar
 * for new, delete, breakup, save and close. saveAll writes edits in one transaction and rereads
 * the model. It runs when the selection moves to another row, before a new row is added, and on
 * close. Whether any member has transfers decides which columns are editable and which actions are
 * enabled. Deleting a member runs a chain of SQL statements on a worker thread inside one
 * transaction. Breakup opens JBreakup after confirmation. If anything was saved, close() tells the
 * owning JDoc to follow the database.
 */
package members;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import documents.FixedSizeCellEditor;
import documents.JDoc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.sql.SQLException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

import valrono.AbstractModel;
import valrono.ActionItem;
import valrono.AmountRenderer;
import valrono.DBAccess;
import valrono.OrientationListener;
import valrono.Prefs;
import valrono.StatusBar;

import org.jdesktop.swingx.JXTable;

import securities.JDBComboBox;
import securities.JDBComboBoxEditor;

public class JMembers extends JDialog {
	/**
	 * Static handle returned by getWindow and used as the owner passed to JBreakup. close() sets
	 * it to null.
	 */
	static JMembers thisWindow=null;
	Frame owner;
	StatusBar	statusbar;
	
	MD_Model	md;
	JXTable tabMd;
	JScrollPane sp;

	/**
	 * Set to true as soon as md.save runs, even if the save then fails. close() reads it to decide
	 * whether JDoc must refresh.
	 */
	private boolean changed = false;
	private boolean hasTransfers;
	
	/**
	 * Lists the ko rows of the selected member. It is refilled whenever the selected row changes.
	 */
	JDBComboBox cbMdTransKoID = new JDBComboBox();
	
	NewMdAction				aNewMdAction		= new NewMdAction();
	DelMdAction				aDelMdAction		= new DelMdAction();
	SaveAllAction			aSaveAllAction		= new SaveAllAction();
	BreakupAction			aBreakupAction		= new BreakupAction();
	CloseAction				aCloseAction		= new CloseAction();
	
	
//MEMBERS
		public JMembers(Frame owner) {
			super(owner, true);
			thisWindow=this;
			this.owner=owner;
			setSize(500,250);
			setTitle("Members");
			setName("JMembers");
			
			// The model is read before the table is built, because configure_spMd wraps md in the
			// JXTable.
			md=new MD_Model();
			md.read();
			
		//prefs
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					close();
				}
			});
			
//Form
			FormLayout       layout  = new FormLayout(
					"fill:75dlu:grow", "fill:50dlu:grow");
			
			PanelBuilder builder = new PanelBuilder(layout);
			builder.setDefaultDialogBorder();
			
			CellConstraints cc = new CellConstraints();
			// configure_spMd must run first, since populate_cbMdTransKoID reads tabMd. No row is
			// selected yet, so the combo stays empty at this point.
			configure_spMd();
			populate_cbMdTransKoID();
			builder.add(sp, cc.xy(1, 1));
			add(builder.getPanel(), BorderLayout.CENTER);
			
//toolbar
			JToolBar tb = new JToolBar();
			tb.setName("Members");
			tb.addPropertyChangeListener(new OrientationListener());
			aNewMdAction	.add(tb);
			aDelMdAction	.add(tb);
			aBreakupAction	.add(tb);
			tb.addSeparator();
			aSaveAllAction	.add(tb);
			tb.addSeparator();
			aCloseAction	.add(tb);
			add(tb, BorderLayout.EAST);
			tb.setOrientation(JToolBar.VERTICAL);
			updateButtons();

//statusbar
			statusbar=new StatusBar();
			add(statusbar, BorderLayout.SOUTH);
			// The row count is read after md.read in the constructor.
			statusbar.setMessage(md.getRowCount() + " member(s) read");
			
	//exit
			Prefs.getWindow(thisWindow, thisWindow.getName());
			setLocationRelativeTo(owner);

		}
		
		private void populate_cbMdTransKoID() {
			// The view index is used directly as a list index. This matches the model because the
			// table is set not sortable.
			int sel=tabMd.getSelectedRow();
			if (sel>-1) {
				// The SQL lists ko rows with koart 'V' that belong to this member. Each entry
				// shows konr and kotext joined by two spaces, keeps koid as its value, and is
				// ordered by konr.
				MD_Row m = md.getList().get(sel);
			//SQL for cbMdTransKoID
				cbMdTransKoID.setSQL(
					"select konr || '  ' || kotext, koid from ko where koart='V' and mdid="
					+m.getMdID()
					+ " order by konr");
				cbMdTransKoID.read();
			}
		}
		
		public static final JMembers getWindow() {
			return thisWindow;
		}		
		
		/**
		 * Any open cell edit is committed first. The window closes only when saveAll returns true,
		 * so an invalid row or a failed save keeps it open.
		 */
		public void close() {
			post_recent_changes();
			if (saveAll()) {
				Prefs.putWindow(thisWindow, thisWindow.getName());
				thisWindow.dispose();
				thisWindow=null;
				if (changed) {
					((JDoc)owner).followDB();
					((JDoc)owner).filter.toView();
					((JDoc)owner).followMdID(-1, -1);
				}
			}
		}

	//complete isEditing
		private void post_recent_changes() {
			// stopCellEditing pushes the editor's value into the model, so the dirty checks and
			// the save see it.
			if (tabMd.getCellEditor() != null) tabMd.getCellEditor().stopCellEditing();
		}
		
		public boolean saveAll() {
			// saveNow is a shared static flag. SaveAllAction sets it to skip the question;
			// otherwise askSave asks the user. The flag is reset right away, so the next save asks
			// again.
			if (!AbstractModel.getSaveNow()) AbstractModel.setSaveNow(md.askSave(getWindow()));
			
			if (AbstractModel.getSaveNow()) {
				AbstractModel.setSaveNow(false);
				// An invalid selected row stops the save. validMd has already shown the error.
				if (!validMd()) return false;
				//main
				try {
					// Save and reread run in one transaction. On SQLException, also a row the
					// database rejected, it is rolled back, the error shows and false keeps the
					// edits and the window; autocommit is restored in either case.
					DBAccess.getConn().setAutoCommit(false);
					md.save(getWindow());
					changed = true;
					// md.save reports problems through getError instead of throwing. Converting
					// that error into an SQLException sends it to the rollback path.
					if (!md.getError().isEmpty()) throw new SQLException(md.getError());
					// The model is reread inside the transaction, so it shows the rows as saved
					// before the commit.
					md_read();
					DBAccess.getConn().commit();
				} catch (SQLException e ) {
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
			}
			// Rows still dirty at this point were declined. Rereading discards them, and the
			// method still returns true.
			if (md.firstDirty()>-1) {
				md_read();
				statusbar.setError("Changes have been discarded");
			} else {
				statusbar.setMessage("Done");
			}
			return true;
		}
		
		public void md_read() {
			md.read();
			updateButtons();
		}
		
	
		private boolean validMd() {
			// Only the selected row is validated. No selection counts as valid.
			int row= getRow(tabMd);
			if (row==-1) return true;
			if (md.isValid(row)) return true;
			statusbar.setError(md.getError());
			return false;
		}

		private int getRow(JTable tab) {
			int row=tab.getSelectedRow();
			if (row>-1) {
				return tab.convertRowIndexToModel(tab.getSelectedRow());
			} else {
				return -1;
			}
		}
		
		private void configure_spMd() {
			tabMd = new JXTable(md) {
				@Override
				public Component prepareEditor(TableCellEditor editor, int row, int column) {
					Component c = super.prepareEditor(editor, row, column);
				//select complete text in text-component
					if (c instanceof JTextComponent) ((JTextComponent) c).selectAll();
					return c;
				}

				@Override
				public void changeSelection(
					int row, int col, boolean toggle, boolean extend) {
					// Moving from a valid row saves, selects the new row, and refills the combo.
					// The second check then finds the row already selected and selects it again.
					// Moving away from an invalid row skips the first block: editing is stopped
					// and the selection stays put.
					if  (row != tabMd.getSelectedRow() && validMd()) {
						saveAll();
						super.changeSelection(row, col, toggle, extend);
					//combos etc
						populate_cbMdTransKoID();
						updateButtons();
					}
					if  (row != tabMd.getSelectedRow() && !validMd())	{
						post_recent_changes();
					} else {
						super.changeSelection(row, col, toggle, extend);
					}
					updateButtons();
				}

				@Override
				public boolean isCellEditable(int row, int col) {
					// Columns 0 and 1 are always editable. The other columns are editable only
					// while no member has transfers.
					if (col<=1) return true;
					// Columns from index 2 on (transfer ko and the amount) lock as soon as md
					// reports transfers.
					return !md.hasTransfers();
				}
			};
			tabMd.setName("tab");
			tabMd.setSortable(false);
			tabMd.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
			tabMd.setShowHorizontalLines(false);
		//terminate cell editing when focus is lost
			tabMd.putClientProperty("terminateEditOnFocusLost", true);	
			tabMd.setFillsViewportHeight(true);
			tabMd.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		//editors and renderers
			tabMd.getColumnModel().getColumn(0).setCellEditor(new FixedSizeCellEditor(40));
			tabMd.getColumnModel().getColumn(1).setCellEditor(new FixedSizeCellEditor(256));
			// The editor's choices come from cbMdTransKoID, which holds the selected row's ko
			// rows. This works because editing a cell also selects its row.
			tabMd.getColumnModel().getColumn(2).setCellEditor(new JDBComboBoxEditor(cbMdTransKoID));
			tabMd.getColumnModel().getColumn(3).setCellRenderer(new AmountRenderer());
		//selection
			tabMd.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			tabMd.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount()==2) return; //fangt den doppelklick ab
				}
			});
			tabMd.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					if (e.getValueIsAdjusting()) 			return;
				}
			});		
			sp=new JScrollPane(tabMd);
		}

		

		

	/**
	 * New and Delete are enabled only while no member has transfers, and Breakup only while some
	 * member has, so they never overlap.
	 */
	private void updateButtons() {
		// Delete also needs a selected row, because DelMdAction reads the selected index.
		aDelMdAction.setEnabled(!md.hasTransfers() && tabMd.getSelectedRow()>-1);
		aNewMdAction.setEnabled(!md.hasTransfers());
		aBreakupAction.setEnabled(md.hasTransfers());
	}
	

//NESTED CLASSES
	
	class CloseAction extends ActionItem {
		public CloseAction() {
			super("Close", "Close window", "crystal_project/actions/agt_stop.png");
			setEnabled(true);
		}

		public void actionPerformed (ActionEvent e) {
			close();
		}
	}
	
	class NewMdAction extends ActionItem {

		public NewMdAction() {
			super("New Member", "Create a new member", "crystal_project/actions/edit_user.png");
		}

		public void actionPerformed (ActionEvent e) {
			post_recent_changes();
			// The current row is saved only if it is valid. The new row is still added afterwards
			// unless the selected row is unsaved.
			if (validMd()) saveAll();
			int i=tabMd.getSelectedRow();
			MD_Row m = null;
			if (i>-1) m=md.getList().get(tabMd.getSelectedRow());
			// A new row is added only when nothing is selected or the selected row is already on
			// disk, so two unsaved rows never pile up. For example, with saved row 3 selected, the
			// new row goes in at 4. With no selection, i is -1 and the row goes in at 0.
			if (m == null || m.isOnDisk()) {
				m = new MD_Row(DBAccess.getKey(), 0, "", "", 0, "", 0, BigDecimal.ZERO, BigDecimal.ZERO);
				m.setOnDisk(false);
				md.getList().add(i+1, m);
				((AbstractTableModel)tabMd.getModel()).fireTableDataChanged();
				// This goes through the overridden changeSelection, so it also refills the combo
				// and updates the buttons.
				tabMd.changeSelection(i+1, 0, false, false);
				JDoc.scrollToCenter(tabMd, i+1, 0);
				statusbar.setMessage("New account");
			}
		}
	}	

	class DelMdAction extends ActionItem {

		public DelMdAction() {
			super("Delete Member", "Delete the selected member and all associated data", "crystal_project/actions/delete_user.png");
			setEnabled(false);
		}		
		
		public void actionPerformed (ActionEvent e) {
			int sel= tabMd.getSelectedRow();
			// sel is valid here because Delete is enabled only while a row is selected.
			final MD_Row m = md.getList().get(sel);
			int answer = JOptionPane.showConfirmDialog(
				null, "This can't be undone! Do you really want to delete\n" 
				+ m.getMdText() + " with all associated data?", "Warning",  JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (answer!=JOptionPane.YES_OPTION) return;
			// The deletes run off the event thread. Cursor changes and the reread are queued back
			// onto it with invokeLater.
			Thread worker = new Thread() {
				int mdid=-1;
				int step=0;
				public void run() {
					try {
						SwingUtilities.invokeLater(new Runnable() {public void run() {
							setCursor(new Cursor(Cursor.WAIT_CURSOR));
						}});
						mdid = m.getMdID();
						// All steps run in one transaction, so a failing step leaves the member whole.
						DBAccess.getConn().setAutoCommit(false);
						// Order matters: first the member's ap rows, then ab rows left without ap,
						// then bz, bl and ck. Next md.mdtranskoid is cleared so md no longer
						// points at ko rows, then ko is deleted, and finally md.
						del("delete from ap where apid in (select apid from ap, bz, bl where ap.bzid=bz.bzid and bz.blid=bl.blid and bl.mdid=:mdid)");
						del("delete from ab where abid in (select ab.abid from ab left outer join ap on ab.abid=ap.abid where ap.abid is null)");
						del("delete from bz where blid in (select blid from bl :condition)");
						del("delete from bl :condition");
						del("delete from ck where koid in (select koid from ko :condition)");
						del("update md set version=version+1, mdtranskoid=null :condition");
						del("delete from ko :condition");
						del("delete from md :condition");
						DBAccess.getConn().commit();
						statusbar.setMessage(m.getMdText() + " deleted");					
						SwingUtilities.invokeLater(new Runnable() {public void run() {
							// The model and JDoc are refreshed only after a successful commit.
							md_read();
							JDoc.getWindow().followDB();
							JDoc.getWindow().goHome();
						}});
					} catch (Exception e) {
						e.printStackTrace();
						try {
							DBAccess.getConn().rollback();
						} catch (SQLException e1) {
							e1.printStackTrace();
						}
						statusbar.setError(e.getMessage());
					} finally {
						try {
							DBAccess.getConn().setAutoCommit(true);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						SwingUtilities.invokeLater(new Runnable() {public void run() {
							setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						}});
					}
				}
				// :condition is replaced before :mdid, so the id filled into the condition is
				// substituted too. For example, with mdid 7, "delete from bl :condition" becomes
				// "delete from bl where mdid=7". A false result from execute throws with the step
				// number and triggers the rollback.
				private void del(String sql) throws SQLException {
					step++;
					statusbar.setMessage("Deleting " + m.getMdText() + " (step " +step+"/9)...");
					sql = sql.replace(":condition", "where mdid=:mdid");
					sql = sql.replace(":mdid", ""+mdid);
					if (!DBAccess.execute(sql)) throw new SQLException("Deleting " + m.getMdText() + " failed at step " + step);
				}
			};
			worker.setName("delete_member");
			worker.start();
		}	
	}	

	class SaveAllAction extends ActionItem {
		public SaveAllAction() {
			super("Save", "Save all changes", "crystal_project/actions/filesave.png");
		}
		
		public void actionPerformed (ActionEvent e) {
			post_recent_changes();
			// Nothing happens when no row is dirty. Setting saveNow skips the save question.
			if (md.firstDirty()>-1) {
				AbstractModel.setSaveNow(true);
				saveAll();
			}
		}
	}

	class BreakupAction extends ActionItem {
		public BreakupAction() {
			super("Breakup", "Freeze and stop sharing", "crystal_project/actions/delete_group.png");
		}
		
		public void actionPerformed (ActionEvent e) {
			statusbar.setMessage("");
			String msg =
				"Breakup initiates a radical change in the way this database works. " +
				"It will stop the sharing of cost and income between " +
				md.members_with_transfers() + ". " +
				"Afterwards you can remove or add members and start sharing within the new group.";

			Object[] options = { "Cancel", "Breakup"};
	
			// The fixed paragraph width makes the long message wrap inside the option dialog.
			JLabel label = new JLabel("<html><p style=\"width:200px\">" + msg + "</p></html>");
			JPanel p = new JPanel(new GridBagLayout());
			p.add(label, JDoc.gridBagFactory(0,0,1.0,0.0,true,false,1));

			int ret = JOptionPane.showOptionDialog(getWindow(),
				p, "Breakup",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
				null, options, options[0]);

			// The options are indexed Cancel 0 and Breakup 1. Closing the dialog returns -1, which
			// also counts as cancel.
			if (ret==1) {
				// Passing thisWindow satisfies JBreakup's cast of its owner to JMembers.
				JBreakup breakup = new JBreakup(thisWindow);
				breakup.setVisible(true);
			}		
		}
	}

}

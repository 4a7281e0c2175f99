package documents;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.Date;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import valrono.AbstractModel;
import valrono.ActionItem;
import valrono.DBAccess;
import valrono.OrientationListener;
import valrono.Prefs;
import valrono.StatusBar;
import valrono.Upgrade_to_1;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.decorator.AbstractHighlighter;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.table.ColumnFactory;
import org.jdesktop.swingx.table.DatePickerCellEditor;
import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.jdesktop.swingx.treetable.TreeTableNode;

import securities.JDBComboBox;
import securities.JDBComboBoxEditor;

/**
 * Provides a window in which accounts can be created and edited.
 */
public class JAccounts extends JDialog {
  
  /**
   * The one and only
   */
  static JAccounts	thisWindow = null;
  
  KO_EditModel			  ko = new KO_EditModel();
  final KO_EditTreeModel  kotree = new KO_EditTreeModel(ko);
  JXTreeTable		        ttAcct = new JXTreeTable(kotree);
  StatusBar             statusbar;
  String                mdid = "";
  int                   dupl = 0;
  private boolean       changed = false; 
  Frame                 owner;
  
  boolean               KOscrolling = false; // don't do updateStatus() while (select or expand) row is being invoked by code (rather than the user)
  
  JDBComboBox           cbRevenues = new JDBComboBox(); 
  JDBComboBox           cbMd = new JDBComboBox();
  JComboBox             cbType  = new JComboBox();
  
  // Actions
  NewKoAction           aNewKoAction = new NewKoAction();
  DelKoAction           aDelKoAction = new DelKoAction();
  SaveAllAction         aSaveAllAction = new SaveAllAction();
  RefreshAction         aRefreshAction = new RefreshAction();
  CloseAction           aCloseAction = new CloseAction();
  ImportAction          aImportAction = new ImportAction();
  
  
  /**
   * Sole constructor
   * @param owner The JFrame owning this window
   * @param mdid Identifier for the specific media
   */
  public JAccounts(final Frame owner, String mdid) {
    super(owner, true);

    // getWindow() returns this reference, and close() sets it back to null. Only the most recently
    // constructed window is reachable through it.
    thisWindow = this;   
    this.owner = owner;
    this.mdid = mdid;
    
    setSize(800, 500);
    setTitle("Accounts");
    setName("JAccounts");
    // With DO_NOTHING_ON_CLOSE, the window system never disposes the window itself. Every close
    // goes through close(), which posts editor values and saves first.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
      	close();
      }
    });
    
    FormLayout layout = new FormLayout("fill:75dlu:grow","fill:50dlu:grow");

    PanelBuilder builder = new PanelBuilder(layout);
    builder.setDefaultDialogBorder();
    CellConstraints cc = new CellConstraints();

    // Accounts
    configure_ttAcct();
    configure_cbType();
    populate_cbMd();
    populate_cbRevenues();
    
    JScrollPane spAcct = new JScrollPane(ttAcct); 

    builder.add(spAcct, cc.xy(1,1));
    
    add(builder.getPanel(), BorderLayout.CENTER);

    // Toolbar
    JToolBar tb = new JToolBar();
    tb.setName("main");
    tb.addPropertyChangeListener(new OrientationListener());
    
    aNewKoAction.add(tb);
    aSaveAllAction.add(tb);
    aRefreshAction.add(tb);
    tb.addSeparator();
    aDelKoAction.add(tb);
    tb.addSeparator();
    aCloseAction.add(tb);
    	
    add(tb,BorderLayout.EAST);

    tb.setOrientation(SwingConstants.VERTICAL); 	
    
    // Statusbar
    statusbar = new StatusBar();
    add(statusbar, BorderLayout.SOUTH);
    
    // Data
    ko_read();
    
    // restore position/size
    Prefs.getWindow(thisWindow, thisWindow.getName() );
    
    setLocationRelativeTo(owner);
  } // Ctor
  
  public void ko_read() {
    ko.read(mdid, null);
    kotree.read(ko, false);
    ttAcct.expandAll();
    statusbar.setMessage(ko.getRowCount() + " accounts and categories read");
  } // ko_read()
  
  public final static JAccounts getWindow() { return thisWindow; }
  
  /**
   * Handles required actions when the user attempts to close the window 
   * 
   */
  public void close() { 
  	// A value still open in a cell editor would not yet be dirty in the model. Posting it first
  	// makes saveAll() see it.
  	post_recent_changes();
  	if (saveAll()) {
      Prefs.putWindow(thisWindow,thisWindow.getName());
      thisWindow.dispose();
      thisWindow = null;
      // The owner is cast to JDoc only when accounts were saved or deleted. Any owner passed in
      // must therefore be a JDoc by then.
      if(changed) {
        ((JDoc)owner).refresh();
      }
  	}
  }
  
  /**
   * Post all dirty rows (after user confirmation) to the database. <br>
   * Note that the whole process is embedded in a single transaction to ensure consistency.
   * @return false when the save failed and was rolled back
   */
  public boolean saveAll() {  
  	// If a caller has already set the save flag, the confirmation prompt is skipped. The flag is
  	// cleared below, so the next call asks again.
  	if(!AbstractModel.getSaveNow()) {
    	AbstractModel.setSaveNow(ko.askSave(getWindow()));
  	}
    
    if(AbstractModel.getSaveNow()) {
      AbstractModel.setSaveNow(false);
      
      // start the transaction
      try {
        // Autocommit is turned off so all statements from ko.save() commit or roll back together.
        // The finally block turns it back on for other users of the shared connection.
        DBAccess.getConn().setAutoCommit(false);
        ko.save(getWindow());
        changed = true; 
        // commit all changes
        DBAccess.getConn().commit();
      }
      catch (SQLException e) {
        System.err.println("Transaction is being rolled back");
        try { DBAccess.getConn().rollback(); } catch(SQLException e2) { e2.printStackTrace(); }
        statusbar.setError(e.getMessage());
        return false;
      } 
      finally {
        try { DBAccess.getConn().setAutoCommit(true); } catch(SQLException e2) { e2.printStackTrace(); }
      }
    }
  
    statusbar.setMessage("Done");
    // The method returns true whether the user declined or the save succeeded, so close()
    // disposes the window; after a rollback it returned false above.
    return true;
  } // save
  
  /**
   * Post running data to the TreeTable's model that have been displayed in
   * editors but were not posted by the model at the time of calling this method.
   * Only required if saving or refreshing.
   */
  private void post_recent_changes() { 
    // stopCellEditing() pushes the editor's value into the model. If the editor rejects the value,
    // editing stays active.
    if (ttAcct.getCellEditor() != null) { 
      ttAcct.getCellEditor().stopCellEditing();
    }
    return;
  }
  
  /**
   * Update the status-bar according to the dirty-status of each current row. The "tp" parameter can be used to exclude
   * the row that has just focused from the row invalid-status.
   * @param tp If not null, then there is a row that should not affect the status-bar
   */
  private void updateStatus(TreePath tp) {
    // This counts dirty and invalid rows across the whole list, but keeps only the last error
    // text. Example: 3 dirty rows and 1 invalid row give the error "1 invalid row(s): <text of
    // that row's error>".
    int dirty=0;
    int invalid=0;
    String error="";
    for(int i=0; i<ko.getRowCount(); i++) {
    	Boolean skip;
    	if(tp == null) {
    		skip = false;
    	}
    	else {
    		// The row just selected is compared by node identity. It is left out of the invalid
    		// count so that a row still being edited is not reported yet.
    		skip = tp.getLastPathComponent() == kotree.findByID(ko.getList().get(i).getKoID());
    	}
      KO_Row k = ko.getList().get(i);
      if(k.isDirty()) {
        dirty++;
      }
      if(!skip && !ko.isValid(i)) {
        invalid++;
        error = ko.getError();
      }
    }
    // With no dirty rows, the message and the Refresh state are left as they were.
    if(dirty == 0) { return; } // no point in updating the statusbar if no dirty
    aRefreshAction.setEnabled(true);
    String s = ":d row(s) with unsaved changes. ";
    s = s.replace(":d", ""+dirty);
    if(invalid == 0)  {
      statusbar.setMessage(s);
    }
    else {
      s = ":i invalid row(s): " + error;
      s = s.replace(":i",""+invalid);
      statusbar.setError(s);
    }
  }
  
  private DefaultMutableTreeTableNode getSelectedNode() {
    TreePath path = ttAcct.getTreeSelectionModel().getSelectionPath();
    if(path != null) {
      return (DefaultMutableTreeTableNode)path.getLastPathComponent();
    }
    else return null;
  }
  
  /**
   * Configure "Accounts" TreeTable
   */
  private void configure_ttAcct() {
    
	ttAcct = new JXTreeTable(kotree) {
      // Editability depends on the selected node, not on the row argument. Column KOTRANSBIS is
      // editable only when KoTransAb holds a date. Column KORELID is editable only on rows whose
      // KoArt is "P".
      public boolean isCellEditable(int row, int col) {
    	KO_Row k = kotree.getRow(getSelectedNode());
    	if(k == null) { return false; }
    	switch(col) {
      	case CI.KOTEXT : 			return true;
      	case CI.KONR : 			return true;
      	case CI.KOTYPE :		return true;
    	case CI.TRANSFLAG : 	return true;
    	case CI.MDID:			return true;
      	case CI.KOTRANSBIS: 		if(k.getKoTransAb() != null) { return true; }
      								else return false;
      	case CI.KORELID: 		if(k.getKoArt().equals("P")) { return true; }
                					else return false;
         
    	default : 				return true;
    	}
      } // isCellEditable
      
      // A Boolean class makes the flag render as a checkbox. A Date class gives the date columns
      // date rendering, to match the DatePickerCellEditor set below.
      public Class<?> getColumnClass(int col) {
        switch (col) {
          case CI.TRANSFLAG:
            return Boolean.class;
          case CI.KOTRANSAB:
            return Date.class;
          case CI.KOTRANSBIS:
            return Date.class;
          default:
            return super.getColumnClass(col);
        }
      } // getColumnClass()
      
      public Component prepareEditor(TableCellEditor editor, int row, int column) {
    	Component c = super.prepareEditor(editor, row, column);
    	// Selecting all text means that typing replaces the old value instead of appending to it.
    	if(c instanceof JTextComponent) { ((JTextComponent)c).selectAll(); }
    	return c;
      }
      
    }; // JXTreeTable()
    ttAcct.setName("tab");
    ttAcct.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN); // auto-resize
    ttAcct.setShowHorizontalLines(false); // remove the bottom line after each row
    // This commits the open editor when focus leaves the table, for example when a toolbar button
    // is clicked.
    ttAcct.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    ttAcct.setFillsViewportHeight(true); // use all available space
    ttAcct.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
    ttAcct.setCellSelectionEnabled(true); // edit single cells on the TreeTable
    ttAcct.setAutoCreateColumnsFromModel(false);
    ttAcct.setColumnFactory(new ColumnFactory() {}); // ColumnFactory()
    
    // configure column editors
    // the text column is the tree column, edited by the tree table's own editor
    ((JTextField)((DefaultCellEditor)ttAcct.getCellEditor(0, CI.KOTEXT)).getComponent()).setDocument(new FixedSizeDocument(40)); // text
    ttAcct.getColumnModel().getColumn(CI.KONR).setCellEditor(new FixedSizeCellEditor(3)); // no
    
    // start edit on double click
    DefaultCellEditor editor = new DefaultCellEditor(cbType);
    // Editing starts on a double click, so a single click only selects the cell.
    editor.setClickCountToStart(2); 
    ttAcct.getColumnModel().getColumn(CI.KOTYPE).setCellEditor(editor);  // type
    
    ttAcct.getColumnModel().getColumn(CI.MDID).setCellEditor(new JDBComboBoxEditor(cbMd));
    ttAcct.getColumnModel().getColumn(CI.KOTRANSAB).setCellEditor(new DatePickerCellEditor()); // transaction-date
    ttAcct.getColumnModel().getColumn(CI.KOTRANSBIS).setCellEditor(new DatePickerCellEditor());
    ttAcct.getColumnModel().getColumn(CI.KORELID).setCellEditor(new JDBComboBoxEditor(cbRevenues));
    ttAcct.setRootVisible(false);
    ttAcct.setLargeModel(true);
    ttAcct.addTreeSelectionListener(new TreeSelectionListener() {
      @Override
      public void valueChanged(TreeSelectionEvent e) {
        // Programmatic selection changes set KOscrolling, so no status recount happens during
        // them.
        if(!KOscrolling) {
          updateStatus(e.getPath());
          ttAcct.repaint(); // required to update dirty count
        }
        // Delete is enabled only while a row is selected.
        aDelKoAction.setEnabled(ttAcct.getSelectedRow() > -1);
      } // TreeSelectionListener()
    });
    
    ttAcct.setColumnMargin(1);
        
    ttAcct.getTreeTableModel().addTreeModelListener(new TreeModelListener() {

      private void expandAll() {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
          }
        });
      }
      
      @Override
      public void treeStructureChanged(TreeModelEvent e) {}
      
      @Override
      public void treeNodesRemoved(TreeModelEvent e) {}
      
      @Override
      public void treeNodesInserted(TreeModelEvent e) {}
      
      @Override
      public void treeNodesChanged(TreeModelEvent e) {}
    });
    
    ttAcct.addMouseListener(new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			super.mouseClicked(e);
			if(e.getClickCount() == 2) {
				e.getModifiers();
			}
		}
    });
    
    HighlightPredicate p1 = new HighlightPredicate() {
    	public boolean isHighlighted(Component renderer, ComponentAdapter adapter) {
    		  // adapter.row is a view row. It is mapped to its node through the tree path.
    		  TreePath tp = ttAcct.getPathForRow(adapter.row);
    		  KO_Row k = kotree.getRow(tp.getLastPathComponent());
    		  return k.isDirty();
    	  } // isHighlighted()
    }; // HighlightPredicate()
 
    // change the font foreground colour for all rows that are dirty
    ColorHighlighter h1 = new ColorHighlighter(p1, null, Color.BLUE);  
    ttAcct.addHighlighter(h1);
    
    HighlightPredicate p2 = new HighlightPredicate() {
      public boolean isHighlighted(Component renderer, ComponentAdapter adapter) {
        TreePath tp = ttAcct.getPathForRow(adapter.row);
        // The selected row is never yellow, which matches the row that updateStatus() skips.
        if(adapter.row == ttAcct.getSelectedRow()) { return false; } // never highlight the selected row as erroneous   
        KO_Row k = kotree.getRow(tp.getLastPathComponent());
        // The node is mapped back to its list index through koID, because isValid() works on list
        // positions.
        return !ko.isValid(ko.findRowByID(k.koID));
      } // isHighlighted()
    }; // HighlightPredicate()
 
    // change the background colour for all rows that are invalid
    ColorHighlighter h2 = new ColorHighlighter(p2, Color.YELLOW, null);  
    ttAcct.addHighlighter(h2);
    
    // display Parent nodes bold
    ttAcct.addHighlighter(new AbstractHighlighter(new HighlightPredicate() {
    	public boolean isHighlighted(Component renderer, ComponentAdapter adapter) {
    		// Bold is applied only to cells of non-leaf rows outside the tree column.
    		if (adapter.isHierarchical() || adapter.isLeaf()) {
    			return false;
    		}
    	      return true;
    	}
      }) {
    	protected Component doHighlight(Component renderer, ComponentAdapter adapter) {
    		Font f = renderer.getFont().deriveFont(Font.BOLD);
    		renderer.setFont(f);
    		return renderer;
      	} // doHighlight()
    });
  } // configure_ttAcct()
  
  private void populate_cbRevenues() {
    // Only accounts with koart 'K' are offered here. They serve as KORELID candidates, and that
    // column is editable only on 'P' rows.
    cbRevenues.setSQL("select konr || '  ' || kotext, koid  from ko where koart='K' order by konr");
    cbRevenues.read();
  }
  
  private void populate_cbMd() {
	cbMd.setSQL("select mdtext, mdid from md order by mdtext");
	cbMd.read();
  }
  
  /**
   * Configure the type-combobox
   */
  private void configure_cbType() {
    
	// The blank first entry shifts the type texts by one: TYPETEXT[0] sits at combo index 1.
	cbType.addItem(" ");
    for(String s: KO_Row.TYPETEXT) {
      cbType.addItem(s);
    }
    cbType.addItemListener(new ItemListener() {
		@Override
		public void itemStateChanged(ItemEvent e) {
			e.getStateChange();
		}
    });
  } // configure_cbType()
  
  /**
   * Refresh data
   */
  public void refresh() { 
    // When the user answers anything other than No, including closing the dialog, the data is
    // reloaded and pending changes are discarded.
    if(ko.firstDirty() > -1) {
      int answer = JOptionPane.showConfirmDialog(thisWindow, 
                                                 "Do you really want to cancel all pending changes and reload the data?",
                                                 "Confirmation", JOptionPane.YES_NO_OPTION);
      if (answer == JOptionPane.NO_OPTION) { return; } 
    }
    ko_read();
    // Refresh stays disabled until updateStatus() finds dirty rows again.
    aRefreshAction.setEnabled(false);
   }
  
  /**
   * Action to close the window after saving any data that needs saving 
   */
  class CloseAction extends ActionItem {
    public CloseAction() {
      super("Close", "Close window", "crystal_project/actions/agt_stop.png");
      setEnabled(true);
    }

    public void actionPerformed(ActionEvent e) {
      close();
    }
  } // CloseAction
  
  /**
   * Action to save all changes
   */
  class SaveAllAction extends ActionItem {
    public SaveAllAction() {
      super("Save", "Save all changes", "crystal_project/actions/filesave.png");
    }

    public void actionPerformed(ActionEvent e) {
      post_recent_changes();
      if(ko.firstDirty() > -1) {
        // Setting the flag makes saveAll() skip its confirmation prompt.
        AbstractModel.setSaveNow(true);
    	saveAll();
        ttAcct.repaint(); // required to update dirty count
        // A null path means every row, including the selected one, counts toward the invalid
        // total.
        updateStatus(null);
      }
    }
  } // SaveAllAction
  
  /**
   * Action to add a new  Account-node to the "branch" selected, if possible.
   */
  class NewKoAction extends ActionItem {
    public NewKoAction() {
      super("New Account", "Create a new account", "crystal_project/actions/window_new.png");
    }

    public void actionPerformed(ActionEvent e) {
      // This suppresses updateStatus() while the insertion and reselection below change the
      // selection.
      KOscrolling = true;
      int row = ttAcct.getSelectedRow();
      kotree.addnew(getSelectedNode()); 
      if (row > -1) {
        // This reselects whatever row now sits at the previously selected index.
        ttAcct.getTreeSelectionModel().addSelectionPath(ttAcct.getPathForRow(row));
      } 
      KOscrolling = false;
    }
  } // NewKoAction
  
  /**
   * Import action; currently adds a new Account-node to the selected "branch", like NewKoAction
   */
  class ImportAction extends ActionItem {
    public ImportAction() {
      super("Import", "Import accounts...", "open_icon_library/apps/free_download_manager.png");
    }

    public void actionPerformed(ActionEvent e) {
      KOscrolling = true;
      int row = ttAcct.getSelectedRow();
      kotree.addnew(getSelectedNode()); 
      if (row > -1) {
        ttAcct.getTreeSelectionModel().addSelectionPath(ttAcct.getPathForRow(row));
      } 
      KOscrolling = false;
    }
  } // ImportAction
  
  /**
   * Action to delete the selected Account
   */
  class DelKoAction extends ActionItem {
    public DelKoAction() {
      super("Delete Account", "Delete the selected account", "crystal_project/actions/view_remove.png");
      setEnabled(false);
    }
    public void actionPerformed(ActionEvent e) {
      statusbar.clear();
      TreeTableNode n = getSelectedNode();
      if(n == null) {
        statusbar.setError("No row selected");
        return;
      }
      
      // Deletion requires, in order: a selection, no pending changes, no stale view (Refresh
      // enabled), and a leaf node.
      if(ko.firstDirty() > -1) {
        statusbar.setError("There are pending changes - first save and refresh");
        return;
      }
      
      if(aRefreshAction.isEnabled()) {
        statusbar.setError("The current view might not reflect the latest data - first refresh");
        return;
      }
      
      if(n.getChildCount() > 0) { 
        statusbar.setError("This node has children - first remove the children");
        return;
      }
      
      // Cell selection is switched off while the dialogs run. It is restored below.
      ttAcct.setCellSelectionEnabled(false);
      ttAcct.setRowSelectionAllowed(true);
      final KO_Row k = kotree.getRow(n);
      int koid = -1;
      
      // Check if the Account is in use. If so, the user must select an alternative account to move the records in bz to
      String count = "select count(*) from bz where koid="+k.getKoID();
      // A count of "0" means no bz rows use the account, so no replacement is asked for and koid
      // stays -1.
      count = DBAccess.get(count);
      if(count.equals("0") == false) {
        Object[] acct = ko.getMergeOptions(k);

        String message = "':acct' has been used :count times in documents.\n" +
                         "Before it can be deleted, it must be replaced by another account.\n\n" +
                         "Select replacement account:";
        message = message.replace(":acct", k.getKo());
        message = message.replace(":count", count);
        String s = (String)JOptionPane.showInputDialog(thisWindow,
                                             message,
                                             "Merge Accounts",
                                             JOptionPane.PLAIN_MESSAGE,
                                             null,
                                             acct,
                                             acct[0]);
        
        if ((s != null) && (s.length() > 0)) {
          // The chosen display text is mapped back to an account to get its koID. Cancelling
          // leaves koid at -1, and nothing is deleted.
          koid = ko.findRowByKo(s).getKoID(); 
        }
        
        if(koid == -1) {
          statusbar.setMessage("Account not deleted");
          ttAcct.setCellSelectionEnabled(true);
          return;
        } // if(koid == -1)
      } // if(count.equals("0") == false)
      
      int answer = JOptionPane.showConfirmDialog(thisWindow, 
                                                 "Do you really want to delete the selected account?",
                                                 "Confirmation", JOptionPane.YES_NO_OPTION);
      if (answer == JOptionPane.YES_OPTION) {
        // ok to do the deletion
        final int newkoid = koid; 
        Thread worker = new Thread() {
          public void run() {
            try {
              setCursor(new Cursor(Cursor.WAIT_CURSOR));
              statusbar.setMessage("Deleting account...");
              
              // Delete the Account from the database
              if(newkoid > -1) { // a merge was requested
                String s = "alter table bz drop foreign key FK_BZ_KOID";
                DBAccess.execute(s);
              }
              // Each moved bz row gets its version incremented. Without a merge, newkoid is -1,
              // and the update matches no rows because the count was 0.
              String s = "update bz set koid=:newkoid, version=version+1 where koid=:oldkoid";
              s = s.replace(":oldkoid",""+k.getKoID());
              s = s.replace(":newkoid",""+newkoid);
              DBAccess.execute(s);
              
              // Remove the account from the local data
              ko.delete(ko.findRowByID(k.getKoID()));
              changed = true;
              
            }
            catch(Exception e) { 
              e.printStackTrace(); 
              statusbar.setError(e.getMessage());
              return;
            }
            finally {
              // The finally block also runs after the return in the catch block. The foreign key
              // is recreated and the data is reloaded in both cases.
              if (newkoid > -1) {
                Upgrade_to_1.create_foreignkey("bz", "ko", "koid", "koid", false);
              }

              statusbar.setMessage("Account deleted");
              setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
              
              // update data on file, the tree and table on the event thread
              SwingUtilities.invokeLater(new Runnable() { public void run() { ko_read(); } });
            }
          }
        };
        worker.setName("merge accounts");
        worker.start();
      }
      else {
        statusbar.setMessage("Account not deleted");
      }
      
      ttAcct.setCellSelectionEnabled(true);
      
      // This enables or disables the delete action itself, according to whether a row is selected.
      setEnabled( ttAcct.getSelectedRow() > -1);
    }
  } // DelKoAction
  
  /**
   * Action to refresh data from the database
   */
  class RefreshAction extends ActionItem {
    public RefreshAction() {
      super("Refresh", "Refresh all data", "open_icon_library/actions/view-refresh-3.png");
      setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
      post_recent_changes();
      refresh();
    }
  } // RefreshAction
  
} // JAccounts

/**
 * Column indices of the accounts tree table. They must match the model's column order.
 */
class CI {
  static final int KOTEXT = 0;
  static final int KONR = 1;
  static final int KOTYPE = 2;
  static final int TRANSFLAG = 3;
  static final int MDID = 4;
  static final int KOTRANSAB = 5;
  static final int KOTRANSBIS = 6;
  static final int KORELID = 7;
}

/*
 * Shows all groups/companies in a modal dialog with an editable table backed by VC_Model, and lets
 * the user add, delete and save rows from a vertical toolbar. The constructor builds the toolbar,
 * status bar and table, reads the model, and selects the row whose id matches the vcid argument.
 * Every action first stops or cancels the cell editor so the model holds the current edit. saveAll
 * asks whether to save unless AbstractModel's shared save flag is already set, writes all changes
 * in one JDBC transaction, and reloads the model if dirty rows remain. Closing always goes through
 * close(), which disposes the dialog only when saveAll succeeds.
 */
package securities;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import documents.FixedSizeCellEditor;
import documents.JDoc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

import valrono.AbstractModel;
import valrono.ActionItem;
import valrono.DBAccess;
import valrono.OrientationListener;
import valrono.Prefs;
import valrono.StatusBar;

import org.jdesktop.swingx.JXTable;

// ----------------------------------------------------------------------------
// Show and maintain all companies
// ----------------------------------------------------------------------------

public class JCompanies extends JDialog
{
   /**
    * Set by the constructor and cleared after disposal; the inner actions use it as the parent for
    * message dialogs and as the Prefs key holder.
    */
   static Window thisWindow=null;
   JXTable tabVc;
   JScrollPane spVc;
   /**
    * Backs tabVc; because sorting is turned off, a selected view row index is also an index into
    * vc.getList().
    */
   VC_Model vc = new VC_Model();
   JSecurities ownerWindow;

   NewVcAction aNewVcAction = new NewVcAction();
   DelVcAction aDelVcAction = new DelVcAction();
   SaveAllAction aSaveAllAction = new SaveAllAction();
   CloseAction aCloseAction = new CloseAction();
   StatusBar statusbar;

   public JCompanies( JSecurities owner, int vcid)
   {
      // Modal, so while shown it blocks input to the owner window.
      super(owner, true);
      thisWindow=this;
      this.setSize(400,400);
      this.setTitle("Groups/Companies");
      this.setName("JCompanies");
      ownerWindow = owner;
      // The window manager's close request is routed to close(), so unsaved changes are handled
      // before disposal.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      this.addWindowListener(new WindowAdapter()
      {
         @Override
         public void windowClosing(WindowEvent e) {close();}
      });

      JToolBar tb=new JToolBar();
      tb.addPropertyChangeListener(new OrientationListener());
      tb.setName("Main");
      aNewVcAction     .add(tb);
      aSaveAllAction   .add(tb);
      tb.addSeparator();
      aDelVcAction     .add(tb);
      tb.addSeparator();
      aCloseAction     .add(tb);
      this.add(tb, BorderLayout.EAST);
      // Set after the OrientationListener is attached, so that listener receives this change.
      tb.setOrientation(JToolBar.VERTICAL);
      statusbar = new StatusBar();
      getContentPane().add(statusbar, BorderLayout.SOUTH);

      FormLayout layout = new FormLayout("fill:100dlu:grow", "fill:50dlu:grow");
      FormDebugPanel debugPanel = new FormDebugPanel();
      PanelBuilder builder = new PanelBuilder(layout);
      builder.setDefaultDialogBorder();
      CellConstraints cc = new CellConstraints();
      // Must run before builder.add, because it creates spVc and tabVc.
      configure_spVc();
      builder.add(spVc,                      cc.xy  (   1,   1));
      this .add(builder.getPanel());

      Prefs.getWindow(thisWindow, thisWindow.getName());       // sets location from Prefs
      this.setLocationRelativeTo(owner);

      vc.read();            // init all Vc
      // The loop index is used directly as a view row, which is valid because sorting is off; if
      // no row matches vcid, nothing is selected.
      for (int i=0; i<vc.getList().size(); i++)
      {
         VC_Row v  = vc.getList().get(i);
         if (v.getVcid()==vcid)
         {
            tabVc.setRowSelectionInterval(i, i);
            JDoc.scrollToCenter(tabVc, i, 0);
            break;
         }
      }
   }
   // ---------------------------------------------------------------------------
   private int getRow(JTable tab)
   {
       // Callers need a selected row; the Delete action is only enabled while one exists.
       return tab.convertRowIndexToModel(tab.getSelectedRow());
   }
   // ---------------------------------------------------------------------------

   public void close()    {

        // Deferred to the event queue, so the save check and dispose run after events already
        // pending.
        EventQueue.invokeLater(new Runnable(){ public void run(){
            post_recent_changes();
            // If saveAll returns false (invalid row or failed SQL), the dialog stays open; the
            // owner's combo is refreshed in either case.
            if (saveAll())
            {
               Prefs.putWindow(thisWindow, thisWindow.getName());       // saves location in Prefs
               thisWindow.dispose();
               thisWindow=null;
            }
            ownerWindow.populate_cbCompany();
        }});
   }
   // ---------------------------------------------------------------------------

   // ---------------------------------------------------------------------------
   class NewVcAction extends ActionItem
   {
      public NewVcAction()
      {
         super("New Group", "Create a new group/company", "crystal_project/actions/window_new.png");
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
         int i;
         VC_Row v;

         post_recent_changes();
         // With no selection i is -1, so the new row goes to position 0; with row 2 selected it is
         // inserted at 3.
         i = tabVc.getSelectedRow();
         // The new row gets a fresh key from DBAccess, 0 and an empty name, and is marked as not
         // yet stored.
         v = new VC_Row ( DBAccess.getKey(), 0, "");
         v.setOnDisk(false);
         vc.getList().add(i+1,v);
         ((AbstractTableModel)tabVc.getModel()).fireTableDataChanged();
         // The table scrolls to the new row, but the selection itself is not moved to it.
         JDoc.scrollToCenter(tabVc, i+1, 0);
         tabVc.requestFocusInWindow();
         statusbar.setMessage("New group/company");
      }
   }

   // ---------------------------------------------------------------------------
   class DelVcAction extends ActionItem
   {
      public DelVcAction()
      {
         super("Delete Group", "Delete the selected group/company", "crystal_project/actions/view_remove.png");
         // Stays disabled until changeSelection sees a selected row.
         this.setEnabled(false);
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
         VC_Row v;
         String del;
         int answer;
         String msg;

         // Cancels rather than stops editing, so a pending edit of the row being deleted is
         // dropped.
         if (tabVc.getCellEditor() != null) {tabVc.getCellEditor().cancelCellEditing();}
         statusbar.clear();
         v = vc.getList().get(getRow(tabVc));
         // Counts securities that reference this group; the count replaces "#" in the message,
         // e.g. 5 gives "(5 securities will lose their group assignment.)".
         del = DBAccess.get  ("select count(vaid) from va where vcid="+v.getVcid());
         msg = "Do you really want to delete the selected group/company? \n" +
               "(# securities will lose their group assignment.)";
         msg = msg.replace("#", del);

         answer =     JOptionPane.showConfirmDialog(
            thisWindow, msg, "Confirmation", JOptionPane.YES_NO_OPTION);

         if (answer == JOptionPane.YES_OPTION)
         {
            // Securities in the group are moved to group 0 with their version bumped before the
            // row itself is deleted.
            DBAccess.execute("update va set vcid=0, version=version+1 where vcid="+v.getVcid());
            if (vc.delete(tabVc.getSelectedRow())) statusbar.setMessage("Group/company deleted");
            else statusbar.setMessage ("Nothing deleted");
         }
      }
   }

   // ---------------------------------------------------------------------------
   class SaveAllAction extends ActionItem
   {
      public SaveAllAction()
      {
         super("Save", "Save all changes", "crystal_project/actions/filesave.png");
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
         post_recent_changes();
         if (validVc())
         {
            // Setting the shared flag makes saveAll skip the askSave prompt; an invalid row stops
            // the save before this point.
            AbstractModel.setSaveNow(true);
            saveAll();
         }
      }
   }

   // ---------------------------------------------------------------------------
   class CloseAction extends ActionItem
   {
      public CloseAction()
      {
         super("Close", "Close window", "crystal_project/actions/agt_stop.png");
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
         close();
      }
   }
   // ---------------------------------------------------------------------------
   private boolean validVc()
   {
      // Stopping the editor writes its value into the model before validation; only the selected
      // row is checked, and with no selection the result is true.
      if (tabVc.getCellEditor() != null) {tabVc.getCellEditor().stopCellEditing();}
      int row = tabVc.getSelectedRow();
      if (row >-1)
      {
         if ( vc.isValid(row)) { return true; }
         else { statusbar.setError( vc.getError() ); return false; }
      }
      else return true;
   }
   // ---------------------------------------------------------------------------
   private void post_recent_changes()
   {
      // Commits the editor value, unlike the Delete action, which cancels it.
      if (tabVc.getCellEditor() != null) {tabVc.getCellEditor().stopCellEditing();}
   }
   // ---------------------------------------------------------------------------

    public boolean saveAll()
    {   // saves all changes in one transaction; unsaved changes are discarded afterwards

        // The user's answer to askSave becomes the flag, unless an explicit Save already set it.
        if (!AbstractModel.getSaveNow()) AbstractModel.setSaveNow(vc.askSave(thisWindow));
        if (AbstractModel.getSaveNow())
        {
            // The flag is reset at once, so the next call asks again.
            AbstractModel.setSaveNow(false);
            if (!validVc())  { return false; }
            try
            {
                // Turning off auto-commit makes every statement of vc.save one transaction; the
                // finally block turns it back on whether the save succeeds or fails.
                DBAccess.getConn().setAutoCommit(false);
                vc.save(thisWindow);
                DBAccess.getConn().commit();
            }
            catch (SQLException e)
            { // Unsuccessful. Roll back.
                // The error is shown and saveAll returns false, so the dialog stays open.
                System.err.println(
                        "Transaction is being rolled back");
                statusbar.setError(e.getMessage());
                try
                {
                    DBAccess.getConn().rollback();
                }
                catch (SQLException e1)
                {
                    e1.printStackTrace();
                }
                return false;
            }
            finally
            {
                try
                {
                    DBAccess.getConn().setAutoCommit(true);
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Any row still dirty here was not saved, for example after the user declines askSave; the
        // model is reloaded from the database and true is still returned, so close disposes the
        // dialog.
        int idx = vc.firstDirty();
        if (idx > -1)
        {
            statusbar.setError("Changes have been discarded");
            vc.read();
        }
        else { statusbar.setMessage("Done"); }
        return true;
    }

   // ---------------------------------------------------------------------------
   //    Vc Table
   // ---------------------------------------------------------------------------

   private void configure_spVc()
   {
      tabVc = new JXTable(vc)
      {
         @Override
         public Component prepareEditor(TableCellEditor editor, int row, int column)
         {
            // Selecting all text when editing starts lets typing replace the old value.
            Component c = super.prepareEditor(editor, row, column);
            if (c instanceof JTextComponent)
             {  ((JTextComponent) c).selectAll();}
            return c;
         }
         @Override
         public void changeSelection(int row, int col, boolean toggle, boolean extend)
         {
            // The selection may move only if the current row is valid or the same row is clicked
            // again; otherwise it stays and validVc shows the error.
            if (row==tabVc.getSelectedRow() || validVc()) {super.changeSelection(row, col, toggle, extend);}
            aDelVcAction.setEnabled(tabVc.getSelectedRow()>-1);
         }

         @Override
         public boolean isCellEditable(int rowIndex, int vColIndex)  { return true; }
      };

      tabVc.setName("tabVc");
      // Sorting stays off so that view and model row indices stay identical, which code using
      // getSelectedRow as a list index relies on.
      tabVc.setSortable(false);
      tabVc.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
      tabVc.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);   // commit edits when the table loses focus
      tabVc.setFillsViewportHeight(true);
      tabVc.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         tabVc.addKeyListener(new KeyAdapter()
         {
             @Override
             public void keyPressed(KeyEvent e)
             {
                 tabbingVc(e);
             }
         });

         tabVc.getColumnModel().getColumn(0)    .setCellEditor(new FixedSizeCellEditor(40));

      spVc = new JScrollPane(tabVc);
   }

   private void tabbingVc(KeyEvent e)
   {
       if (e.getKeyCode() == KeyEvent.VK_TAB)
       {
           int row = tabVc.getSelectedRow();
           int col = tabVc.getSelectedColumn();
           // Tab from column 3 of the last row leaves the table, so the row is validated at that
           // point.
           if (col == 3 && row == vc.getRowCount() - 1)
           { // tabbing out of table
               if (!validVc()) {statusbar.setMessage("Done");}
           }
       }
   }
}

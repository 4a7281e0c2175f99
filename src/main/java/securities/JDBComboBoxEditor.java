/*
 * Edits a table cell with a JDBComboBox: the cell's display text preselects the entry, and the
 * edited value comes back as id and text joined by DELIMITER.
 */
package securities;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class JDBComboBoxEditor extends DefaultCellEditor implements TableCellEditor
{
   public final static String DELIMITER = "~";
   private JDBComboBox cb=null;

   public JDBComboBoxEditor(JDBComboBox cb)
   {
      super(cb);
      this.cb=cb;
      // Editing starts on a double click.
      setClickCountToStart(2);
   }

   @Override
   public Object getCellEditorValue()
   {
      // For example, id 7 with text "Bonds" gives "7~Bonds".
      return cb.getSelectedValue()+DELIMITER+cb.getSelectedItem().toString();
   }

   @Override
   public Component getTableCellEditorComponent
         (JTable tab, Object value, boolean isSelected, int row, int col)
   {
      cb.setSelectedValue((String)value);
      return cb;
   }
}

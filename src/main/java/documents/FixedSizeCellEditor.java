/*
 * Table cell editor that edits text in DefaultCellEditor's own text field, which carries a
 * FixedSizeDocument built from the constructor's maximum length and a border in the table's grid
 * colour.
 */
package documents;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * konfigurierbarer Zelleneditor
 */
@SuppressWarnings("serial")
public class FixedSizeCellEditor extends DefaultCellEditor {

   int size = 5;

   /**
    * The editor's own field, the one DefaultCellEditor listens to.
    */
   JTextField tf;
   
   public FixedSizeCellEditor(int max) {
      // max - maximale Stringlaenge
	   super(new JTextField()); 
      // getComponent returns the JTextField passed to super, so tf is the field the editor's
      // listeners are attached to.
      tf = (JTextField) getComponent();
      this.size = max;
      
      Border black = new LineBorder(UIManager.getColor("Table.gridColor"));
      tf.setBorder(black);
      tf.setDocument( new FixedSizeDocument(size));
   }

   /**
    * Before each edit the document's size is set again from size, and only then is the value
    * loaded; value must be a String, or the cast fails.
    */
   @Override
   public Component getTableCellEditorComponent(JTable table, Object value,
         boolean isSelected, int row, int column) {

      ((FixedSizeDocument) tf.getDocument()).setSize(size);
      tf.setText((String) value);
      return tf;
   }
}

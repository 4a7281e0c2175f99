/*
 * Shows BigDecimal table cells as right-aligned text from AbstractRow.formatNumber, indenting
 * negative values 30 pixels from the right edge.
 */
package valrono;

import java.awt.Component;
import java.math.BigDecimal;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

@SuppressWarnings("serial")
public class QuantityRenderer extends DefaultTableCellRenderer {

	public QuantityRenderer() {
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
	     boolean isSelected, boolean hasFocus, int row, int col) {
		    
		// Values must be BigDecimal or null; other types throw ClassCastException.
		BigDecimal _value = (BigDecimal) value;  
		String _formattedValue = AbstractRow.formatNumber(_value); //Converts the input value to the required format.  
		Component result =    super.getTableCellRendererComponent (table, _formattedValue, isSelected, hasFocus, row, col);  
		((JLabel) result).setHorizontalAlignment(SwingConstants.RIGHT); 
		// compareTo ignores scale, so 0.00 counts as zero and is not indented.
		if (_value != null && _value.compareTo(BigDecimal.ZERO) < 0) {
			((JLabel) result).setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 30));  
		}
		return result;  

	}
}

/*
 * Shows BigDecimal table cells right-aligned with thousands grouping and exactly four decimals,
 * indenting negative values 30 pixels from the right edge.
 */
package valrono;

import java.awt.Component;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class Number4DigitsRenderer extends DefaultTableCellRenderer{
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
	     boolean isSelected, boolean hasFocus, int row, int col) {
		    
		// Values must be BigDecimal or null; other types throw ClassCastException, and null
		// renders as an empty cell.
		BigDecimal _value = (BigDecimal) value;  
		String _formattedValue = format4(_value); //Converts the input value to the required format.  
		Component result =    super.getTableCellRendererComponent (table, _formattedValue, isSelected, hasFocus, row, col);  
		((JLabel) result).setHorizontalAlignment(SwingConstants.RIGHT); 
		if (_value != null && _value.compareTo(BigDecimal.ZERO) < 0) {
			((JLabel) result).setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 30));  
		}
		return result;  

	}
	
	
	public static String format4(BigDecimal amount){
		if (amount==null) return null;
		// Uses the default locale's symbols and half-even rounding: 1234.5 gives "1,234.5000" and
		// -0.123456 gives "-0.1235".
		NumberFormat myFormat = new DecimalFormat("#,##0.0000");
		return myFormat.format(amount); 
	}
}

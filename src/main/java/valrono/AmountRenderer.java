/*
 * Shows BigDecimal cells right-aligned as locale currency text without the symbol, and leaves
 * amounts that round to zero blank.
 */
package valrono;

import java.awt.Component;
import java.math.BigDecimal;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

// This renderer formats amounts
public class AmountRenderer extends DefaultTableCellRenderer 
{
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
    {
		// A null cell is treated as zero, so it renders blank.
		if (value == null) value = BigDecimal.ZERO;
		BigDecimal _value = (BigDecimal)value;
    	String _formattedValue = AbstractRow.formatCurrency(_value);
    	if (AbstractRow.isZero(_value)) _formattedValue = "";
    	JLabel label = (JLabel)super.getTableCellRendererComponent(table, _formattedValue, isSelected, hasFocus, row, col);
    	label.setHorizontalAlignment(SwingConstants.RIGHT);
		// Negative amounts get an empty 30-pixel right border, which shifts them left of the
		// positive ones.
		if (_value.compareTo(BigDecimal.ZERO) < 0) label.setBorder(BorderFactory.createEmptyBorder(0,0,0,30));
		return label;
	} // end of getTableCellRendererComponent
}

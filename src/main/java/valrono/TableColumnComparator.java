package valrono;

import java.util.Comparator;

import javax.swing.table.TableColumn;

/**
 * Orders table columns by their index in the table model, whatever their place on screen.
 */
public class TableColumnComparator implements Comparator<TableColumn> {

	@Override
	public int compare(TableColumn c1, TableColumn c2) {
		return Integer.compare(c1.getModelIndex(), c2.getModelIndex());
	}
}

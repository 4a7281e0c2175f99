package query;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table model holding all rows of a query result. The ResultSet is read to its end and
 * closed in the constructor, so the model can be shown after the query thread has finished.
 */
@SuppressWarnings("serial")
public class FillTable extends AbstractTableModel {

	private final ArrayList<String> colNames = new ArrayList<String>();
	private final ArrayList<Object[]> rows = new ArrayList<Object[]>();

	public FillTable(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int cols = md.getColumnCount();
		for (int i = 1; i <= cols; i++) {
			colNames.add(md.getColumnLabel(i));
		}
		// Values stay as the driver gives them, e.g. BigDecimal for DECIMAL columns, which JQuery
		// shows with the amount renderer.
		while (rs.next()) {
			Object[] row = new Object[cols];
			for (int i = 0; i < cols; i++) {
				row[i] = rs.getObject(i + 1);
			}
			rows.add(row);
		}
		rs.close();
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return colNames.size();
	}

	@Override
	public String getColumnName(int col) {
		return colNames.get(col);
	}

	@Override
	public Object getValueAt(int row, int col) {
		return rows.get(row)[col];
	}
}

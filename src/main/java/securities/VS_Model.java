/*
 * Holds the split rows for one vaid as a table and keeps them in step with the vs table. read
 * replaces the list from the database and marks each row as on disk. Edits go through setValueAt
 * into the row setters, which set the dirty flag. save then writes each dirty row by update or
 * insert, and clears the flag only on success. isValid checks a dirty row and leaves its message
 * in the shared error field.
 */
package securities;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import valrono.AbstractModel;
import valrono.DBAccess;

public class VS_Model extends AbstractModel<VS_Row> {

	final static String VS_INVALID = "Invalid split";
	
	public VS_Model() {
		// The #vaid token is replaced by read with the requested key. The join on vaidalt supplies
		// the text of the previous entry, and ordering by vsdat keeps the rows in date order.
		setSQLs("select vs.vsid, vs.version, vs.vaid, vs.vsdat, vs.vs1, vs.vs2, "
				+ "vs.vaidalt, va.vatext from vs, va "
				+ "where vs.vaidalt=va.vaid"
				+ " and vs.vaid=" + "#vaid"
				+ " order by vs.vsdat");
		
		// Only the last four names are visible, matching the four column indexes 0 to 3 that
		// getValueAt and setValueAt handle.
		setColNames(new String[] { "", "", "", "Date", "old", "new", "Previous"});
		setVisible(new Boolean[] { false, false, false, true, true, true, true });
		setType("Split");
	}

	public void read(int vaid) {
		// Clearing first keeps rows from an earlier read for another vaid out of the list.
		getList().clear();
		String sql = getSQLs().replace("#vaid", vaid+"");
		ResultSet rs = DBAccess.getResult(sql);
		try {
			while (rs.next()) {
				VS_Row v;
				v = new VS_Row(rs.getInt(1), rs.getInt(2), rs.getInt(3), 
						rs.getDate(4),
						rs.getBigDecimal(5), rs.getBigDecimal(6), rs.getInt(7), rs.getString(8));
				// Rows read back count as stored, so save updates them instead of inserting them.
				v.setOnDisk(true);
				getList().add(v);
			}
			rs.getStatement().close();
		} catch (SQLException e) {
			DBAccess.printSQLException(e);
		}
		fireTableDataChanged();
	}

	public void save(Component comp) {
		int rowCount = getList().size();
		PreparedStatement stmtU = null;
		PreparedStatement stmtI = null;
		PreparedStatement stmt = null;
		try {
			stmtU = DBAccess.getConn().prepareStatement(
				"update Vs set version=?, VaID=?, VsDat=?, Vs1=?, Vs2=?, VaIDalt=?"
				+ " where VsID=?");
			stmtI = DBAccess.getConn().prepareStatement(
				"insert into Vs (version, VaID, VsDat, Vs1, Vs2, VaIDalt, VsID)"
				+ " values (?,?,?,?,?,?,?)");
		} catch (SQLException e) {
			DBAccess.printSQLException(e);
		}
		for (int i = 0; i < rowCount; i++) {
			VS_Row v = getList().get(i);
			if (v.isDirty()) {
				int numUpd = 0;
				try {
					if (v.isOnDisk())
						stmt = stmtU;
					else
						stmt = stmtI;
					// Both statements take the same seven parameters in the same order, so one
					// binding block serves update and insert. The value returned by incVersion is
					// written as the row's version.
					stmt.setInt(1, v.incVersion());
					stmt.setInt(2, v.getVaid());
					stmt.setDate(3, new Date(v.getVsdat().getTime()));
					stmt.setBigDecimal(4, v.getVs1());
					stmt.setBigDecimal(5, v.getVs2());
					stmt.setInt(6, v.getVaidalt());
					stmt.setInt(7, v.getVsid()); // where
					numUpd = stmt.executeUpdate();
				} catch (SQLException e) {
					// SQLState 38000 is treated as a concurrency conflict and shown to the user at
					// comp; other errors are only printed.
					if (e.getSQLState().equals("38000"))
						DBAccess.msgConcurrenceConflict(v.toString(), comp);
					else
						DBAccess.printSQLException(e);
				} finally {
					// The row is marked stored and clean only when exactly one row was written. A
					// failed row stays dirty and is tried again on the next save.
					if (numUpd == 1) {
						v.setOnDisk(true);
						v.setDirty(false);
					}
				}
			}
		}
	}

	public boolean delete(int row) {
		// An index out of range returns false and changes nothing.
		if (row > getList().size() - 1)
			return false;
		if (row < 0)
			return false;
		VS_Row v = getList().get(row);
		if (v.isOnDisk()) {
			// Matching on version as well as vsid ties the delete to the version this row holds.
			// If execute reports failure, the row stays in the list.
			if (!DBAccess.execute("delete from vs where vsid=" + v.getVsid()
					+ " and version=" + v.getVersion())) {
				return false;
			}
		}
		getList().remove(row);
		fireTableDataChanged();
		return true;
	}
	
	public boolean deleteVa(int vaid) {
		// Removes every split of vaid in the database only; the in-memory list is left unchanged.
		return DBAccess.execute("delete from vs where vaid=" + vaid);
	}

	@Override
	public Object getValueAt(int row, int col) {
		VS_Row v = getList().get(row);
		switch (col) {
		case 0:
			return v.getVsdat();
		case 1:
			return v.getVs1();
		case 2:
			return v.getVs2();
		case 3:
			return v.getVaidalttext();
		default:
			return new Object();
		}
	}

	public boolean isValid(int row) {
		// The error is reset on every call, so a message from an earlier row does not linger.
		error = "";
		if (row == -1)
			return true;
		VS_Row v = getList().get(row);
		if (!v.isDirty()) {
			return true;
		}
		if (v.getVsdat() == null) {
			error = VS_INVALID;
			return false;
		}
		// Old and new must both be nonzero, and vaidalt must be positive, or the row is rejected
		// with VS_INVALID.
		if (VS_Row.isZero(v.getVs1())) {
			error = VS_INVALID;
			return false;
		}
		if (VS_Row.isZero(v.getVs2())) {
			error = VS_INVALID;
			return false;
		}
		if (v.getVaidalt()<=0) {
			error = VS_INVALID;
			return false;
		}

		return true;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		VS_Row v = getList().get(row);
		switch (col) {
		case 0:
			v.setVsdat((java.util.Date) value);
			break;
		case 1:
			// An emptied cell becomes zero, which isValid later rejects. Parsing through toString
			// accepts numbers of any type.
			if (value == null)
				value = BigDecimal.ZERO;
			v.setVs1(new BigDecimal(value.toString()));
			break;
		case 2:
			if (value == null)
				value = BigDecimal.ZERO;
			v.setVs2(new BigDecimal(value.toString()));
			break;
		case 3:
			// value has the form "id~text"
			String[] temp = ((String) value).split(JDBComboBoxEditor.DELIMITER);
			v.setVaidalt(Integer.parseInt(temp[0]));
			if (temp.length > 1)
				v.setVaidalttext(temp[1]);
			else
				v.setVaidalttext("");
			break;
		}
		fireTableCellUpdated(row, col);
	}
	
	public void addEmptyRow(int vaid) {
		// A new row starts with key 0 and not on disk, so save inserts it. The first setter that
		// changes a value marks it dirty, and VS_Row.setDirty then draws a key from
		// DBAccess.getKey.
		VS_Row v = new VS_Row(0, 0, vaid, null, BigDecimal.ZERO, BigDecimal.ZERO, 0, "");
		getList().add(v);
		fireTableRowsInserted(getList().size() - 1, getList().size() - 1);
	}

}

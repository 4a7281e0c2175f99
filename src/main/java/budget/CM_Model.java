/*
 * Keeps the cm records in a table model and syncs them with the database. read replaces the list
 * with every stored row, ordered by text. setValueAt edits the text, which can mark a row dirty.
 * save writes only dirty rows, as an update or an insert depending on the row. delete removes a
 * stored row only while its version still matches.
 */
package budget;

import java.awt.Component;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import valrono.AbstractModel;
import valrono.DBAccess;

public class CM_Model extends AbstractModel<CM_Row> {

	public CM_Model() {
		setSQLs("select cmid, version, cmtext from cm order by cmtext");
		setColNames(new String[] { "", "", "Name" });
		setVisible(new Boolean[] { false, false, true });
		setType("Budget");
	}

	public void read() {
		getList().clear();
		ResultSet rs = DBAccess.getResult(getSQLs());
		try {
			while (rs.next()) {
				CM_Row c = new CM_Row(rs.getInt(1), rs.getInt(2), rs.getString(3));
				// Marked as stored, so save will send an update rather than an insert for this
				// row.
				c.setOnDisk(true);
				getList().add(c);
			}
			rs.getStatement().close();
		} catch (SQLException e) {
			DBAccess.printSQLException(e);
		}
		fireTableDataChanged();
	}

	public void save(Component comp) {
		int rowCount = getList().size();
		PreparedStatement stmt = null, stmtU = null, stmtI = null;
		try {
			stmtU = DBAccess.getConn().prepareStatement("update Cm set version=?, CmText=? where CmID=?");
			stmtI = DBAccess.getConn().prepareStatement("insert into Cm (version, CmText, CmID) values (?,?,?)");
		} catch (SQLException e) {
			DBAccess.printSQLException(e);
			return;
		}
		for (int i = 0; i < rowCount; i++) {
			CM_Row v = getList().get(i);
			if (v.isDirty()) {
				int numUpd = 0;
				try {
					if (v.isOnDisk())
						stmt = stmtU;
					else
						stmt = stmtI;
					// Both statements take version, text and id in the same parameter order, so
					// one set of bindings serves either; the value returned by incVersion is
					// written as the version.
					stmt.setInt(1, v.incVersion());
					stmt.setString(2, v.getCmtext());
					stmt.setInt(3, v.getCmid());
					numUpd = stmt.executeUpdate();
				} catch (SQLException e) {
					// SQLState 38000 is reported to the user as a concurrency conflict on this
					// row; any other SQL error is only printed.
					if (e.getSQLState().equals("38000"))
						DBAccess.msgConcurrenceConflict(v.toString(), comp);
					else {
						DBAccess.printSQLException(e);
					}
				} finally {
					// Flags change only when exactly one row was affected. A failed statement, or
					// an update that matched no row, leaves the row dirty, so the next save tries
					// it again.
					if (numUpd == 1) {
						v.setOnDisk(true);
						v.setDirty(false);
					}
				}
			}
		}
		try {
			stmtU.close();
			stmtI.close();
		} catch (SQLException e) {
			DBAccess.printSQLException(e);
		}
	}

	public boolean delete(int row) {
		if (row > getList().size() - 1)
			return false;
		if (row < 0)
			return false;
		CM_Row v = getList().get(row);
		// Rows never saved are only dropped from the list. A stored row is deleted only when both
		// id and version match, and if the delete fails the row stays in the list.
		if (v.isOnDisk())
			if (!DBAccess.execute("delete from cm where cmid=" + v.getCmid() + " and version=" + v.getVersion()))
				return false;
		getList().remove(row);
		fireTableDataChanged();
		return true;
	}

	@Override
	public Object getValueAt(int row, int col) {
		CM_Row v = getList().get(row);
		switch (col) {
		case 0:
			return v.getCmtext();
		default:
			return new Object();
		}
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		CM_Row v = getList().get(row);
		switch (col) {
		case 0:
			v.setCmtext((String) value);
			break;
		default:
			break;
		}
		this.fireTableCellUpdated(row, col);
	}

	public void addEmptyRow(int vaid) {
		CM_Row v = new CM_Row(0, 0, "");
		getList().add(v);
		this.fireTableRowsInserted(getList().size() - 1, getList().size() - 1);
	}

	/**
	 * Linear search returning the first row with this id, or null if there is none.
	 */
	public CM_Row get(int cmid) {
		for (int i = 0; i < getList().size(); i++) {
			CM_Row cmr = getList().get(i);
			if (cmr.getCmid() == cmid)
				return cmr;
		}
		return null;
	}

	public int indexByID(int cmid) {
		for (int i = 0; i < getList().size(); i++) {
			CM_Row cm = getList().get(i);
			if (cm.getCmid() == cmid)
				return i;
		}
		return -1;
	}
}

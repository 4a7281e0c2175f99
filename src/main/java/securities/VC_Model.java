/*
 * Manages groups or companies from the vc table as VC_Row objects behind a one-column table of
 * names. read loads all rows as on disk. Edits arrive through setValueAt and new rows through
 * addEmptyRow. save writes dirty rows with an update or an insert and then closes both statements.
 */
package securities;

import java.awt.Component;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import valrono.AbstractModel;
import valrono.DBAccess;

public class VC_Model extends AbstractModel<VC_Row> {
	
	public VC_Model() {
		setSQLs("select vcid, version, vctext from vc order by vctext");
		setColNames(new String[] { "", "", "Name"});
		setVisible(new Boolean[] {false, false, true});
		setType("Group/Company");
	}
	
	public void read() {
		getList().clear();
		ResultSet rs = DBAccess.getResult(getSQLs());
		try {
			while (rs.next()) {
				VC_Row v = new VC_Row(rs.getInt(1), rs.getInt(2), rs.getString(3));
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
			stmtU = DBAccess.getConn().prepareStatement("update Vc set version=?, VcText=? where VcID=?");
			stmtI = DBAccess.getConn().prepareStatement("insert into Vc (version, VcText, VcID) values (?,?,?)");
		} catch (SQLException e) {
			DBAccess.printSQLException(e);
		}
		
		for (int i = 0; i < rowCount; i++) {
			VC_Row v = getList().get(i);
			if (v.isDirty()) {
				
				int numUpd = 0;
				try {
					if (v.isOnDisk()) {
						stmt = stmtU;
					} else {
						stmt = stmtI;
					}
					// Update and insert share the same parameter order: version, name, then the id
					// as key or new value.
					stmt.setInt(1, v.incVersion());
					stmt.setString(2, v.getVctext());
					stmt.setInt(3, v.getVcid());
					numUpd = stmt.executeUpdate();
				} catch (SQLException e) {
					// SQL state 38000 shows a concurrent-change message and leaves the row dirty.
					if (e.getSQLState().equals("38000")) {
						DBAccess.msgConcurrenceConflict(v.toString(), comp);
						continue;
					} else {
						DBAccess.printSQLException(e);
					}
				} finally {
					// Exactly one affected row marks the row as saved and clean.
					if (numUpd == 1) {
						v.setOnDisk(true);
						v.setDirty(false);
					}
				}
			}
		}
		try {
			if (stmtU != null) stmtU.close();
			if (stmtI != null) stmtI.close();
		} catch (SQLException e) {
			DBAccess.printSQLException(e);
		}
	}
	
	/**
	 * A stored row is deleted only when both id and version match; a failed delete leaves it in
	 * the list.
	 */
	public boolean delete(int row) {
		if (row > getList().size() - 1) {
			return false;
		}
		if (row < 0) {
			return false;
		}

		VC_Row v = getList().get(row);
		if (v.isOnDisk()) {
			if (DBAccess.execute("delete from vc where vcid=" + v.getVcid() + " and version=" + v.getVersion()) == false) {
				return false;
			}
		}

		getList().remove(row);
		fireTableDataChanged();

		return true;
	}
	
	@Override
	public Object getValueAt(int row, int col) {
		VC_Row v = getList().get(row);
		switch (col) {
		case 0:
			return v.getVctext();
		default:
			return new Object();
		}
	}

	/**
	 * Checks only that the name is non-empty; unlike VA_Model, it does not reset error when the
	 * row is valid.
	 */
	public boolean isValid(int row) {
		VC_Row v = getList().get(row);
		if (v.getVctext().length() > 0) {
			return true;
		} else {
			error = "Company name required";
			return false;
		}
	}
	
	@Override
	public void setValueAt(Object value, int row, int col) {

		VC_Row v = getList().get(row);
		switch (col) {
		case 0:
			// Only column 0, the name, can be edited; other columns are ignored but still fire a
			// cell update.
			v.setVctext((String) value);
			break;
		}
		fireTableCellUpdated(row, col);
	}

	public void addEmptyRow(int vaid) {
		VC_Row v;
	
			// The new row gets a new key, version 0 and an empty name, which isValid rejects until
			// a name is set.
			v = new VC_Row(DBAccess.getKey(), 0, "");
		
		getList().add(v);
		// Tells the view that exactly one row was appended at the end.
		fireTableRowsInserted(getList().size() - 1, getList().size() - 1);
	}
}

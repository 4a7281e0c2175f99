package query;

import java.awt.Component;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import valrono.AbstractModel;
import valrono.DBAccess;

/**
 * Table model holding the stored queries of the table Sq.
 */
public class SQ_Model extends AbstractModel<SQ_Row> {
	/**
	 * <p>
	 * construct a SQ_Model object. Attention: nothing is read before
	 * calling read().
	 * </p>
	 */
	public SQ_Model() {
		// Column order here must match rs.getInt(1)..rs.getString(4) in read().
		setSQLs("select SqID, version, SqLabel, SqQuery from Sq " +
				" order by lower(SqLabel)");
		setType("Query");
	}

	/**
	 * <p>
	 * Read all rows from the table Sq and fill or refill the List of rows in
	 * the table model.
	 * </p>
	 */
	public void read() {
		// Cleared first so a re-read replaces the rows instead of adding to them.
		getList().clear();
		ResultSet rs = DBAccess.getResult(getSQLs());
		try {
			while (rs.next()) {
				SQ_Row q =
					new SQ_Row(rs.getInt(1), rs.getInt(2), rs.getString(3),
							rs.getString(4));
				// Rows on disk are updated rather than inserted by save, and delete removes them
				// from the table too.
				q.setOnDisk(true);
				getList().add(q);
			}
			rs.getStatement().close();
		} catch (SQLException e) {
			DBAccess.printSQLException(e);
		}
	}

	/**
	 * <p>
	 * Inserts or updates all changed SQ_Row objects in List.
	 * </p>
	 *
	 * @param comp the window for conflict messages
	 */
	public void save(Component comp) {
		int rowCount = getList().size();
		SQ_Row q;
		PreparedStatement stmtU = null, stmtI =
			null, stmt =
				null;
		int numUpd;
		try {
			stmtU =
				DBAccess
					.getConn()
					.prepareStatement(
							"update Sq set version=?, SqLabel=?, SqQuery=? where SqID=?");
			stmtI =
				DBAccess
					.getConn()
					.prepareStatement(
							"insert into Sq (version, SqLabel, SqQuery, SqID) values (?,?,?,?)");
		} catch (SQLException e) {
			DBAccess.printSQLException(e);
		}

		for (int i = 0; i < rowCount; i++) {
			q = getList().get(i);
			numUpd = 0;
			if (q.isDirty()) {
				try {
					if (q.isOnDisk()) {
						stmt = stmtU;
					} else {
						stmt = stmtI;
					}
					// Insert and update take version, label, query and id in the same positions,
					// so one set of bindings serves both.
					stmt.setInt(1, q.incVersion());
					stmt.setString(2, q.getSqLabel());
					stmt.setString(3, q.getSqQuery());
					stmt.setInt(4, q.getSqID());
					numUpd = stmt.executeUpdate();
				} catch (SQLException e) {
					// SQL state 38000 is reported as a concurrency conflict and the row stays
					// dirty.
					if (e.getSQLState().equals("38000")) {
						DBAccess.msgConcurrenceConflict(q.toString(), comp);
						continue;
					} else {
						DBAccess.printSQLException(e);
					}
				} finally {
					// Only exactly one affected row marks the row saved; otherwise it stays dirty
					// and is written again on the next save.
					if (numUpd == 1) {
						q.setOnDisk(true);
						q.setDirty(false);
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

	/**
	 * <p>
	 * delete a row from DB and from List
	 * </p>
	 *
	 * @param row
	 *            index in List, not DB row
	 * @return true if an item has been deleted, else false
	 */
	public boolean delete(int row) {
		if (row > getList().size() - 1) {
			return false;
		}
		if (row < 0) {
			return false;
		}

		SQ_Row q = getList().get(row);
		// A row that was never stored is removed from the list only.
		if (q.isOnDisk()) {
			// The version in the condition limits the delete to the version this row was read or
			// saved with.
			if (DBAccess.execute("delete from sq where sqid=" + q.getSqID()
				+ " and version=" + q.getVersion())) {
			} else {
				return false;
			}
		}
		getList().remove(row);
		fireTableDataChanged();
		return true;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return null;
	}

}

/*
 * Loads, edits, validates, saves and deletes securities from the va table, holding them as VA_Row
 * objects in the inherited list that backs a table view. read replaces the list from the database
 * and marks every row as on disk. save then writes only dirty rows, using an update for rows
 * already on disk and an insert for the rest. Before a row is written, any pending rename is
 * pushed to the bz table. canDelete queries several tables for references and should be checked
 * before delete removes a stored row.
 */
package securities;

import java.awt.Component;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import valrono.AbstractModel;
import valrono.DBAccess;

public class VA_Model extends AbstractModel<VA_Row> {
	
	/**
	 * Shared message for the three checks in isValid that a calculated security lacks its basis,
	 * its option type or a nonzero ratio; all three set errorno 2.
	 */
	static final String VA_INVALID = "Invalid security - not enough information to calculate the intrinsic value";

	public VA_Model() {
		// Tracked securities come first (descending on a boolean column), then by name; the column
		// order must match the positional getters in read.
		setSQLs("select vaid, version,  vatext, vaidentifier, vatracked, vatyp, vavaluta, vcid, valocked, vacalculated, vacalcbasisid, vaexercise, vaquantity, vaoptiontype, vaticker "
				+ "from va order by vatracked desc , vatext");
		setColNames(new String[] { "", "", "Name", "", "T", "", "", "", "", "C", "", "", "", "", "", ""});
		setVisible(new Boolean[] {false, false, true, false, true, false, false, false, false, true, false, false, false, false, false, false});
		setType("Security");
	}
	
	public void read() {
		getList().clear();
		String sql = getSQLs();
		ResultSet rs = DBAccess.getResult(sql);
		try {
			while (rs.next()) {
				VA_Row v = new VA_Row(rs.getInt(1), rs.getInt(2), rs.getString(3),
						rs.getString(4), rs.getBoolean(5), rs.getInt(6), rs.getInt(7), rs.getInt(8), 
						rs.getBoolean(9), rs.getBoolean(10), rs.getInt(11), rs.getBigDecimal(12), rs.getBigDecimal(13), rs.getInt(14), rs.getString(15));
				// Rows built from query results are marked on disk, so save updates rather than
				// inserts them and delete removes them from the table.
				v.setOnDisk(true);
				getList().add(v);
			}
			rs.getStatement().close();
		} catch (SQLException e) {
			DBAccess.printSQLException(e);
		}
		
		// Fired even after an SQL error, so the view redraws from whatever rows were read.
		fireTableDataChanged();
	}
	
	public void save(Component comp) {
		int rowCount = getList().size();
		PreparedStatement stmtU = null;
		PreparedStatement stmtI = null;
		PreparedStatement stmt = null;
		try {
			// Both statements are prepared once and reused for every dirty row; the insert lists
			// VaID last, so parameters 1 to 15 line up with the update, whose key is also
			// parameter 15.
			stmtU = DBAccess.getConn().prepareStatement("update Va set version=?, VaText=?, VaIdentifier=?, "
					+ "VaTracked=?, VaTyp=?, VaValuta=?, VcID=?, VaLocked=?, VaCalculated=?, VaCalcBasisID=?, VaExercise=?, VaQuantity=?, VaOptionType=?, VaTicker=? where VaID=?");
			stmtI = DBAccess.getConn().prepareStatement("insert into Va (version, VaText, VaIdentifier, "
					+ "VaTracked, VaTyp, VaValuta, VcID, VaLocked, VaCalculated, VaCalcBasisID, VaExercise, VaQuantity, VaOptionType, VaTicker, VaID) "
					+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		} catch (SQLException e) {
			DBAccess.printSQLException(e);
		}
		
		for (int i = 0; i < rowCount; i++) {
			VA_Row v = getList().get(i);
			if (v.isDirty()) {
				
				int numUpd = 0;
				try {
					// renames the security in the bz table if its name was changed
					if (v.propagateText() == false) {
						// If the rename fails, save returns at once, so this row and every later
						// row stay dirty and unsaved.
						return;
					}
					if (v.isOnDisk()) {
						stmt = stmtU;
					} else {
						stmt = stmtI;
					}
					// The version written is the value returned by incVersion; delete later
					// matches on this stored version.
					stmt.setInt(1, v.incVersion());
					stmt.setString(2, v.getVatext());
					stmt.setString(3, v.getVaidentifier());
					stmt.setBoolean(4, v.isVatracked());
					stmt.setInt(5, v.getVatyp());
					// A currency or basis id of 0 or less is stored as NULL rather than as a zero
					// reference; a new row made by VA_Row(int) has both ids at 0.
					if (v.getVavaluta() > 0) {
						stmt.setInt(6, v.getVavaluta());
					} else {
						stmt.setNull(6, java.sql.Types.INTEGER);
					}
					stmt.setInt(7, v.getVcid());
					stmt.setBoolean(8, v.isValocked());
					stmt.setBoolean(9, v.isVacalculated());
					if (v.getVacalcbasisid() > 0) {
						stmt.setInt(10, v.getVacalcbasisid());
					} else {
						stmt.setNull(10, java.sql.Types.INTEGER);
					}
					// The strike goes to VaExercise and the strike ratio to VaQuantity, mirroring
					// the column order read passes to the VA_Row constructor.
					stmt.setBigDecimal(11, v.getVastrike());
					stmt.setBigDecimal(12, v.getVastrikeratio());
					stmt.setInt(13, v.getVaoptiontype());
					stmt.setString(14, v.getVaTicker());
					stmt.setInt(15, v.getVaid());
					numUpd = stmt.executeUpdate();
				} catch (SQLException e) {
					// SQL state 38000 is reported to the user as a concurrent-change conflict for
					// this row, which stays dirty while the loop moves on.
					if (e.getSQLState().equals("38000")) {
						DBAccess.msgConcurrenceConflict(v.toString(), comp);
						continue;
					} else {
						DBAccess.printSQLException(e);
					}
				} finally {
					// Only an update or insert that touched exactly one row clears the dirty flag;
					// clearing it also drops the remembered old name in VA_Row.setDirty.
					if (numUpd == 1) {
						v.setOnDisk(true);
						v.setDirty(false);
					}
				}
			}
		}
	}
	
	/**
	 * Out-of-range rows are refused. A stored row is deleted only where both id and version match,
	 * and if execute returns false the row stays in the list. An unsaved row is simply dropped
	 * from the list.
	 */
	public boolean delete(int row) {
		if (row > getList().size() - 1) {
			return false;
		}
		if (row < 0) {
			return false;
		}

		VA_Row v = getList().get(row);
		if (v.isOnDisk()) {
			if (DBAccess.execute("delete from va where vaid=" + v.getVaid() + " and version=" + v.getVersion()) == false) {
				return false;
			}
		}

		getList().remove(row);
		fireTableDataChanged();

		return true;
	}
	
	/**
	 * Answers whether any loaded security uses vaid as its calculation basis.
	 */
	public boolean isCalcBasis(int vaid) {
		for (int i = 0; i < getList().size(); i++) {
			VA_Row v = getList().get(i);
			if (v.getVacalcbasisid() == vaid) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public Object getValueAt(int row, int col) {
		VA_Row v = getList().get(row);
		switch (col) {
		case 0:
			return v.getVatext();
		case 1:
			return v.isVatracked();
		case 2:
			return v.isVacalculated();
		default:
			return new Object();
		}
	}

	/**
	 * Resets error and errorno first; row -1 and unchanged rows pass. Example: a dirty calculated
	 * row with basis 5, option type 1 and ratio 0 fails with errorno 2.
	 */
	public boolean isValid(int row) {
		error = "";
		errorno = -1;
		
		if (row == -1) {
			return true;
		}

		VA_Row v = getList().get(row);
		if (v.isDirty() == false) {
			return true;
		}
		if (v.getVatext().equals("")) {
			error = "Invalid security - security name required";
			errorno = 1;
			return false;
		}
	
		if (v.isVacalculated()) {
			if (v.getVacalcbasisid() < 1) {
				error = VA_INVALID;
				errorno = 2;
				return false;
			}
			if (v.getVaoptiontype() < 1) {
				error = VA_INVALID;
				errorno = 2;
				return false;
			}
			if (VA_Row.isZero(v.getVastrikeratio())) {
				error = VA_INVALID;
				errorno = 2;
				return false;
			}
		}
		return true;
	}

	public boolean canDelete(int row) {
		VA_Row v = getList().get(row);
		error = v.getVatext() + " can't be deleted because ";
		String text = "";
		// A stored row that was renamed but not yet saved still appears under its old name in bz,
		// so that old name is the one searched for.
		if (v.isOnDisk() && ! v.getOldtext().equals("")) {
			text = v.getOldtext();
		} else {
			text = v.getVatext();
		}
		
		// Names are compared in lower case, with single quotes doubled for the SQL literal.
		String s1 = "select count(*) from bz, ko where bz.koid=ko.koid and ko.koart='P' and lower(bztext)='" + text.toLowerCase().replace("'", "''") + "'";
		String s2 = "select count(*) from va where vavaluta=" + v.getVaid();
		String s3 = "select count(*) from bl where blvaluta=" + v.getVaid();
		String s4 = "select count(*) from va where vacalcbasisid=" + v.getVaid();
		String s5 = "select count(*) from vs where vaidalt=" + v.getVaid();

		// The checks run in order, and the first nonzero count decides the reason appended to
		// error; error is cleared only when all five counts are 0.
		if (! DBAccess.get(s1).equals("0")) {
			error = error + "it is being used in documents";
			return false;
		}
		if (! DBAccess.get(s2).equals("0")) {
			error = error + "this currency is used by some security";
			return false;
		}
		if (! DBAccess.get(s3).equals("0")) {
			error = error + "this currency is used in some document";
			return false;
		}
		if (! DBAccess.get(s4).equals("0")) {
			error = error + "it is an underlying security";
			return false;
		}
		if (! DBAccess.get(s5).equals("0")) {
			error = error + "some split uses it as previous security";
			return false;
		}
		
		error = "";
		return true;
	}

	/**
	 * The comparison ignores case and returns false when any row already has the name, including
	 * the row being edited; for example, "gold" clashes with "Gold".
	 */
	public boolean isNewText(String s) {
		for (int i = 0; i < getList().size(); i++) {
			VA_Row v = getList().get(i);
			if ((s.toLowerCase().equals(v.getVatext().toLowerCase())) ) {
				return false;
			}
		}
		return true;
	}
}

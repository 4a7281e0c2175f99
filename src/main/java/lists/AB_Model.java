/*
 * Loads the rows of table ab into an in-memory list for a Swing table model, writes changed rows
 * back and deletes rows under a version check. read replaces the whole list and marks each row as
 * already on disk. Editing a row marks it dirty, and save then writes each dirty row as an update
 * or an insert depending on that on-disk flag. isValid checks one edited row, and delete removes a
 * row from both the database and the list.
 */
package lists;

import java.awt.Component;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import valrono.AbstractModel;
import valrono.DBAccess;

public class AB_Model extends AbstractModel<AB_Row> {
	public AB_Model() {
		// The first two columns are hidden keys, and the order of the select fixes the order of
		// the AB_Row constructor arguments in read.
		setSQLs("select abid, version,  abtext, abdat"
    			 + " from ab order by abdat");
		setColNames(new String[] {"", "", "Name", "Date"});
		setVisible(new Boolean[] {false, false, true, true});
		setType("List");
	}
	
    public void read() {
    	// Clearing first makes read a full reload, so any unsaved rows are dropped.
    	getList().clear();
		String sql = getSQLs();
        ResultSet rs = DBAccess.getResult(sql);
        try {
			while (rs.next()) {
				AB_Row ab = new AB_Row(
						rs.getInt(1), 
						rs.getInt(2),
						rs.getString(3), 
						rs.getDate(4));
				ab.setOnDisk(true);
				getList().add(ab);
			}
			rs.getStatement().close();
		} catch (SQLException e) {
			DBAccess.printSQLException(e);
		}
		fireTableDataChanged();
    }
    
    public void save(Component comp) {
        int count = getList().size();
        PreparedStatement stmtU = null, stmtI = null, stmt = null;
        try {
        	// Both statements take the same parameter order (version, text, date, id), so the one
        	// set of bindings in the loop serves either statement.
        	stmtU = DBAccess.getConn().prepareStatement(
        			"update Ab set version=?, AbText=?, AbDat=? where AbID=?");
        	stmtI = DBAccess.getConn().prepareStatement(
        			"insert into Ab (version, AbText, AbDat, AbID)"
        			 + " values (?,?,?,?)");
	    } catch (SQLException e) {
	    	DBAccess.printSQLException(e);
	    	return;
	    }
        for (int i = 0; i < count; i++) {
        	AB_Row ab = getList().get(i);
        	// Clean rows are skipped. Rows read from disk are updated by id, and new rows are
        	// inserted with the id they already carry.
        	if (ab.isDirty()) {
        		int numUpd = 0;
        		try {
        			if (ab.isOnDisk()) {
	        			stmt = stmtU;
	        		} else {
	        			stmt = stmtI;
	        		}
        			stmt.setInt(1,  ab.incVersion());
        			stmt.setString(2, ab.getAbtext());
        			stmt.setDate(3, new Date(ab.getAbdat().getTime()));
        			stmt.setInt(4, ab.getAbid());
        			numUpd = stmt.executeUpdate();
	    		} catch (SQLException e) {
	    			// SQL state 38000 is shown to the user as a concurrency conflict for this row.
	    			// Other errors are only printed, and the loop goes on with the next row.
	    			if (e.getSQLState().equals("38000")) {
	    				DBAccess.msgConcurrenceConflict(
	    						ab.toString(), comp);
	    			} else {
	    				DBAccess.printSQLException(e);
	    			}
		    	} finally {
		    		// Only a write that touched exactly one record clears the flags, so a failed
		    		// or zero-row write leaves the row dirty for the next save.
		    		if (numUpd == 1) {
			        	ab.setOnDisk(true);
		        		ab.setDirty(false);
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
    	if (row > getList().size() - 1) return false;
    	if (row < 0) return false;
    	AB_Row ab = getList().get(row);
    	if (ab.isOnDisk()) {
    		// Because of the version condition, nothing is deleted if the stored version differs
    		// from the row's version. A false result from execute keeps the row in the list.
    		String stmt =  "delete from ab where abid="
    							+ ab.getAbid() 
    							+ " and version=" + ab.getVersion();
    		if (!DBAccess.execute(stmt)) return false;
    	}
    	getList().remove(row);
		fireTableDataChanged();
    	return true;
    }
    
	@Override
	public Object getValueAt(int row, int col) {
		AB_Row ab = getList().get(row);
		// Column index 0 yields the text and index 1 the date. Any other index gives the
		// placeholder string.
		switch (col) {
			case 0: return ab.getAbtext();
			case 1: return ab.getAbdat();
		}
		return "???";
	}
	
	
	public boolean isValid(int row) {
		error = "";
		errorno = -1;
		// Row -1 means no selection and passes. A clean row passes without any checks.
		if (row == -1) return true;
		AB_Row ab = getList().get(row);
		if (!ab.isDirty()) return true;
		// The date is checked before the name, so a row missing both reports errorno 1.
		if (ab.getAbdat() == null) {
			error = "Invalid list - date required";
			errorno = 1;
			return false;
		}
		if (ab.getAbtext().equals("")) {
			error = "Invalid list - name required";
			errorno = 2;
			return false;
		}
		return true;
	}
}

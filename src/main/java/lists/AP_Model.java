/*
 * Manages the items of one list, which are rows of table ap joined through bz and bl to get a
 * date, a document text, an amount and a quantity. read loads the items for a given abid. save
 * writes only the ap columns (keys and sign), so the joined values are display-only. The sign is
 * the only editable cell, and each change refreshes the window's balance. getBalance sums the
 * amounts with the same sign rule that getValueAt uses for the displayed amount. delete, deleteAb
 * and deleteVa act on the database directly.
 */
package lists;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import valrono.AbstractModel;
import valrono.DBAccess;

public class AP_Model extends AbstractModel<AP_Row> {

	final static String VS_INVALID = "Invalid split";
	
	public AP_Model() {
		// read fills in the :abid placeholder by plain text replacement. The order of the select
		// fixes the AP_Row constructor argument order, with blid coming last.
		setSQLs("select ap.apid, ap.version, ap.abid, ap.bzid,"
   				+ " bl.bldat, bl.bltext, bz.bzbetrag, bz.bzmenge,"
   				+ " bz.bztext, ap.apvorz, bl.blid"	 
   				+ " from ap"
   					+ " join ab on ap.abid=ab.abid"
   					+ " join bz on bz.bzid=ap.bzid"
   					+ " join bl on bl.blid=bz.blid"
   				+ " where ap.abid=:abid" 
       			+ "             order by bl.bldat, bl.bltext");
		setColNames(new String[] {"", "", "", "", "Date", 
				"Document", "Amount", "Quantity", "Item", "Sign", ""});
		setVisible(new Boolean[] 
				{false, false, false, false, true, true, true, true, true, true, false});
		setType("List Item");
	}

	public void read(int abid) {
    	getList().clear();
		// Inserts the number as text in place of :abid, so abid 7 gives where ap.abid=7.
		String sql = getSQLs().replace(":abid", "" + abid);
        ResultSet rs = DBAccess.getResult(sql);
		try {
			while (rs.next()) {
				AP_Row ap = new AP_Row(
						rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4), 
						rs.getDate(5), rs.getString(6), rs.getBigDecimal(7), 
						rs.getBigDecimal(8), rs.getString(9), rs.getBoolean(10), 
						rs.getInt(11));
				ap.setOnDisk(true);
				getList().add(ap);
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
        	// Both statements list their parameters as version, list id, item id, sign and key, so
        	// the shared bindings below fit either one.
        	stmtU = DBAccess.getConn().prepareStatement(
        			"update Ap set version=?, AbID=?, BzID=?, ApVorz=? where ApID=?");
        	stmtI = DBAccess.getConn().prepareStatement(
        			"insert into Ap (version, AbID, BzID, apVorz, ApID)"
        			 + " values (?,?,?,?,?)");
	    } catch (SQLException e) {
	    	DBAccess.printSQLException(e);
	    	return;
	    }
        for (int i = 0; i < count; i++) {
        	AP_Row ap = getList().get(i);
        	if (ap.isDirty()) {
        		int numUpd = 0;
        		try {
        			if (ap.isOnDisk()) {
	        			stmt = stmtU;
	        		} else {
	        			stmt = stmtI;
	        		}
        			stmt.setInt(1,  ap.incVersion());
        			stmt.setInt(2, ap.getAbid());
        			stmt.setInt(3, ap.getBzid());
        			stmt.setBoolean(4, ap.getApvorz());
        			stmt.setInt(5, ap.getApid());
        			numUpd = stmt.executeUpdate();
	    		} catch (SQLException e) {
	    			if (e.getSQLState().equals("38000")) {
	    				DBAccess.msgConcurrenceConflict(
	    						ap.toString(), comp);
	    			} else {
	    				DBAccess.printSQLException(e);
	    			}
		    	} finally {
		    		// As in the list model, a row becomes clean only when exactly one record was
		    		// written. Otherwise it stays dirty for the next save.
		    		if (numUpd == 1) {
			        	ap.setOnDisk(true);
		        		ap.setDirty(false);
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
    	AP_Row ap = getList().get(row);
    	if (ap.isOnDisk()) {
	    	// The version condition means the delete happens only while the stored version still
	    	// matches. If execute fails, the row stays in the list.
	    	String stmt = "delete from ap"
	    							 + " where apid=" + ap.getApid()
	    							 + " and version=" + ap.getVersion();
	    	if (!DBAccess.execute(stmt)) return false;
    	}
    	getList().remove(row);
		fireTableDataChanged();
    	return true;
    }

    /**
     * Removes every vs record with the given vaid, regardless of which rows are loaded.
     */
    public boolean deleteVa(int vaid) {
    	String stmt = "delete from vs"
    							 + " where vaid=" + vaid;
    	return DBAccess.execute(stmt);
    }
    
	@Override
	public Object getValueAt(int row, int col) {
		AP_Row ap = getList().get(row);
		switch (col) {
			case 0: return ap.getBldat();
			case 1: return ap.getBltext();
			// An amount with the sign flag set is shown negated, so 12.50 displays as -12.50.
			case 2: 
				if (ap.getApvorz()) {
					return ap.getBzbetrag().negate();
				} else {
					return ap.getBzbetrag();
				}
			case 3: return ap.getBzmenge();
			case 4: return ap.getBztext();
			case 5: return ap.getApvorz();
		}
		return "???";
	}
	
    @Override
    public void setValueAt(Object value, int row, int col) {
    	AP_Row ap = getList().get(row);
    	switch (col) {
			// Only the sign column is written back, and the balance is refreshed right after. The
			// row is repainted whatever the column.
			case 5: 
				ap.setApvorz((Boolean) value); 
				JLists.getWindow().setBalance();
				break;
		}
    	fireTableRowsUpdated(row, row);
    }
    
    @Override
    public boolean isCellEditable(int row, int col) {
    	if (col == 5) return true;
    	return false;
    }
    
    /**
     * Adds unsigned amounts and subtracts signed ones, so 10 plus a signed 4 gives 6. A missing
     * amount counts as zero through getBzbetrag.
     */
    public BigDecimal getBalance() {
    	BigDecimal result = BigDecimal.ZERO;
    	for (int i = 0; i < getRowCount(); i++) {
    		AP_Row ap = getList().get(i);
    		if (ap.getApvorz()) {
    			result = result.subtract(ap.getBzbetrag());
    		} else {
    			result = result.add(ap.getBzbetrag());
    		}
    	}
    	return result;
    }
    
    public void addEmptyRow(int abid) {
    	// A new item starts with key 0 so that AP_Row assigns a key the first time the row is
    	// marked dirty. bzid and blid start at -1. The row is not dirty yet, so save ignores it
    	// until a saved field changes.
    	AP_Row ap = new AP_Row(0, 0, abid, -1, null, "", BigDecimal.ZERO, BigDecimal.ZERO, "", false, -1);
    	getList().add(ap);
		fireTableRowsInserted(getList().size() - 1, getList().size() - 1);
    }

	/**
	 * Removes all items of a list in the database with one statement and leaves the loaded rows
	 * untouched.
	 */
	public boolean deleteAb(int abid) {
    	String stmt = "delete from ap"
    							 + " where abid=" + abid;
    	return DBAccess.execute(stmt);
	}

	/**
	 * Scans only the loaded rows, so items that are in the database but not loaded are not found.
	 */
	public boolean isListed(int bzID) {
		for (int i = 0; i < getRowCount(); i++) {
    		AP_Row ap = getList().get(i);
    		if (ap.getBzid() == bzID) return true;
    	}
		return false;
	}

}

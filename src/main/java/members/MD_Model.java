/*
 * Loads members into a table model, one aggregated row per member, and writes edited rows back.
 * read() runs the grouped query and fills the list with MD_Row objects marked as stored. The table
 * edits rows through setValueAt, and isValid checks the selected row. save() then inserts or
 * updates each dirty row, depending on whether it is stored. hasTransfers and
 * members_with_transfers only reflect the counts from the last read().
 */
package members;

import java.awt.Component;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import valrono.AbstractModel;
import valrono.DBAccess;

public class MD_Model extends AbstractModel<MD_Row> {

	public MD_Model(){
		// Grouping by every md column gives one result row per member. The left outer joins keep
		// members with no account or bookings, and their sums come back as null. Balance negates
		// bz.bzbetrag, and the transfer count and sum only take rows where bl.blwiz is 'T'.
		setSQLs("select md.mdid, md.version, md.mdtext, md.username, md.mdtranskoid, " +
				"	min(ko.konr || '  ' || ko.kotext) as ko, " +
				"	count(case when bl.blwiz='T' then bl.blid else null end) as cnt_transfers, " +
				"	sum(-bz.bzbetrag) as balance, " +
				"	sum(case when bl.blwiz='T' then -bz.bzbetrag else null end) as sum_transfers from md " +
				"	left outer join ko on ko.koid=md.mdtranskoid " +
				"	left outer join bz on bz.koid=md.mdtranskoid " +
				"	left outer join bl on bz.blid=bl.blid group by md.mdid, md.version, md.mdtext, md.username, md.mdtranskoid order by md.mdtext");
		// The nine names and visibility flags follow the nine select columns by position.
		setColNames(new String[]   {"","","Member" ,"Username","Sharing Account",""   ,""   ,"Balance",""}); 
		setVisible( new Boolean[]{false,false,true,true,true,false,false,true,false}); 
		setType("Member");
	}

	public void read() {
		getList().clear();
		String sql = getSQLs();
	    	ResultSet rs = DBAccess.getResult(sql);
	        try {
	            while (rs.next()) {
					// The constructor arguments follow the select list order, so a change to the
					// query means a change to this mapping. A null account id reads as 0, which
					// save() writes back as NULL.
					MD_Row m = new MD_Row(
							rs.getInt(1),
							rs.getInt(2),
							rs.getString(3),
							rs.getString(4),
							rs.getInt(5),
							rs.getString(6),
							rs.getInt(7),
							rs.getBigDecimal(8),
							rs.getBigDecimal(9)
					);
					// Marking the row as stored makes save() use the update statement for it
					// instead of the insert.
					m.setOnDisk(true);
					getList().add(m);
	            }
	            rs.getStatement().close();
	        } catch (SQLException e) {
	        	DBAccess.printSQLException(e);
	        }
		fireTableDataChanged();
	}

	public void save(Component comp) {
		int i;
		MD_Row m;
		int rowCount = getList().size();
	    PreparedStatement stmtU = null;
	    PreparedStatement stmtI = null;
	    PreparedStatement stmt = null;
	    error = "";
	    try {
			stmtU = DBAccess.getConn().prepareStatement( "update Md set version=?, MdText=?, username=?, MdTransKoID=? where MdID=?");
			stmtI = DBAccess.getConn().prepareStatement("insert into Md (version, MdText, username, MdTransKoID, MdID) values (?,?,?,?,?)");
		} catch (SQLException e) {
			DBAccess.printSQLException(e);
		}
	    for (i=0;i<rowCount;i++) {
			m = getList().get(i);
			int numUpd = 0;
			if (m.isDirty()) {
				try {
					if (m.isOnDisk()) {
						stmt = stmtU;
			        }
			        else {
			        	stmt = stmtI;
			        }
					// Both statements take their parameters in the same order, with MdID last, so
					// one set of bindings serves both update and insert. An account id of 0 or
					// less is stored as NULL.
					stmt.setInt(1,m.incVersion());
					stmt.setString(2, m.getMdText());
					stmt.setString(3, m.getUsername());
					if (m.getMdTransKoID() > 0)
						stmt.setInt(4, m.getMdTransKoID());
					else
						stmt.setNull(4, Types.INTEGER);
					stmt.setInt(5, m.getMdID());
					numUpd = stmt.executeUpdate();
				}catch (SQLException e ) {
					// SQL state 38000 is reported as a concurrency conflict; any other error is
					// printed and kept in error for the caller.
					String str = e.getSQLState();
					if (str.equals("38000"))
						DBAccess.msgConcurrenceConflict(m.toString(), comp);
					else {
						error = e.getMessage();
						DBAccess.printSQLException(e);
					}
				} finally {
					// A row is marked stored and clean only when exactly one row was affected.
					// Otherwise it stays dirty, and the next save() tries it again.
					if (numUpd == 1) {
						m.setOnDisk(true);
						m.setDirty( false);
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
	
	String isRequired(int i) {
		return "'"+getColumnName(i)+"' is a required field";
	}
	
	public boolean isValid(int row) {
		error = "";
		// -1 means no row is selected and passes. Rows that are not dirty pass without checks.
		// Only the member text is required.
		if (row==-1)
			return true;
		MD_Row m= getList().get(row);
		if (!m.isDirty())
			return true;
		if ((m.getMdText()==null)||(m.getMdText().isEmpty())) {
				error = isRequired(0);
				return false;
		}
		return true;
	}

	public Object getValueAt( int row, int col) {
		MD_Row m = getList().get(row);
		// Table columns 0 to 3 map to text, username, account text and balance. Any other column
		// gets a fresh placeholder object.
		switch (col) {
			case 0: return m.getMdText();
			case 1: return m.getUsername();
			case 2: return m.getKo();
			case 3: return m.getBalance();
			default: return new Object();
		}
	}

    public void setValueAt(Object value, int row, int col) {
		MD_Row m = getList().get(row);
		String[] temp;
		switch (col) {
			case 0: m.setMdText((String)value); break;
			case 1: m.setUsername((String) value);break;
			case 2: 
						// value has the form "koid~account text"
						temp  = ((String)value).split("~");
						m.setMdTransKoID(Integer.parseInt(temp[0]));
						if (temp.length > 1)
							m.setKo(temp[1]);
						else
							m.setKo("");
						break;
		}
		fireTableCellUpdated( row, col);
    }

    public boolean hasTransfers() {
    	for (int i=0; i<getRowCount(); i++) {
			MD_Row m = getList().get(i);
			if (m.getCntTransfers() > 0)
				return true;
    	}
    	return false;
    }
    
    public String members_with_transfers() {
    	// Joins the matching member texts with " and ", as in "A and B". It returns an empty
    	// string when no row has transfers.
    	String s = "";
    	for (int i=0; i<getRowCount(); i++) {
			MD_Row m = getList().get(i);
			if (m.getCntTransfers() > 0) {
				if (!s.equals("")) {
					s += " and ";
				}
				s += m.getMdText();
			}
    	}
    	return s;
    	
    }
}

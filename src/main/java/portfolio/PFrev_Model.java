package portfolio;

import java.sql.ResultSet;
import java.sql.SQLException;

import valrono.AbstractModel;
import valrono.DBAccess;

/**
 * Reads in all revenues (dividends, interest) of a portfolio
 */
public class PFrev_Model extends AbstractModel<PFrev_Row> {

	/**
	 * constructor
	 */
	public PFrev_Model() {
		// define the SQL's for populating the list
		String sql = "";
		// Sums bookings marked 'D', per calendar year and booking text, for one security. The year
		// is read back as a string.
		sql += "select year(bldat), bltext, sum(bzbetrag) from pf where vaid in (:vaid) and blwiz= 'D' group by year(bldat), bltext ";
		sql += "        order by year(bldat) asc";
		setSQLs(sql);
		
		// define the column names
		final String[] column = {"Year", "Document", "Amount"};
		setColNames(column);
		
		// define which columns are displayed
		final Boolean[] columnVisible = {true, true, true};
		setVisible(columnVisible);
		
		// define the type of the list content: used for reading and writing back
		setType("Valuation");
	}

	/**
	 * read function
	 * @param sel_vaid	id of the valuation accounts
	 */
	public void read(int sel_vaid) {
		
		// remove all currently contained elements
		getList().clear();
		
		// define SQL string
		String sql = getSQLs();
		// The id is put into the SQL text directly.
		sql = sql.replace(":vaid", "" + sel_vaid);
		
		// run SQL
		ResultSet rs = DBAccess.getResult(sql);
		
		try {
			
			while (rs.next()) {
				
				// create a new row per resultset line
				PFrev_Row p = new PFrev_Row(
						rs.getString(1), 
						rs.getString(2), 
						rs.getBigDecimal(3)		
				);
				
				p.setOnDisk(true);
				getList().add(p);

			}
			
			rs.getStatement().close();
			
		} catch (SQLException e) {
			
			DBAccess.printSQLException(e);
			e.printStackTrace();
			
		}
		
        // Fired even after an SQL error, so the view shows the cleared or partly filled list.
        fireTableDataChanged();
        
	}

	/**
	 * get the value for a given cell in a TableModel
	 * @param row The row of the cell value to be returned
	 * @param col The column of the cell value to be returned
	 * @return The value of the cell as given by the row / column, as an Object
	 */
	@Override
	public Object getValueAt(int row, int col) {

		PFrev_Row v = getList().get(row);

		switch (col) {
			// Columns map one to one to Year, Document and Amount; any other column shows an empty
			// string.
			case 0: return v.getYear();
			case 1: return v.getBltext();
			case 2: return v.getAmount();
		}

		return "";
		
	}
	
}

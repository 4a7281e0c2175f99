package portfolio;

import java.sql.ResultSet;
import java.sql.SQLException;

import valrono.AbstractModel;
import valrono.DBAccess;

/**
 * Reads in all transactions of a portfolio
 */
public class PFdoc_Model extends AbstractModel<PFdoc_Row> {

	/**
	 * constructor
	 */
	public PFdoc_Model() {
		
		// define the SQL's for populating the list
		String sql = "";
		sql += "select bldat, vatext, bltext, sum(bzmenge), ";
		// Price is the summed amount over the summed quantity. Multiplying by 1.000000 forces
		// decimal division, e.g. 1500 / 10 gives 150.000000. It is null when the quantities add up
		// to zero.
		sql += "     case when sum(bzmenge)<>0 then sum(bzbetrag)*1.000000/sum(bzmenge) else null end, ";
		sql += "    sum(bzbetrag), blid, bzid ";
		sql += " from pf ";
		// Only bookings whose blwiz is a single blank are listed. Revenue bookings marked 'D'
		// appear in PFrev_Model instead.
		sql += "                                  where vaid in (:vaid) and blwiz= ' ' ";
		// Grouping by blid and bzid gives one row per booking line; the order by date keeps the
		// list chronological.
		sql += "group by bldat, vatext, bltext, blid, bzid ";
		sql += "        order by bldat asc";
		setSQLs(sql);

		// define the column names
		final String[] column = {"Date", "", "Document", "Quantity", "Price", "Amount", "", ""};
		// The eight names follow the eight select columns. vatext, blid and bzid are hidden.
		setColNames(column);
		
		// define which columns are displayed
		final Boolean[] columnVisible = {true, false, true, true, true, true, false, false};
		setVisible(columnVisible);
		
		// define the type of the list content: used for reading and writing back
		setType("Transaction");
		
	}
	
	/**
	 * read function for the transactions in the portfolio
	 * @param sel_vaid	vaid of the securities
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
				PFdoc_Row p = new PFdoc_Row(
						rs.getDate(1), 
						rs.getString(2), 
						rs.getString(3), 
						rs.getBigDecimal(4),
						rs.getBigDecimal(5),
						rs.getBigDecimal(6),
						rs.getInt(7),
						rs.getInt(8)		
				);
				
				p.setOnDisk(true);
				getList().add(p);

			}
			
			rs.getStatement().close();
			
		} catch (SQLException e) {
			
			DBAccess.printSQLException(e);
			e.printStackTrace();
			
		}
		
        // Listeners are notified even after an SQL error, so the view shows the cleared or partly
        // filled list.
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
		
		PFdoc_Row p = getList().get(row);

		switch (col) {
			// Column indexes here count only the visible columns: Date, Document, Quantity, Price,
			// Amount.
			case 0: return p.getBldat();
			case 1: return p.getBltext();
			case 2: return p.getQuantity();
			case 3: return p.getPrice();
			case 4: return p.getAmount();
		}

		// Any other column yields a plain Object.
		return new Object();
		
	}

}

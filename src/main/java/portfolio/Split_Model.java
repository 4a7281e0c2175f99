package portfolio;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import valrono.AbstractModel;
import valrono.DBAccess;

/**
 * Class for storing a list of all splits in order to calculate the split ratio of a given security
 */
public class Split_Model extends AbstractModel<Split_Row> {

	/**
	 * check for a precursor in a split row
	 */
	public enum Precursor {SAME, DIFFERENT, BOTH};
	
	/**
	 * constructor: read all splits, sorted by date descending
	 */
	public Split_Model() {
		
		// define the SQL's for populating the list
		String sql = "select day(vsdat), month(vsdat), year(vsdat), vsdat, vaid, vs1, vs2, vaidalt from vs order by vsdat desc";
		// No column names are set because this model is used only as a list.
		setSQLs(sql);
		
		// no columns
		
	}
	
	/**
	 * read all splits
	 * @param	vaid			the current id of the security
	 * @param	precursor		if precursors should be checked (collected)
	 */	
	public void read(int vaid, Precursor precursor) {
		
		// remove all currently contained elements
		getList().clear();
		
		// define SQL string
		String s = getSQLs();
		
		// run SQL
		ResultSet rs = DBAccess.getResult(s);
		
		try (Statement stmt = rs.getStatement()) {
			
			// Splits arrive newest first, so the chain is followed backwards in time. After each
			// matching split, the search id becomes its predecessor vaidalt, even when the
			// precursor filter did not keep the row.
			while (rs.next()) {
				
				// create a new row per resultset line
				Split_Row v = new Split_Row(
						rs.getInt(1),
						rs.getInt(2),
						rs.getInt(3),
						rs.getDate(4),
						rs.getInt(5),
						rs.getBigDecimal(6),
						rs.getBigDecimal(7),
						rs.getInt(8)
				);
				
				// add to collector, if needed
				if (v.getVaid() == vaid) {
										
					// read the last quote prior to valuation date
					v.setVwkurs();

					// depending on precursor (same, different)
					switch (precursor) {
						// SAME keeps only splits where the account id stays the same.
						case SAME:
							if (vaid == v.getVaidalt()) getList().add(v);
							break;
						// DIFFERENT keeps only splits that move to a new account id.
						case DIFFERENT:
							if (vaid != v.getVaidalt()) getList().add(v);
							break;
						// BOTH keeps every split in the chain.
						case BOTH:
							getList().add(v);
					
					}
					
					// iterate through the list now by replacing the vaid
					vaid = v.getVaidalt();
					
				}
				
			}
			
		} catch (SQLException e) {
			DBAccess.printSQLException(e);
		}
		
	}
	
	/**
	 * get the value for a given cell in a TableModel
	 * @param row The row of the cell value to be returned
	 * @param col The column of the cell value to be returned
	 * @return The value of the cell as given by the row / column, as an Object
	 */
	@Override
	public Object getValueAt(int row, int col) {

		// no columns
		return null;
		
	}

}

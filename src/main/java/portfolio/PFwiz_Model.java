package portfolio;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import valrono.AbstractModel;
import valrono.AbstractRow;
import valrono.DBAccess;

/**
 * Model for filling the rows for monthly valuation of investments
 */
public class PFwiz_Model extends AbstractModel<PFwiz_Row> {

	/**
	 * constructor
	 */
	public PFwiz_Model() {
		
		// define the SQL's for populating the list
		String sql = "";
		// bl.mdid and ko.mdid share a name and are aliased apart. Only bl_mdid is passed on to the
		// row.
		sql += "select bl.mdid as bl_mdid, va.vatext, va.vaid, va.vacalculated, va.vacalcbasisid, va.vavaluta, ";
		sql += "    va.vaexercise, va.vaquantity, va.vaoptiontype, ko.koid, ko.koertrag, ko.mdid as ko_mdid,  ";
		// Start values sum bookings up to and including #from. Quantity_end sums everything up to
		// #to. Invested counts only blank-blwiz bookings after #from.
		sql += "    sum(case when bl.bldat<='#from' then bz.bzbetrag else 0.0 end) as Amount_start, ";
		sql += "    sum(case when bl.bldat<='#from' then bz.bzmenge else 0.0 end) as Quantity_start, ";
		sql += "    sum(bz.bzmenge) as Quantity_end, ";
		sql += "    sum(case when bl.bldat > '#from' and bl.blwiz=' ' then bz.bzbetrag else 0.0 end) as invested";
		sql += " from va left outer join vc on va.vcid=vc.vcid ";
		sql += "    join bz on va.vatext=bz.bztext ";
		sql += "    join ko on ko.koid=bz.koid ";
		sql += "    join bl on bl.blid=bz.blid ";
		sql += "    left outer join va curr on curr.vaid=va.vavaluta";
		// Only cards of type 'P' are read, and bookings marked 'T' are excluded.
		sql += " where    ko.koart='P' and bl.bldat<='#to' and bl.blwiz<>'T'";
		sql += " group by bl.mdid, va.vatext, va.vaid, va.vacalculated, va.vacalcbasisid, va.vavaluta, va.vaexercise, ";
		sql += "    va.vaquantity, va.vaoptiontype, ko.koid, ko.koertrag, ko.mdid";
		setSQLs(sql);
		
		// define the column names
		final String[] column = {"Group", "Investment", "", "Quantity", "Cost Price", "Market Price", "Market Value", "Revenues"};
		setColNames(column);
		
		// define which columns are displayed
		final Boolean[] columnVisible = {true, true, false, true, true, true, true, true};
		setVisible(columnVisible);
		
	}
	
	/**
	 * read function
	 * @param month		date within the month to be valuated
	 */
	public void read(Date month) {
		
		// start date: last day of the previous month
		Calendar c = new GregorianCalendar();
		c.setTime(month);
		// Day 0 rolls back to the last day of the previous month; this depends on the calendar
		// being lenient.
		c.set(Calendar.DATE, 0);
		java.sql.Date from = new java.sql.Date(c.getTimeInMillis());
		
		// end date: last day of the given month
		c.add(Calendar.MONTH, + 2);
		// Day 0 is applied after adding the months, so a clamped day cannot shift the result. For
		// a date in August: from is 31 July, adding two months gives 30 September, and day 0 gives
		// 31 August.
		c.set(Calendar.DATE, 0);
		java.sql.Date to = new java.sql.Date(c.getTimeInMillis());
		
		// remove all currently contained elements
		getList().clear();
		
		// define SQL string
		String sql = getSQLs();
		// #from and #to are text placeholders and are replaced everywhere they occur in the SQL.
		sql = sql.replace("#from", PFwiz_Row.formatSQLdate(from));
		sql = sql.replace("#to", PFwiz_Row.formatSQLdate(to));
		
		// run SQL
		ResultSet rs = DBAccess.getResult(sql);
		
		try {
			
			// Result column 12 (ko_mdid) is skipped, so columns 13 to 16 feed the start amount,
			// start quantity, end quantity and invested.
			while (rs.next()) {
				
				// create a new row per resultset line
				PFwiz_Row rr = new PFwiz_Row(
					rs.getInt(1), 
					rs.getString(2), 
					rs.getInt(3), 
					rs.getBoolean(4),
					rs.getInt(5),
					rs.getInt(6),
					rs.getBigDecimal(7),
					rs.getBigDecimal(8),
					rs.getInt(9),
					rs.getInt(10),
					rs.getInt(11),
					rs.getBigDecimal(13),
					rs.getBigDecimal(14),
					rs.getBigDecimal(15),
					rs.getBigDecimal(16),
					from,
					to		
				);
				
				// Irrelevant rows are dropped only after construction. For calculated securities,
				// the constructor has already written to vw.
				if (rr.isRelevant()) getList().add(rr);
					
			}
			
			rs.getStatement().close();
			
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
		
		PF_Row v = (PF_Row) (AbstractRow) getList().get(row);

		switch (col) {
			case 0: return v.getvaGrp();
			case 1: return v.getVaText();
			case 2: return v.getVaQuantity();
			case 3: return v.getVaCprice();
			case 4: return v.getVaMprice();
			case 5: return v.getVaMvalue();
			case 6: return v.getVaRevenues();
		}
		
		return new Object();
		
	}


}

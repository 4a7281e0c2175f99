/*
 * Loads a JFreeChart table dataset from SQL, in which several named series share one set of time
 * periods. It then fills holes inside each series. add() expects rows grouped by series, because
 * it sums values across consecutive rows.
 */
package portfolio;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import valrono.DBAccess;

import org.jfree.data.time.Day;
import org.jfree.data.time.Month;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimePeriod;
import org.jfree.data.time.TimeTableXYDataset;

public class DBTimeTableXYDataset extends TimeTableXYDataset{

	@SuppressWarnings("unused")
	public void add(String sql) {
		ResultSet rs =DBAccess.getResult( sql);
		int columns = this.getColumnCount(rs);
		Object o = null;
		BigDecimal value = BigDecimal.ZERO;
		String series = "";
		RegularTimePeriod period = null;
		try {
			while (rs.next()) {
				// the last column holds the series name, the one before it the value
				switch (columns) {
					// Four columns give month and year, and five give day, month and year.
					case 4: o = new Month( rs.getInt(1), rs.getInt(2)); break;
					case 5: o = new Day(   rs.getInt(1), rs.getInt(2), rs.getInt(3));break;
				}
				// Values add up while consecutive rows carry the same series name, so each stored
				// value is a running total. For example, rows (Jan,10,A),(Feb,5,A),(Jan,3,B) give
				// A 10, 15 and B 3.
				if (series.equals( rs.getString( columns))) {
					value = value.add( rs.getBigDecimal(columns-1));
				} else {
					series =  rs.getString( columns);
					value = rs.getBigDecimal(columns-1);
				}
				this.add( (TimePeriod) o, value.doubleValue(), series);
			}
			rs.getStatement().close();
		} catch (SQLException e) {
	    	DBAccess.printSQLException(e);
		}
	}
	public void fillGaps() {
		if (this.getItemCount() < 1)
			return;
		int cnt = this.getSeriesCount();
		for (int ser =0; ser < cnt;ser++) {
			boolean started = false;
			double value = Double.NaN;
			double previous = Double.NaN;
			for (int i=0; i < this.getItemCount(ser);i++) {
				value = this.getYValue(ser, i);
				// Cells that read NaN before the series' first number stay NaN, and later NaN
				// cells take the last number. For example, NaN, 4, NaN, 7, NaN becomes NaN, 4, 4,
				// 7, 7.
				if (started==false) {
					if (!Double.isNaN(value))
						started = true;
				}
				if (started == true){
					if (Double.isNaN(value)) { 
						this.add(this.getTimePeriod(i), previous, this.getSeriesKey(ser)); 
					} else {
						previous = value;
					}
				}
			}
		}
	}
	
	
	private int getColumnCount(ResultSet rs) {
		int result = 0;
		try {
			result = rs.getMetaData().getColumnCount();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
}

/*
 * Extends a JFreeChart time series with loading from SQL and with helpers that shape it for
 * charts. Every value goes through increase(), which adds an item for an unseen period or adds to
 * the existing item. Repeated periods therefore sum up instead of replacing each other. cumulate
 * and cumulatePositive turn per-period amounts into running totals. setRange, extendRange,
 * extendTo and fillGaps add zero-valued items.
 */
package portfolio;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import valrono.DBAccess;

import org.jfree.chart.axis.DateAxis;
import org.jfree.data.time.Day;
import org.jfree.data.time.Month;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;

public class DBTimeSeries extends TimeSeries{
	public DBTimeSeries(Comparable name) {
		super(name);
	}
	public DBTimeSeries(Comparable name, String domain,String range) {
		super(name, domain, range);
	}
	public void add(String sql) {
		ResultSet rs = DBAccess.getResult(sql);
		int columns = this.getColumnCount(rs);
		Object o = null;
		BigDecimal value;
		// Rows for the same period are summed through increase(). The statement is closed when the
		// try block ends.
		try (Statement stmt = rs.getStatement()) {
			while (rs.next()) {
				// 3 columns: month, year, value; 4 columns: day, month, year, value
				switch (columns) {
					case 3: o = new Month( rs.getInt(1), rs.getInt(2)); break;
					case 4: o = new Day(   rs.getInt(1), rs.getInt(2), rs.getInt(3));break;
				}
				value = rs.getBigDecimal(columns);
				increase((RegularTimePeriod) o, value);
			}
		} catch (SQLException e) {
	    	DBAccess.printSQLException(e);
		}
	}
	public void add(RegularTimePeriod period,String sql){
		BigDecimal value = DBAccess.getBigDecimal(sql);
		increase(period, value);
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
	private void increase(RegularTimePeriod period,BigDecimal value) {
		int index;
		index = getIndex(period);
		BigDecimal old;
		if (index < 0) {
			old = BigDecimal.ZERO;
			add(period, value);
		}
		else {
			old = new BigDecimal( this.getValue(index).doubleValue());
			this.update(index, old.add( value));
		}
	}
	
	public void cumulate() {
		// Each item becomes itself plus the already cumulated previous item, in float precision.
		// For example, 3, 4, -2 becomes 3, 7, 5.
		for (int i=1; i<getItemCount();i++) {
			this.update(i, getValue(i).floatValue()+getValue(i-1).floatValue());
		}
	}
	
	public void cumulatePositive() {
		if (this.getItemCount() < 1)
			return;
		float amt = getValue(0).floatValue();
		// The running total keeps negative values, but items below zero are written as 0. For
		// example, 5, -8, 4 becomes 5, 0, 1, and the first item is never clamped.
		for (int i=1; i<getItemCount();i++) {
			amt+=getValue(i).floatValue();
			if (amt < 0)
				this.update(i,0);
			else
				this.update(i, amt);
		}
	}

	@SuppressWarnings("deprecation")
	public void setRange(Date min,Date max) {
		// Date months count from 0 and years from 1900, hence the +1 and +1900. Adding zero
		// creates the day if it is missing and leaves an existing value unchanged.
		RegularTimePeriod period = new Day(min.getDate(), min.getMonth() + 1, min.getYear() + 1900);
		this.increase(period, BigDecimal.ZERO);
		period = new Day(max.getDate(), max.getMonth() + 1, max.getYear() + 1900);
		this.increase(period, BigDecimal.ZERO);
	}
	@SuppressWarnings("deprecation")
	public void extendRange(DateAxis ax) {
		// Each margin is set to zero while its bound is read, then restored.
		double margin = ax.getLowerMargin();
		ax.setLowerMargin(0.0);
		Date dt = ax.getMinimumDate();
		RegularTimePeriod period = new Day(dt.getDate(), dt.getMonth() + 1, dt.getYear() + 1900);
		this.increase(period, BigDecimal.ZERO);
		ax.setLowerMargin(margin);
		margin = ax.getUpperMargin();
		ax.setUpperMargin(0.0);
		dt = ax.getMaximumDate();
		period = new Day(dt.getDate(), dt.getMonth() + 1, dt.getYear() + 1900);
		this.increase(period, BigDecimal.ZERO);
		ax.setUpperMargin(margin);
	}
	public void fillGaps(BigDecimal with) {
		if (this.getItemCount() < 1)
			return;
		RegularTimePeriod period = getTimePeriod(0);
		RegularTimePeriod last = getTimePeriod(this.getItemCount()-1);
		// Steps from the first period to the one before the last, with the first item's
		// granularity. Each step calls increase, so existing periods also get with added. For
		// example, months Jan and Apr with zero gain Feb and Mar at zero.
		while (period.getStart().before( last.getStart())) {
			increase(period,with);
			period = period.next();
		}
	}
	
	@SuppressWarnings({ "deprecation", "unused" })
	public void extendTo(Date dt) {
		if (this.getItemCount() < 1)
			return;
		Object o = getTimePeriod(0);
		// The zero item takes the granularity of the first item. For any other period type, the
		// first period itself gets zero added.
		if (o instanceof Day) {
			o = new Day(dt.getDate(), dt.getMonth() + 1, dt.getYear() + 1900);
		}
		else
			if (o instanceof Month) {
				o = new Month(dt.getMonth() + 1, dt.getYear() + 1900);
			}
		BigDecimal b = BigDecimal.ZERO;
		increase((RegularTimePeriod) o, b);
	}
	

}

package portfolio;

import java.math.BigDecimal;
import java.sql.Date;

import valrono.AbstractModel;
import valrono.AbstractRow;
import valrono.DBAccess;

/**
 * Class for storing a split relation
 */
public class Split_Row extends AbstractRow {

	/**
	 * vsdat: day of split
	 */
	private final int day;

	/**
	 * vsdat: month of split
	 */
	private final int month;
	
	/**
	 * vsdat: year of split
	 */
	private final int year;

	/**
	 * vsdat: complete date of split
	 */
	private final Date vsdat;

	/**
	 * id of valuation account after the split
	 */
	private final int vaid;
	
	/**
	 * split relation
	 */
	private final BigDecimal vssplit;

	/**
	 * id of valuation account before the split
	 */
	private final int vaidalt;
	
	/**
	 * quote prior to the split date (the last one)
	 */
	private BigDecimal vwkurs;

	/**
	 * constructor
	 * @param day
	 * @param month
	 * @param year
	 * @param vsdat
	 * @param vaid
	 * @param vs1
	 * @param vs2
	 * @param vaidalt
	 */
	public Split_Row(int day, int month, int year, Date vsdat, int vaid, BigDecimal vs1, BigDecimal vs2, int vaidalt) {

		this.day		= day;
		this.month		= month;
		this.year		= year;
		this.vsdat		= vsdat;
		this.vaid 		= vaid;
		// The ratio is vs2 / vs1, e.g. vs1 = 1 and vs2 = 4 gives 4. A zero vs1 throws
		// ArithmeticException.
		this.vssplit	= vs2.divide(vs1, AbstractModel.mc);
		this.vaidalt	= vaidalt;
		
		// Stays null until setVwkurs is called; Split_Model calls it for each split on the chain.
		this.vwkurs 	= null;
		
	}

	/**
	 * get day
	 * @return the day
	 */
	public final int getDay() {
		return day;
	}

	/**
	 * get month
	 * @return the month
	 */
	public final int getMonth() {
		return month;
	}

	/**
	 * get year
	 * @return the year
	 */
	public final int getYear() {
		return year;
	}

	/**
	 * get vsdat
	 * @return the vsdat
	 */
	public final Date getVsdat() {
		return vsdat;
	}

	/**
	 * get vaid
	 * @return the vaid
	 */
	public final int getVaid() {
		return vaid;
	}

	/**
	 * get vssplit
	 * @return the vssplit
	 */
	public final BigDecimal getVssplit() {
		return vssplit;
	}

	/**
	 * get vaidalt
	 * @return the vaidalt
	 */
	public final int getVaidalt() {
		return vaidalt;
	}

	/**
	 * get vwkurs
	 * @return the vwkurs
	 */
	public final BigDecimal getVwkurs() {
		return vwkurs;
	}

	/**
	 * read the last vwkurs of vaidalt prior to the split date from the database
	 */
	public void setVwkurs() {

		// Looks up the predecessor account vaidalt strictly before the split date. Ordering
		// descending puts the latest quote first.
		vwkurs = DBAccess.getBigDecimal(
				"select vwkurs from vw "
			+ "where vaid=" + vaidalt + " and vwdat<'" + formatSQLdate(vsdat) + "' "
			+ "order by vwdat desc"
		);
				
	}
	
	/**
	 * Used only as a list entry, so this returns null for every index.
	 */
	@Override
	public Object get(int i) {
		// no columns
		return null;
	}

	/**
	 * toString with short info
	 */
	@Override
	public String toString() {
		
		// Printed as predecessor-->successor, then the ratio as a float and the split date, e.g.
		// "12-->15 4.0" followed by the date.
		return vaidalt + "-->" + vaid + " " + vssplit.floatValue() + " " + vsdat;

	}
	
}

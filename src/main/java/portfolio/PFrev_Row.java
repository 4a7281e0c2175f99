package portfolio;

import java.math.BigDecimal;

import valrono.AbstractRow;

/**
 * Class for storing revenue transaction records
 */
public class PFrev_Row extends AbstractRow {

	/**
	 * year of the values
	 */
	private final String year;
	
	/**
	 * text of the transaction booking record 
	 */
	private final String bltext;
	
	/**
	 * total amount
	 */
	private final BigDecimal amount;
	
	/**
	 * constructor
	 * @param year		year of the values
	 * @param bltext	text of the booking record
	 * @param amount	total amount
	 */
	public PFrev_Row(String year, String bltext, BigDecimal amount) {
		
		// Unlike PFdoc_Row, the amount is not replaced by zero, so getAmount can return null.
		this.year 		= year;
		this.bltext		= bltext;
		this.amount 	= amount;
		
	}

	
	/**
	 * get the year
	 * @return the year
	 */
	public final String getYear() {
		return year;
	}


	/**
	 * get the bltext
	 * @return the bltext
	 */
	public final String getBltext() {
		return bltext;
	}


	/**
	 * get amount
	 * @return the amount
	 */
	public final BigDecimal getAmount() {
		return amount;
	}


	/**
	 * Cells are served by PFrev_Model.getValueAt, so this returns null for every index.
	 */
	@Override
	public Object get(int i) {
		return null;
	}

}

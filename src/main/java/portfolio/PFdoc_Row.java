package portfolio;

import java.math.BigDecimal;
import java.sql.Date;

import valrono.AbstractRow;

/**
 * Class for storing transaction records per portfolio
 */
public class PFdoc_Row extends AbstractRow {

	/**
	 * date of the transaction
	 */
	private final Date bldat;
	
	/**
	 * text of the valuation account
	 */
	private final String vatext;
	
	/**
	 * booking text of the transaction booking record
	 */
	private final String bltext;
	
	/**
	 * quantity of the transaction
	 */
	private final BigDecimal quantity;
	
	/**
	 * price (quote) of the transaction
	 */
	private final BigDecimal price;
	
	/**
	 * amount of the booking
	 */
	private final BigDecimal amount;
	
	/**
	 * id of the transaction booking record 
	 */
	private final int blid;
	
	/**
	 * id of the transaction booking line record
	 */
	private final int bzid;
	
	/**
	 * constructor
	 * @param bldat		date of the transaction
	 * @param bltext	text of the booking record
	 */
	public PFdoc_Row(Date bldat, String vatext, String bltext, BigDecimal quantity, BigDecimal price, BigDecimal amount, int blid, int bzid) {
		
		// Values are stored as read. Nulls are kept and only replaced by zero in the quantity,
		// price and amount getters.
		this.bldat 		= bldat;
		this.vatext		= vatext;
		this.bltext 	= bltext;
		this.quantity	= quantity;
		this.price 		= price;
		this.amount 	= amount;
		this.blid 		= blid;
		this.bzid 		= bzid;
		
	}
	
	/**
	 * get bldat
	 * @return the bldat
	 */
	public final Date getBldat() {
		return bldat;
	}

	/**
	 * get vatext
	 * @return the vatext
	 */
	public final String getVatext() {
		return vatext;
	}

	/**
	 * get bltext
	 * @return the bltext
	 */
	public final String getBltext() {
		return bltext;
	}

	/**
	 * get quantity
	 * @return the quantity but never null
	 */
	public final BigDecimal getQuantity() {
		// Null sums from the database read as zero here, so callers can compute without null
		// checks.
		if (quantity != null) return quantity;
		else return BigDecimal.ZERO;
	}

	/**
	 * get price
	 * @return the price but never null
	 */
	public final BigDecimal getPrice() {
		if (price != null) return price;
		else return BigDecimal.ZERO;
	}

	/**
	 * get amount
	 * @return the amount but never null
	 */
	public final BigDecimal getAmount() {
		if (amount != null) return amount;
		else return BigDecimal.ZERO;
	}

	/**
	 * get blid
	 * @return the blid
	 */
	public final int getBlid() {
		return blid;
	}

	/**
	 * get bzid
	 * @return the bzid
	 */
	public final int getBzid() {
		return bzid;
	}

	/**
	 * Cells are served by PFdoc_Model.getValueAt, so this returns null for every index.
	 */
	@Override
	public Object get(int i) {
		return null;
	}

}

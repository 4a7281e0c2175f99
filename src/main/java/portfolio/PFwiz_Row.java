package portfolio;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.text.SimpleDateFormat;

import valrono.AbstractModel;
import valrono.AbstractRow;
import valrono.DBAccess;

import securities.Quote;

/**
 * Class for storing monthly valuation of investments
 */
public class PFwiz_Row extends AbstractRow {

	/**
	 * Key of the model: portfolio
	 */
	private final int mdid;
	
	/**
	 * Key of the valuation account: valuation account
	 */
	private final int vaid;
	
	/**
	 * Base currency id for 'OTHER' currencies or underlying id for 'CALCULATED' quotes
	 */
	private final int vacalcbasisid;
	
	/**
	 * Currency for 'OTHER' currencies
	 */
	private final int vavaluta;
	
	/**
	 * Key of the card: portfolio
	 */
	private final int koid;
	
	/**
	 * Id of the yearly return value in koertrag
	 */
	private final int koertrag;
	
	/**
	 * Text of the valuation account
	 */
	private final String vatext;
	
	/**
	 * 1 Call, 2 Put, otherwise no option
	 */
	private final int vaoptiontype;
	
	/**
	 * exercise price of the option
	 */
	private final BigDecimal vaexercise;
	
	/**
	 * quantity (ratio) of the option
	 */
	private final BigDecimal vaquantity;
	
	/**
	 * amount of the booking at the start date 
	 */
	private final BigDecimal amount_start;
	
	/**
	 * quantity of the booking at the start date
	 */
	private final BigDecimal quantity_start;
	
	/**
	 *  quantity of the booking at the end date
	 */
	private final BigDecimal quantity_end;
	
	/**
	 * total invested between start and end month
	 */
	private final BigDecimal invested;
	
	/**
	 * quote at the start date
	 */
	private final BigDecimal quote_start;
	
	/**
	 * quote at the end date
	 */
	private final BigDecimal quote_end;
	
	/**
	 * Calculate valuations of this security
	 */
	private final boolean vacalculated;
	
	/**
	 * start date within the period
	 */
	private final Date from;
	
	/**
	 * end date within the period
	 */
	private final Date to;
	
	/**
	 * constructor
	 */
	public PFwiz_Row(int mdid, String vatext, int vaid, boolean vacalculated, int vacalcbasisid, 
					 int vavaluta, BigDecimal vaexercise, BigDecimal vaquantity, int vaoptiontype, 
					 int koid, int koertrag,
					 BigDecimal amount_start, 
					 BigDecimal quantity_start, 
					 BigDecimal quantity_end, 
					 BigDecimal invested,
					 Date from, 
					 Date to) {
		
		// Every field used by isRelevant and value_insert is set before the calculated block below
		// calls them.
		this.mdid = mdid;  
		this.vatext = vatext; 
		this.vaid = vaid; 
		this.vacalculated = vacalculated; 
		this.vacalcbasisid = vacalcbasisid; 
		this.vavaluta = vavaluta;
		this.vaexercise = vaexercise;
		this.vaquantity = vaquantity;
		this.vaoptiontype = vaoptiontype;
		this.koid = koid; 
		this.koertrag = koertrag;
		// Only amount_start and invested are replaced by zero when null. quantity_start and
		// quantity_end are used as given and must not be null.
		if (amount_start == null) this.amount_start = BigDecimal.ZERO; else this.amount_start = amount_start;
		this.quantity_start = quantity_start; 
		this.quantity_end = quantity_end;
		if (invested == null) this.invested = BigDecimal.ZERO; else this.invested = invested;
		this.from = from;
		this.to = to;
		
		// calculate inner values for calculated securities
		if (vacalculated) {
			
			// delete a quote
			value_delete(from);
			
			// if quantity at from >0 then create a new value
			if (quantity_start.compareTo(BigDecimal.ZERO) > 0) 
				value_insert(from);
			
			// if the end date is not in the past, then delete value and add a new value if relevant
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
			String tostr = new SimpleDateFormat("yyyy-MM-dd").format(to);
			// yyyy-MM-dd strings sort like dates, so this is true when the end date is today or
			// later.
			if (tostr.compareTo(today)>=0) {
				value_delete(to);
				if (isRelevant()) value_insert(to);
			}
			
		}
		
		// get quotes directly at from and to date
		quote_start = Quote.get(vaid, from);
		quote_end = Quote.get(vaid, to);
	
		
	}
	
	/**
	 * delete the quotes of this security within the month of the given date
	 * @param dt
	 */
	private void value_delete(Date dt) {
		
		// Removes every vw entry of this security in the month and year of dt, not only the entry
		// for that day.
		String sql = "delete from vw "
				   + "where month(vwdat) = month('#dt') and year(vwdat)=year('#dt') and vaid=#vaid";
		// java.sql.Date.toString gives the yyyy-mm-dd form used in the SQL.
		sql = sql.replace("#dt", dt.toString());
		sql = sql.replace("#vaid", vaid + "");
		
		DBAccess.execute(sql);

	}

	/**
	 * insert a new quote
	 * @param dt
	 */
	private void value_insert(Date dt) {
		
		BigDecimal innervalue = BigDecimal.ZERO;
		BigDecimal exercise;
		
		// get exercise price (get exchange rate at given date, if necessary)
		if (vavaluta == 0) exercise = vaexercise;
		else exercise = vaexercise.multiply(Quote.get(vavaluta, dt));
		
		// get quote
		BigDecimal underlying = Quote.get(vacalcbasisid, dt);

		// get value
		if (vaoptiontype==1) {
			// Call value is (underlying - exercise) / ratio, e.g. (120 - 100) / 10 = 2. A zero
			// ratio throws ArithmeticException.
			innervalue = underlying.subtract(exercise).divide(vaquantity, AbstractModel.mc);
		}	else if (vaoptiontype==2) {
			// Put value is (exercise - underlying) / ratio, e.g. (100 - 90) / 10 = 1.
			innervalue = exercise.subtract(underlying).divide(vaquantity, AbstractModel.mc);
		}
		// Negative values are floored at zero. Option types other than 1 and 2 always store zero.
		if (innervalue.compareTo(BigDecimal.ZERO)<0) innervalue = BigDecimal.ZERO;
		
		// define SQL string for insertion
		String sql =   "insert into vw (vwid, version, vaid, vwdat, vwkurs) "
					 + "values (#vwid, 1, #vaid, '#vwdat', #vwkurs)";
        // Each inserted vw row gets a fresh key from DBAccess, and its version starts at 1.
        sql = sql.replace("#vwid", DBAccess.getKey() + "");
        sql = sql.replace("#vaid", vaid + "");
        sql = sql.replace("#vwdat", formatSQLdate(dt));
        sql = sql.replace("#vwkurs", innervalue + "");
        
		// run SQL
        DBAccess.execute(sql);
  		
	}
	
	//
	// getters
	//
	
	/**
	 * get quote_start
	 * @return the quote_start
	 */
	public final BigDecimal getQuote_start() {
		return quote_start;
	}

	/**
	 * get quote_end
	 * @return the quote_end
	 */
	public final BigDecimal getQuote_end() {
		return quote_end;
	}

	/**
	 * get from
	 * @return the from
	 */
	public final Date getFrom() {
		return from;
	}

	/**
	 * get to
	 * @return the to
	 */
	public final Date getTo() {
		return to;
	}

	
	/**
	 * get mdid
	 * @return the mdid
	 */
	public final int getMdid() {
		return mdid;
	}

	/**
	 * get vaid
	 * @return the vaid
	 */
	public final int getVaid() {
		return vaid;
	}

	/**
	 * get vacalcbasisid
	 * @return the vacalcbasisid
	 */
	public final int getVacalcbasisid() {
		return vacalcbasisid;
	}

	/**
	 * get vavaluta
	 * @return the vavaluta
	 */
	public final int getVavaluta() {
		return vavaluta;
	}

	/**
	 * get koid
	 * @return the koid
	 */
	public final int getKoid() {
		return koid;
	}

	/**
	 * get ertrag
	 * @return the ertrag
	 */
	public final int getErtrag() {
		return koertrag;
	}

	/**
	 * get vatext
	 * @return the vatext
	 */
	public final String getVatext() {
		return vatext;
	}

	/**
	 * get option type
	 * @return the option type
	 */
	public final int getVaoptiontype() {
		return vaoptiontype;
	}

	/**
	 * get exercise price
	 * @return the exercise
	 */
	public final BigDecimal getExercise() {
		return vaexercise;
	}

	/**
	 * get quantity (of option)
	 * @return the quantity
	 */
	public final BigDecimal getVaquantity() {
		return vaquantity;
	}

	/**
	 * get amount_start
	 * @return the amount_start
	 */
	public final BigDecimal getAmount_start() {
		return amount_start;
	}

	/**
	 * get quantity_start
	 * @return the quantity_start
	 */
	public final BigDecimal getQuantity_start() {
		return quantity_start;
	}

	/**
	 * get quantity_end
	 * @return the quantity_end
	 */
	public final BigDecimal getQuantity_end() {
		return quantity_end;
	}

	/**
	 * get invested
	 * @return the invested
	 */
	public final BigDecimal getInvested() {
		return invested;
	}

	/**
	 * get vacalculated
	 * @return the vacalculated
	 */
	public final boolean isVacalculated() {
		return vacalculated;
	}

	/**
	 * Cells are served by the model, so this returns null for every index.
	 */
	@Override
	public Object get(int i) {
		return null;
	}

	/**
	 * Return false, if the row is irrelevant for a wizard: if quantities are 0
	 * @return true, if the row is relevant for the monthly wizard
	 */
	public boolean isRelevant() {
		// A row is irrelevant only when start quantity, end quantity and invested are all zero.
		if (	isZero(quantity_start)
			 && isZero(quantity_end)
			 && isZero(invested))
				return false;
		else return true;
	}


	/**
	 * calculate the revenue of the position
	 * Revenue = Quantity_end * Quote_end - Quantity_start * Quote_start - Invested
	 * @return
	 */
	public BigDecimal getRevenue() {
		
		// For example, 10 × 55 at the end minus 10 × 50 at the start minus 20 invested gives 30.
		BigDecimal end = quantity_end.multiply(quote_end);
		BigDecimal start = quantity_start.multiply(quote_start);
		
		// Quotes carry the scale of every currency rate they were multiplied by; bzbetrag holds 10
		// decimals.
		return end.subtract(start).subtract(invested).setScale(10, RoundingMode.HALF_EVEN);
		
	}

	/**
	 * check whether the start amount equals the valuation at the start date
	 * @return
	 */
	public boolean isPreviousOK() {
		
		// The booked start amount must equal the start quantity times the start quote, e.g. 10 ×
		// 50 = 500.
		BigDecimal value_start = quantity_start.multiply(quote_start);
		
		return isZero(amount_start.subtract(value_start));
		
	}


	
}

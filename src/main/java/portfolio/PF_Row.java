/*
 * Holds one position's values as read by PF_Model. The three-argument constructor makes a totals
 * row with all amounts zero, and summarize adds other rows' market value and revenues into it.
 * children holds rows placed under this one by the caller.
 */
package portfolio;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import valrono.AbstractRow;

public class PF_Row extends AbstractRow {
	
	private final String vaGrp;
	private final String vaText;
	private final int vaID;
	private final BigDecimal vaQuantity;
	private final BigDecimal vaCprice;
	private final BigDecimal vaMprice;
	/**
	 * These two fields stay mutable because summarize and initialize change them. All other fields
	 * are final.
	 */
	private BigDecimal vaMvalue;
	private BigDecimal vaRevenues;
	private final List<PF_Row> children = new ArrayList<>();

	
	/**
	 * constructor with all values.
	 */
	public PF_Row(String vaGrp, String vaText, int vaID, BigDecimal vaQuantity, BigDecimal vaCprice, BigDecimal vaMprice, BigDecimal vaMvalue, BigDecimal vaRevenues) {
		this.vaGrp = vaGrp;
		this.vaText = vaText;
		this.vaID = vaID;
		this.vaQuantity = vaQuantity;
		this.vaCprice = vaCprice;
		this.vaMprice = vaMprice;
		this.vaMvalue = vaMvalue;
		this.vaRevenues = vaRevenues;
	}
	
	/**
	 * totals constructor.
	 */
	public PF_Row(String vaGrp, String vaText, int vaID) {
		this.vaGrp = vaGrp;
		this.vaText = vaText;
		this.vaID = vaID;
		this.vaQuantity = BigDecimal.ZERO;
		this.vaCprice = BigDecimal.ZERO;
		this.vaMprice = BigDecimal.ZERO;
		this.vaMvalue = BigDecimal.ZERO;
		this.vaRevenues = BigDecimal.ZERO;
	}
	
	/**
	 * @return Grouping text. 
	 */
	public final String getvaGrp() {return vaGrp;}
	
	/**
	 * @return Text 
	 */
	public final String getVaText() {return vaText;}

	/**
	 * @return VA ID 
	 */
	public final int getVaID() {return vaID;}

	/**
	 * @return Grouping text, empty if none. 
	 */
	public final String getVaGrp() {if(vaGrp!=null) return vaGrp; else return "";}
	
	/**
	 * @return quantity. 
	 */
	public final BigDecimal getVaQuantity() {return vaQuantity;}

	/**
	 * @return cost price. 
	 */
	public final BigDecimal getVaCprice() {return vaCprice;}

	/**
	 * @return market price. 
	 */
	public final BigDecimal getVaMprice() {return vaMprice;}

	/**
	 * @return market value. 
	 */
	public final BigDecimal getVaMvalue() {return vaMvalue;}

	/**
	 * @return revenues. 
	 */
	public final BigDecimal getVaRevenues() {return vaRevenues;}

	/**
	 * no column values, always null. 
	 */
	@Override
	public Object get(int col) {
		return null;
	}
	
	/**
	 * Returns the live list, so callers add children to it directly.
	 */
	public List<PF_Row> getChildren() { return children; }

	/**
	 * Adds only market value and revenues: a totals row summarizing rows with 100 and 50 holds
	 * 150. A null amount in v throws NullPointerException.
	 */
	public void summarize(PF_Row v) {
		vaMvalue = vaMvalue.add(v.getVaMvalue());
		vaRevenues = vaRevenues.add(v.getVaRevenues());
	}
	
	/**
	 * Resets both sums to zero, so a totals row can be summed again.
	 */
	public void initialize() {
		vaMvalue = BigDecimal.ZERO;
		vaRevenues = BigDecimal.ZERO;	
	}

	/**
	 * Returns the investment text, so components that display the row show that name.
	 */
	@Override
	public String toString() {
		return getVaText();
	}

}

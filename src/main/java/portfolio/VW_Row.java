package portfolio;

import java.math.BigDecimal;
import java.util.Date;

import valrono.AbstractRow;
import valrono.DBAccess;

/**
 * One quote of the vw table: the price of a security (va) on a date. vatext, currency,
 * vacalculated and vaticker come from va and are shown or used only; they are not saved.
 */
public class VW_Row extends AbstractRow {
	private int vwid, vaid;
	private Date vwdat;
	private String vatext, currency, vaticker;
	private BigDecimal vwkurs;
	private boolean vacalculated;

	public VW_Row(int vwid, int version, Date vwdat, int vaid, String vatext, String currency,
			BigDecimal vwkurs, boolean vacalculated, String vaticker) {
		super();
		this.vwid = vwid;
		this.version = version;
		this.vwdat = vwdat;
		this.vaid = vaid;
		this.vatext = vatext;
		this.currency = currency;
		this.vwkurs = vwkurs;
		this.vacalculated = vacalculated;
		this.vaticker = vaticker;
	}

	public final int getVwid() {
		return vwid;
	}

	public final int getVaid() {
		return vaid;
	}

	public final void setVaid(int vaid) {
		if (this.vaid != vaid) {
			this.vaid = vaid;
			setDirty(true);
		}
	}

	public final Date getVwdat() {
		return vwdat;
	}

	public final void setVwdat(Date vwdat) {
		if (different(this.vwdat, vwdat)) {
			this.vwdat = vwdat;
			setDirty(true);
		}
	}

	public final BigDecimal getVwkurs() {
		return vwkurs;
	}

	public final void setVwkurs(BigDecimal vwkurs) {
		if (different(this.vwkurs, vwkurs)) {
			this.vwkurs = vwkurs;
			setDirty(true);
		}
	}

	public final String getVatext() {
		return vatext;
	}

	public final void setVatext(String vatext) {
		this.vatext = vatext;
	}

	public final String getCurrency() {
		return currency;
	}

	public final void setCurrency(String currency) {
		this.currency = currency;
	}

	public final boolean isVacalculated() {
		return vacalculated;
	}

	public final void setVacalculated(boolean vacalculated) {
		this.vacalculated = vacalculated;
	}

	public final String getVaticker() {
		return vaticker;
	}

	public final void setVaticker(String vaticker) {
		this.vaticker = vaticker;
	}

	@Override
	public Object get(int index) {
		return null;
	}

	@Override
	public String toString() {
		return vatext + " " + (vwdat == null ? "" : formatDate(vwdat));
	}

	@Override
	public void setDirty(boolean dirty) {
		// A new row gets its key when it is first changed, so empty rows use none.
		if (dirty && vwid == 0)
			vwid = DBAccess.getKey();
		super.setDirty(dirty);
	}

}

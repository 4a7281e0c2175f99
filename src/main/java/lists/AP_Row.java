/*
 * Holds one list item: the ap keys and sign that AP_Model saves, plus a date, texts, an amount and
 * a quantity copied from the joined tables for display. Setters of saved fields mark the row dirty
 * only when the value actually changes. Setters of display-only fields never mark it, because save
 * does not write those fields. A row whose key is 0 gets a key from DBAccess.getKey the first time
 * setDirty is called.
 */
package lists;

import documents.JDoc;

import java.math.BigDecimal;
import java.util.Date;

import valrono.AbstractRow;
import valrono.DBAccess;

public class AP_Row extends AbstractRow {
	private int apid;
	private int abid;
	private int bzid;
	private int blid;
	private Date bldat;
	private String bltext;
	private String bztext;
	private BigDecimal bzbetrag;
	private BigDecimal bzmenge;
	private boolean apvorz;

	
	/**
	 * The constructor assigns the fields directly, so it neither marks the row dirty nor assigns a
	 * key.
	 */
	public AP_Row (int apid, int version, int abid, int bzid, Date bldat, String bltext, BigDecimal bzbetrag, BigDecimal bzmenge, String bztext, boolean apvorz, int blid) {
		this.apid = apid;
		this.version = version;
		this.abid = abid;
		this.bzid = bzid;
		this.bldat = bldat;
		this.bltext = bltext;
		this.bzbetrag = bzbetrag;
		this.bzmenge = bzmenge;
		this.bztext = bztext;
		this.apvorz = apvorz;
		this.blid = blid;
	}

	public final int getApid() {
		return apid;
	}

	public final void setApid(int apid) {
		if (this.apid != apid) {
			this.apid = apid;
			setDirty(true);
		}
	}

	public final int getAbid() {
		return abid;
	}

	public final void setAbid(int abid) {
		if (this.abid != abid) {
			this.abid = abid;
			setDirty(true);
		}
	}

	public final int getBzid() {
		return bzid;
	}

	public final void setBzid(int bzid) {
		if (this.bzid != bzid) {
			this.bzid = bzid;
			setDirty(true);
		}
	}

	public final Date getBldat() {
		return bldat;
	}

	public final void setBldat(Date bldat) {
		this.bldat = bldat;
	}

	public final String getBltext() {
		return JDoc.cut(bltext);
	}

	public final void setBltext(String bltext) {
		this.bltext = bltext;
	}

	public final int getBlid() {
		return blid;
	}

	public final void setBlid(int blid) {
		this.blid = blid;
	}

	public final BigDecimal getBzbetrag() {
		// A null amount reads as zero, so getBalance and the negated display still work for rows
		// without an amount.
		if (bzbetrag != null) return bzbetrag; else return BigDecimal.ZERO;
	}

	public final void setBzbetrag(BigDecimal bzbetrag) {
		this.bzbetrag = bzbetrag;
	}

	public final BigDecimal getBzmenge() {
		if (bzmenge != null) return bzmenge; else return BigDecimal.ZERO;
	}

	public final void setBzmenge(BigDecimal bzmenge) {
		this.bzmenge = bzmenge;
	}

	public final String getBztext() {
		return JDoc.cut(bztext);
	}

	public final void setBztext(String bztext) {
		this.bztext = bztext;
	}

	public boolean getApvorz() {
		return apvorz;
	}

	public final void setApvorz(boolean apvorz) {
		if (this.apvorz != apvorz) {
			this.apvorz = apvorz;
			setDirty(true);
		}
	}

	@Override
	public Object get(int i) {
		return null;
	}

	@Override
	public void setDirty(boolean dirty) {
		// a new row gets its key the first time it is marked
		if (getApid() == 0) {
			setApid(DBAccess.getKey());
		}
		super.setDirty(dirty);
	}

	@Override
	public String toString() {
		// Labels the row by its document date, which save shows in conflict messages.
		return bldat.toString();
	}
	
}

package securities;

import java.math.BigDecimal;
import java.util.Date;

import valrono.AbstractRow;
import valrono.DBAccess;

public class VS_Row extends AbstractRow {
	private int vsid, vaid, vaidalt;
	private String vaidalttext;
	private Date vsdat;
	private BigDecimal vs1, vs2;
	
	public VS_Row(int vsid, int version, int vaid, Date vsdat, BigDecimal vs1, BigDecimal vs2,
			int vaidalt, String vaidalttext) {
		super();
		this.vsid = vsid;
		this.version = version;
		this.vaid = vaid;
		this.vsdat = vsdat;
		this.vs1 = vs1;
		this.vs2 = vs2;
		this.vaidalt = vaidalt;
		this.vaidalttext = vaidalttext;
	}

	/**
	 * @return the vsid
	 */
	public final int getVsid() {
		return vsid;
	}

	/**
	 * @param vsid the vsid to set
	 */
	public final void setVsid(int vsid) {
		if (this.vsid != vsid) {
			this.vsid = vsid;
			setDirty(true);
		}
	}

	/**
	 * @return the vaid
	 */
	public final int getVaid() {
		return vaid;
	}

	/**
	 * @param vaid the vaid to set
	 */
	public final void setVaid(int vaid) {
		if (this.vaid != vaid) {
			this.vaid = vaid;
			setDirty(true);
		}
	}

	/**
	 * @return the vaidalt
	 */
	public final int getVaidalt() {
		return vaidalt;
	}

	/**
	 * @param vaidalt the vaidalt to set
	 */
	public final void setVaidalt(int vaidalt) {
		if (this.vaidalt != vaidalt) {
			this.vaidalt = vaidalt;
			setDirty(true);
		}
	}

	/**
	 * @return the vsdat
	 */
	public final Date getVsdat() {
		return vsdat;
	}

	/**
	 * @param vsdat the vsdat to set
	 */
	public final void setVsdat(Date vsdat) {
		if (this.vsdat != vsdat) {
			this.vsdat = vsdat;
			setDirty(true);
		}
	}

	/**
	 * @return the vs1
	 */
	public final BigDecimal getVs1() {
		return vs1;
	}

	/**
	 * @param vs1 the vs1 to set
	 */
	public final void setVs1(BigDecimal vs1) {
		if (this.vs1.compareTo(vs1)!=0) {
			this.vs1 = vs1;
			setDirty(true);
		}
	}

	/**
	 * @return the vs2
	 */
	public final BigDecimal getVs2() {
		return vs2;
	}

	/**
	 * @param vs2 the vs2 to set
	 */
	public final void setVs2(BigDecimal vs2) {
		if (this.vs2.compareTo(vs2)!=0) {
			this.vs2 = vs2;
			setDirty(true);
		}
	}

	/**
	 * @return the vaidalttext
	 */
	public final String getVaidalttext() {
		return vaidalttext;
	}

	/**
	 * @param text the vaidalttext to set
	 */
	public final void setVaidalttext(String text) {
		this.vaidalttext = text;
	}

	@Override
	public Object get(int index) {
		return null;
	}
	
	@Override
	public String toString() {
		return vsdat.toString();
	}

	@Override
	public void setDirty(boolean dirty) {
		if (getVsid()==0)
			setVsid(DBAccess.getKey());
		super.setDirty(dirty);
	}

}

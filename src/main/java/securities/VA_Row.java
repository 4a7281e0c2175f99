/*
 * Holds one security in memory: its keys, name, type, currency, calculation basis and option data,
 * plus the version and the dirty and on-disk flags inherited from AbstractRow. Every field setter
 * marks the row dirty, and setVatext also remembers the first stored name it replaces. That name
 * is kept until setDirty(false) clears it, so that propagateText can rename matching bz entries
 * from the old name to the new one before VA_Model.save writes the row.
 */
package securities;

import documents.JDoc;

import java.math.BigDecimal;
import java.util.Date;

import valrono.AbstractRow;
import valrono.DBAccess;

public class VA_Row extends AbstractRow {

	/**
	 * OPTION and CURRENCY are one more than the index of their names here (Option at 1, Currency
	 * at 3), so type codes count from 1; CALL and PUT relate to OPTIONTYPE in the same way.
	 */
	public static final String[] TYPE = {"Share", "Option", "Precious Metal", "Currency", "Cooperative Share", "Bond", "Index", "Mutual Fund"};
	public static final int OPTION = 2;
	public static final int CURRENCY = 4;
	/**
	 * Lists unlocked currencies by name; the next constant drops the valocked filter.
	 */
	public static final String CURRENCIES = "select vatext, vaid from va where" + " vatyp=" + CURRENCY + " and valocked=false order by vatext"; 
	public static final String CURRENCIES_OBSOLETE_INCLUDED = "select vatext, vaid from va where vatyp=" + CURRENCY + " order by vatext"; 
	public static final String CURRENCIES_OBSOLETE_DYNAMIC = "select vatext, vaid from va where (vatyp=" + CURRENCY + " and valocked=false) or (vaid in (-1:dynamic)) order by vatext"; 

	public static final String[] OPTIONTYPE = {"Call", "Put"};
	public static final int CALL = 1;
	public static final int PUT = 2;
	
	private int vaid;
	private int vatyp;
	private int vavaluta;
	private int vcid;
	private int vacalcbasisid;
	private int vaoptiontype;
	private String vatext;
	private String vaidentifier;
	/**
	 * Name that was on disk before the first unsaved rename; empty when there is none.
	 */
	private String oldtext;
	private String vaticker;
	private boolean vatracked;
	private boolean valocked;
	private boolean vacalculated;
	private Date vsdat;
	private BigDecimal vastrike;
	private BigDecimal vastrikeratio;
	
	/**
	 * The vaquantity argument is stored as the strike ratio, so the VaQuantity column read by
	 * VA_Model ends up in vastrikeratio.
	 */
	public VA_Row(int vaid, int version, String vatext, String vaidentifier, boolean vatracked, int vatyp, int vavaluta, int vcid, boolean valocked, boolean vacalculated, int vacalcbasisid, BigDecimal vastrike, BigDecimal vaquantity, int vaoptiontype, String vaticker) {
		this.vaid = vaid;
		this.version = version;
		this.vatext = vatext;
		this.vaidentifier = vaidentifier;
		this.vatracked = vatracked;
		this.vatyp = vatyp;
		this.vavaluta = vavaluta;
		this.vcid = vcid;
		this.valocked = valocked;
		this.vacalculated = vacalculated;
		this.vacalcbasisid = vacalcbasisid;
		this.vastrike = vastrike;
		this.vastrikeratio = vaquantity;
		this.vaoptiontype = vaoptiontype;
		this.vaticker = vaticker;
		this.oldtext = "";
	}
	
	/**
	 * Creates an unsaved row with the given key: tracked, unlocked, with empty strings and zero
	 * numbers; VA_Model.save stores the zero currency and basis ids as NULL.
	 */
	public VA_Row(int vaid) {
		this.vaid = vaid;
		version = 0;
		vatext = "";
		vaidentifier = "";
		vatracked = true;
		vatyp = 0;
		vavaluta = 0;
		vcid = 0;
		valocked = false;
		vacalculated = false;
		vacalcbasisid = 0;
		vastrike = BigDecimal.ZERO;
		vastrikeratio = BigDecimal.ZERO;
		vaoptiontype = 0;
		vaticker = "";
		oldtext = "";
	}

	@Override
	public void setDirty(boolean b) {
		if (! b) {
			oldtext = "";
		}
		super.setDirty(b);
	}

	public final int getVaid() {
		return vaid;
	}

	public final void setVaid(int vaid) {
		this.vaid = vaid;
		setDirty(true);
	}

	public final String getVaidentifier() {
		// A NULL value read from the database comes back here as an empty string.
		if (vaidentifier != null) {
			return vaidentifier;
		} else {
			return "";
		}
	}

	public final void setVaidentifier(String vaidentifier) {
		this.vaidentifier = vaidentifier;
		setDirty(true);
	}

	public final int getVatyp() {
		return vatyp;
	}

	public final void setVatyp(int vatyp) {
		this.vatyp = vatyp;
		setDirty(true);
	}

	public final int getVavaluta() {
		return vavaluta;
	}

	public final void setVavaluta(int vavaluta) {
		this.vavaluta = vavaluta;
		setDirty(true);
	}

	public final int getVcid() {
		return vcid;
	}

	public final void setVcid(int vcid) {
		this.vcid = vcid;
		setDirty(true);
	}

	public final int getVacalcbasisid() {
		return vacalcbasisid;
	}

	public final void setVacalcbasisid(int vacalcbasisid) {
		this.vacalcbasisid = vacalcbasisid;
		setDirty(true);
	}
	
	public final String getVatext() {
		return JDoc.cut(this.vatext);
	}

	public final void setVatext(String vatext) {
		// Only on-disk rows record an old name, and only on the first change. Example: a stored
		// "Alpha" renamed to "Beta" and then to "Gamma" keeps oldtext "Alpha", so propagateText
		// renames bz entries from Alpha to Gamma.
		if (ondisk) {
			if ((! vatext.equals(this.vatext)) && (oldtext.equals(""))) {
				oldtext = this.vatext;
			}
		}
		this.vatext = vatext;
		setDirty(true);
	}
	
	public final String getOldtext() {
		return oldtext;
	}
	
	public final boolean isVatracked() {
		return vatracked;
	}

	public final void setVatracked(boolean vatracked) {
		this.vatracked = vatracked;
		setDirty(true);
	}

	public final boolean isValocked() {
		return valocked;
	}

	public final void setValocked(boolean valocked) {
		this.valocked = valocked;
		setDirty(true);
	}

	public final boolean isVacalculated() {
		return vacalculated;
	}

	public final void setVacalculated(boolean vacalculated) {
		this.vacalculated = vacalculated;
		setDirty(true);
	}

	public final Date getVsdat() {
		return vsdat;
	}

	public final void setVsdat(Date vsdat) {
		this.vsdat = vsdat;
		setDirty(true);
	}

	public final BigDecimal getVastrike() {
		return vastrike;
	}

	public final void setVastrike(BigDecimal vastrike) {
		this.vastrike = vastrike;
		setDirty(true);
	}

	public final BigDecimal getVastrikeratio() {
		return vastrikeratio;
	}

	public final void setVastrikeratio(BigDecimal vastrikeratio) {
		this.vastrikeratio = vastrikeratio;
		setDirty(true);
	}

	public final int getVaoptiontype() {
		return vaoptiontype;
	}

	public final void setVaoptiontype(int vaoptiontype) {
		this.vaoptiontype = vaoptiontype;
		setDirty(true);
	}
	
	public String getVaTicker() {
		return vaticker;
	}
	
	public void setVaTicker(String vaticker) {
		this.vaticker = vaticker;
		setDirty(true);
	}

	@Override
	public Object get(int i) {
		return null;
	}
	
	/**
	 * Rewrites bz texts equal to the old name where the bz koid belongs to a ko row with koart
	 * 'P', and bumps their version; quotes are doubled in both names. Returns the result of
	 * DBAccess.execute, or true when there is no rename.
	 */
	public boolean propagateText() {
		if (oldtext.equals("") == false) {
			String sql = "update bz set bztext='%new', version=version+1 where bztext='%old' and koid in (select koid from ko where koart = 'P')";
			sql = sql.replace("%old", oldtext.replace("'", "''"));
			sql = sql.replace("%new", vatext.replace("'", "''"));
			return DBAccess.execute(sql);
		}
		return true;
	}

	@Override
	public String toString() {
		// Returns the raw stored name, not the value passed through JDoc.cut by getVatext.
		return this.vatext;
	}
}

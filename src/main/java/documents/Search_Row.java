/*
 * Immutable record of one search hit that holds document, item, md and account fields. The getters
 * for blText, bzText and mdText pass through JDoc.cut, while koText is returned as stored and
 * Search_Model applies JDoc.cut to it. get returns null for every index.
 */
package documents;

import java.math.BigDecimal;
import java.util.Date;

import valrono.AbstractRow;

public class Search_Row extends AbstractRow {
	private final Date blDat;
	private final String blText;
	private final String bzText;
	private final String mdText;
	private final String koNr;
	private final String koText;
	private final int blid;
	private final int mdid;
	private final int bzid;
	private final BigDecimal bzBetrag;
	private final BigDecimal bzMenge;
	
	/**
	 * Parameter order differs from field order: quantity comes before item text and amount, and
	 * bzid comes before mdid, matching the select in Search_Model.
	 */
	public Search_Row(Date bldat, String bltext, BigDecimal bzmenge, 
			String bztext, BigDecimal bzbetrag, int blid, int bzid, int mdid, String mdtext,
			String konr, String kotext) {
		super();
		this.blDat=bldat;
		this.blText=bltext;
		this.bzMenge=bzmenge;
		this.bzText=bztext;
		this.bzBetrag = bzbetrag;
		this.blid=blid;
		this.bzid = bzid;
		this.mdid = mdid;
		this.mdText=mdtext;
		this.koNr=konr;
		this.koText=kotext;
	}

	public final Date getBlDat() {
		return blDat;
	}

	public final String getBlText() {
		return JDoc.cut(blText);
	}

	public final String getBzText() {
		return JDoc.cut(bzText);
	}

	public final int getBlid() {
		return blid;
	}

	public final int getMdid() {
		return mdid;
	}
	
	public final String getMdtext() {
		return JDoc.cut(mdText);
	}

	public final int getBzid() {
		return bzid;
	}

	public final BigDecimal getBzBetrag() {
		return bzBetrag;
	}

	public final BigDecimal getBzMenge() {
		return bzMenge;
	}

	public final String getKoNr() {
		return koNr;
	}

	public final String getKoText() {
		return koText;
	}

	@Override
	public Object get(int i) {
		return null;
	}
}

/*
 * Holds one read-only row of six values fixed at construction, for use where an AbstractRow is
 * expected. Only two getters change what they return: getKotext passes the text through JDoc.cut,
 * and getBzbetrag returns zero when the amount is null.
 */
package budget;

import documents.JDoc;

import java.math.BigDecimal;

import valrono.AbstractRow;

public class CKsel_Row extends AbstractRow {

	private final String konr;
	private final String kotext;
	private final String mdtext;
	private final String cdtext;
	/**
	 * Boxed from the int constructor argument, so getKoid never returns null.
	 */
	private final Integer koid;
	private final BigDecimal bzbetrag;

	public CKsel_Row(String konr, String kotext, int koid, String mdtext, String cdtext, BigDecimal bzbetrag) {
		this.konr = konr;
		this.kotext = kotext;
		this.koid = koid;
		this.mdtext = mdtext;
		this.cdtext = cdtext;
		this.bzbetrag = bzbetrag;
	}

	@Override
	public Object get(int c) {
		return null;
	}

	public final String getKonr() {
		return konr;
	}

	public final String getKotext() {
		return JDoc.cut(kotext);
	}

	public final Integer getKoid() {
		return koid;
	}

	public final String getCdtext() {
		return cdtext;
	}

	public final String getMdtext() {
		return mdtext;
	}

	public final BigDecimal getBzbetrag() {
		if (bzbetrag != null)
			return bzbetrag;
		else
			return BigDecimal.ZERO;
	}
}

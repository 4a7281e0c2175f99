package documents;

import java.math.BigDecimal;

import valrono.AbstractRow;
import valrono.DBAccess;

/**
 * abstraction des Belegzeilen-Dataabjects
 */
public class BZ_Row extends AbstractRow {
	/**
	 * Belegzeilen-ID
	 */
	private int bzID;
	
	/**
	 * Beleg-ID
	 */
	private int blID;
	
	/**
	 * Betrag der Zeile
	 */
	private BigDecimal bzBetrag;
	
	/**
	 * Menge
	 */
	private BigDecimal bzMenge;
	
	/**
	 * Text für die Zahlung
	 */
	private String bzText;
	
	/**
	 * Konto-ID
	 */
	private Integer koID;	
		
	/**
	 * lesbare Kontonummer, Kontotext
	 */
	private String koNr;
	
	private String ko;
	
	public BZ_Row(int bzid, int vers, int blid, BigDecimal betrag, BigDecimal menge, String text, Integer koid, String konr, String kotext ) {
				
		this.bzID = bzid;
		this.version = vers;
		this.blID = blid;
		this.koID = koid;
		this.bzBetrag = betrag;
		this.bzMenge = menge;
		this.bzText = text;
		
		this.koNr = konr;
		this.ko = konr + " " + kotext;
	}
	
	/**
	 * @return the bzID
	 */
	public final int getBzID() {
		return bzID;
	}

	/**
	 * @param bzID the bzID to set
	 */
	public final void setBzID(int bzID) {
		if (this.bzID != bzID) {
			this.bzID = bzID;
			setDirty(true);
		}
	}

	/**
	 * @return the blID
	 */
	public final int getBlID() {
		return blID;
	}

	/**
	 * @param blID the blID to set
	 */
	public final void setBlID(int blID) {
		if (this.blID != blID) {
			this.blID = blID;
			setDirty(true);
		}
	}

	/**
	 * @return the koID
	 */
	public final Integer getKoID() {
		return koID;
	}

	/**
	 * @param koID the koID to set
	 */
	public final void setKoID(Integer koID) {
		if (this.koID != koID) {
			this.koID = koID;
			setDirty(true);
		}
	}

	/**
	 * @return the bzBetrag
	 */
	public final BigDecimal getBzBetrag() {
		if(bzBetrag != null) {
			return bzBetrag;
		}
		return BigDecimal.ZERO;
	}

	/**
	 * @param betrag the Betrag to set
	 */
	public final void setBzBetrag(BigDecimal betrag) {
		// The getter turns a null amount into zero, and compareTo ignores scale, so 1.0 replacing
		// 1.00 does not mark the row dirty.
		if(getBzBetrag().compareTo(betrag)!=0){
			this.bzBetrag = betrag;
			setDirty(true);
		}
	}

	/**
	 * @return the bzMenge
	 */
	public final BigDecimal getBzMenge() {
		if(bzMenge != null){
			return bzMenge;
		}
		return BigDecimal.ZERO;
	}

	/**
	 * @param menge the bzMenge to set
	 */
	public final void setBzMenge(BigDecimal menge) {
		if(bzMenge != menge){
			this.bzMenge = menge;
			setDirty(true);
		}
	}

	
	/**
	 * @return the bzText
	 */
	public final String getBzText() {
		String txt = "";
		if(bzText !=null) {
			if(ondisk) {
				return JDoc.cut(bzText);
			} else {
				return bzText;
			}
		}
		return txt;
	}

	/**
	 * @param text the bzText to set
	 */
	public final void setBzText(String text) {
		// Compares with the getter's result, so a null text counts as empty and an on-disk text is
		// compared in its cut form.
		if(getBzText().equals(text) == false) {
			this.bzText = text;
			setDirty(true);
		}
	}

	/**
	 * @return the konto-Nr
	 */
	public final String getKoNr() {
		return koNr;
	}

	/**
	 * @param konr the konto-Nr to set
	 */
	public final void setKoNr(String konr) {
		// Marks nothing dirty and leaves ko unchanged.
		this.koNr = konr;
	}

	/**
	 * @return the konto (nr + Text)
	 */
	public final String getKo() {
		if(ko != null) {
			return JDoc.cut(ko);
		} else {
			return "";
		}
	}
	
	/**
	 * @param konto - als Nr + Text 
	 */
	public void setKo(String konto) {
		// A null argument keeps the previous value.
		if(konto!=null){
			this.ko = konto;
		}
	}		

	/**
	 * @return Betrag, Text und Konto als lesbare Zeile
	 */
	public String toString() {
		return formatCurrency(getBzBetrag()) + "   " + getBzText() 
				+ "   " + getKo() ;
	}

	@Override
	public Object get(int fldID) {
		// do not use
		return null;
	}
	
	@Override
	public void setDirty(boolean d) {
		// A row without a key gets one on its first change. setBzID calls back here, but the ID is
		// then nonzero, so this recurses only once.
		if (this.getBzID() == 0) {
			setBzID(DBAccess.getKey());
		}
		super.setDirty(d);
	}
	
	/**
	 * @return - true = darf gelöscht werden!
	 */
	public boolean canDelete() {
		String sql = "select count(apid) from ap where ap.bzid=" + bzID;
		// null-sicher:
		String count = DBAccess.get(sql);
		// Any answer but the string 0, including null, means rows in ap still reference this line,
		// so deletion is refused.
		if(!"0".equals(count)) {
			return false;
		}
		
		return true;
		
	}
	
}

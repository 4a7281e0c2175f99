/*
 * Holds one account record with dirty tracking for edits and a running amount used for balances.
 * Setters mark the row dirty, most of them only when the value changes, and setKoNr silently
 * ignores numbers longer than three characters. TYPECODE and TYPETEXT are parallel arrays, so
 * getTypeIndex gives an index into both. summarize, setAmount and setMdText change their fields
 * without setting the dirty flag.
 */
package documents;

import java.math.BigDecimal;
import java.util.Date;

import valrono.AbstractRow;

public class KO_Row extends AbstractRow {
	/**
	 * Index i of TYPETEXT labels the code at index i of TYPECODE; isAsset checks V and P, at
	 * indices 3 and 4.
	 */
	public static final String[] TYPETEXT = {"Expense","Income","Capital Income","Asset/Liability","Portfolio"};
	public static final String[] TYPECODE = {"A","E","K","V","P"};
	
	public static final int COMMON=0;
	
	int    koID;
	String koNr;
	String koText;
	String koArt;
	boolean koBebuchbar;
	int mdID;
	Date   koTransAb;
	Date   koTransBis;
	int koErtrag;
	String mdText;
	BigDecimal amount;
	
	/**
	 * Parameters follow the select column order in KO_Model, with amount holding the summed
	 * balance.
	 */
	public KO_Row(String koNr, String koText, int koID, int version, String koArt, boolean koBebuchbar,
			int mdID, Date koTransAb, Date koTransBis, int koErtrag, String mdText, BigDecimal amount) {
		super();
		this.koID = koID;
		this.version=version;
		this.koNr = koNr;
		this.koText = koText;
		this.koArt = koArt;
		this.koBebuchbar = koBebuchbar;
		this.mdID = mdID;
		this.koTransAb = koTransAb;
		this.koTransBis = koTransBis;
		this.koErtrag = koErtrag;
		this.mdText = mdText;
		this.amount = amount;
	}

	//required for tree
	public KO_Row(int koID, String koNr, String koText) {
		// Only id, number, text and a zero amount are set, so koArt stays null and getTypeIndex
		// gives -1; KO_TreeModel builds its root row this way with id -1.
		super();
		this.koID = koID;
		this.koNr = koNr;
		this.koText = koText;
		this.amount = BigDecimal.ZERO;
	}
	
	//new
	public KO_Row(int koID, String koArt) {
		// Starts a new postable account with version 0, mdID 0 and a zero amount; koNr and koText
		// stay null until they are set.
		super();
		this.koID = koID;
		this.version=0;
		this.koNr = null;
		this.koText = null;
		this.koArt = koArt;
		this.koBebuchbar = true;
		this.mdID = 0;
		this.koTransAb = null;
		this.koTransBis = null;
		this.koErtrag =0;
		this.mdText = "";
		this.amount = BigDecimal.ZERO;
	}

	public final String getKo() {
		// KO_Model.findRowByKo matches against exactly this form.
		return koNr+" "+JDoc.cut(koText);
	}

	public final int getKoID() {
		return koID;
	}

	public final void setKoID(int koID) {
		this.koID = koID;
		setDirty(true);
	}

	public final String getKoNr() {
		return koNr;
	}

	public final void setKoNr(String koNr) {
		// Numbers over three characters are dropped without notice; KO_TreeModel only places
		// numbers of one to three characters.
		if (koNr.length()<=3 && different(this.koNr, koNr)) {
			this.koNr = koNr;
			setDirty(true);
		}
	}

	public final String getKoText() {
		// Returns the text passed through JDoc.cut, while toString uses the stored text as it is.
		return JDoc.cut(koText);
	}

	public final void setKoText(String koText) {
		if (different(this.koText, koText)) {
			this.koText = koText;
			setDirty(true);
		}
	}

	public final String getKoArt() {
		return koArt;
	}

	public final void setKoArt(String koArt) {
		if (different(this.koArt, koArt)) {
			this.koArt = koArt;
			// Any type other than P resets koErtrag to 0, so koErtrag keeps a value only on P
			// accounts.
			if (!"P".equals(koArt)) this.koErtrag=0;
			setDirty(true);
		}
	}

	public final boolean isKoBebuchbar() {
		return koBebuchbar;
	}

	public final void setKoBebuchbar(boolean koBebuchbar) {
		this.koBebuchbar = koBebuchbar;
		setDirty(true);
	}

	public final int getMdID() {
		return mdID;
	}

	public final void setMdID(int mdID) {
		if (this.mdID!=mdID) {
			this.mdID = mdID;
			setDirty(true);
		}
	}

	public final Date getKoTransAb() {
		return koTransAb;
	}

	public final void setKoTransAb(Date value) {
		if (different(value, this.koTransAb)) {
			this.koTransAb = value;
			setDirty(true);
		}
	}

	public final Date getKoTransBis() {
		return koTransBis;
	}

	public final void setKoTransBis(Date value) {
		if (different(value, this.koTransBis)) {
			this.koTransBis = value;
			setDirty(true);
		}
	}

	public final int getKoErtrag() {
		return koErtrag;
	}

	public final void setKoErtrag(int value) {
		if (value!=this.koErtrag) {
			this.koErtrag = value;
			setDirty(true);
		}
	}

	public final String getMdText() {
		return mdText;
	}

	public final void setMdText(String mdText) {
		this.mdText = mdText;
	}


	public final BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	@Override
	public String toString() {
		return koNr + " " + koText;
	}

	@Override
	public Object get(int i) {
		// Only indices 1 and 2 give values; every other index returns null.
		switch (i) {
		case 1: return getKoNr();
		case 2: return getKoText();
		}
		return null;
	}

	public void summarize(KO_Row k) {
		// KO_TreeModel calls this on every ancestor of a loaded account, so a parent's amount
		// grows by each descendant's amount.
		this.amount=this.amount.add(k.getAmount());
	}

	public int getTypeIndex() {
		// Returns -1 for a null or unknown code; for example, K gives 2.
		if (koArt==null) return -1;
		for (int i=0;i<TYPECODE.length;i++) {
			if (koArt.equals(TYPECODE[i])) return i;
		}
		return -1;
	}

	public boolean isAsset() {
		// True only for codes V and P.
		if (koArt.equals(TYPECODE[3])) return true;
		if (koArt.equals(TYPECODE[4])) return true;
		return false;
	}

	public boolean isUsable(int b_mdid) {
		// Usable means postable and either mdID 0 or equal to b_mdid; for example, a row with mdID
		// 0 fits any b_mdid.
		if (koBebuchbar && (this.mdID==0 || this.mdID==b_mdid)) return true;
		return false;
	}
}

/*
 * Holds one member row: the fields read by the query, plus the version and the dirty and stored
 * flags inherited from AbstractRow. The setters for text, username and account id mark the row
 * dirty only when the value changes, and that is what makes save() pick the row up. The account
 * text, counts and sums are query results that are never written, so their setters leave the flag
 * alone.
 */
package members;

import documents.JDoc;

import java.math.BigDecimal;

import valrono.AbstractRow;

public class MD_Row extends AbstractRow {

	 int mdID;
	 String mdText;
	 String username;
	 int mdtranskoid;
	 String ko;
	 int cnt_transfers;
	 BigDecimal balance;
	 BigDecimal sum_transfers;
	
	 /**
	  * Building a row does not mark it dirty. The loader marks it stored afterwards.
	  */
	 public MD_Row(int mdid,int version,String mdText,String username,int mdtranskoid,String ko,int cnt,BigDecimal balance,BigDecimal sum) {
		this.mdID = mdid;
		this.version = version;
		this.mdText = mdText;
		this.username = username;
		this.mdtranskoid = mdtranskoid;
		this.ko = ko;
		this.cnt_transfers = cnt;
		this.balance = balance;
		this.sum_transfers = sum;
	}

	public final int getMdID() {
		return this.mdID;
	}

	/**
	 * Unlike the other setters, this one marks the row dirty even when the id is unchanged.
	 */
	public final void setMdID(int mdid) {
		this.mdID = mdid;
                setDirty( true);
	}

	public final String getMdText() {
		return JDoc.cut(this.mdText);
	}

	public final void setMdText(String s) {
                if (different(this.mdText, s)) {
                    this.mdText = s;
                    setDirty( true);
                }
	}

    public final String getUsername() {
		return this.username;
	}

	public final void setUsername(String s) {
                if (different(this.username, s)) {
                    this.username = s;
                    setDirty( true);
                }
	}

	public final int getMdTransKoID() {
		return this.mdtranskoid;
	}

	public final void setMdTransKoID(int koid) {
		if (this.mdtranskoid != koid) {
			this.mdtranskoid = koid;
	        setDirty( true);
		}
	}

	public final String getKo() {
		return this.ko;
	}

	public final void setKo(String s) {
		this.ko = s;
	}
	public final int getMdtranskoid() {
		return this.mdtranskoid;
	}


	/**
	 * This changes the same field as setMdTransKoID but never marks the row dirty, so save() does
	 * not write the change.
	 */
	public final void setMdtranskoid(int mdtranskoid) {
		this.mdtranskoid = mdtranskoid;
	}


	public final int getCntTransfers() {
		return this.cnt_transfers;
	}


	public final void setCntTransfers(int cnt_transfers) {
		this.cnt_transfers = cnt_transfers;
	}


	public final BigDecimal getBalance() {
		return this.balance;
	}


	public final void setBalance(BigDecimal balance) {
		this.balance = balance;
	}


	public final BigDecimal getSumTransfers() {
		return this.sum_transfers;
	}


	public final void setSumTransfers(BigDecimal sum_transfers) {
		this.sum_transfers = sum_transfers;
	}


	@Override
	public Object get(int i) {
		return null;
	}

	/**
	 * Returns the raw text, not the value from getMdText. save() uses it to name the row in a
	 * conflict message.
	 */
	public String toString() {
		return this.mdText;
	}
}

/*
 * Holds one ab record (id, version, text, date) for AB_Model, and every setter marks the row
 * dirty, even when the value is unchanged, so that save writes it.
 */
package lists;

import documents.JDoc;

import java.util.Date;

import valrono.AbstractRow;

public class AB_Row extends AbstractRow {
	private int abid;
	private String abtext;
	private Date abdat;
	
	/**
	 * Constructing a row does not mark it dirty; read sets the on-disk flag itself.
	 */
	public AB_Row(int abid, int version, String abtext, Date abdat) {
		this.abid = abid;
		this.version = version;
		this.abtext = abtext;
		this.abdat = abdat;
	}

	public final int getAbid() {
		return abid;
	}

	public final void setAbid(int abid) {
		this.abid = abid;
		setDirty(true);
	}

	public final String getAbtext() {
		return JDoc.cut(abtext);
	}

	public final void setAbtext(String abtext) {
		this.abtext = abtext;
		setDirty(true);
	}

	public final Date getAbdat() {
		return abdat;
	}

	public final void setAbdat(Date abdat) {
		this.abdat = abdat;
		setDirty(true);
	}

	@Override
	public Object get(int i) {
		return  null;
	}

	@Override
	public String toString() {
		// Returns the raw text rather than the cut form from getAbtext, and save uses it as the
		// row label in conflict messages.
		return abtext;
	}

}

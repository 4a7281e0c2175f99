/*
 * Holds one cm record: an id, a text and the version inherited from AbstractRow. Each setter marks
 * the row dirty only when the new value differs from the stored one by ==, and CM_Model.save
 * checks that flag.
 */
package budget;

import valrono.AbstractRow;

public class CM_Row extends AbstractRow {
	private int cmid;
	private String cmtext;

	public CM_Row(int cmid, int version, String cmtext) {
		this.cmid = cmid;
		this.version = version;
		this.cmtext = cmtext;
	}

	public final int getCmid() {
		return cmid;
	}

	public final void setCmid(int cmid) {
		if (this.cmid != cmid) {
			this.cmid = cmid;
			setDirty(true);
		}
	}

	public final String getCmtext() {
		return cmtext;
	}

	public final void setCmtext(String cmtext) {
		if (this.cmtext != cmtext) {
			this.cmtext = cmtext;
			setDirty(true);
		}
	}

	@Override
	public Object get(int c) {
		return null;
	}

	@Override
	public String toString() {
		return cmtext.toString();
	}

}

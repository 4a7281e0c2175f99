/*
 * Holds one company row with its id and name; each setter marks the row dirty only when the new
 * value differs.
 */
package securities;

import valrono.AbstractRow;

public class VC_Row extends AbstractRow {

	private int vcid;
	private String vctext;
	
	public VC_Row(int vcid, int version, String vctext) {
		this.vcid = vcid;
		this.version = version;
		this.vctext = vctext;
	}
	
	public final int getVcid() {
		return vcid;
	}

	public final void setVcid(int vcid) {
		if (this.vcid != vcid) {
			this.vcid = vcid;
			setDirty(true);
		}
	}

	public final String getVctext() {
		return vctext;
	}

	public final void setVctext(String vctext) {
		if (this.vctext != vctext) {
			this.vctext = vctext;
			setDirty(true);
		}
	}

	@Override
	public Object get(int i) {
		return null;
	}

	@Override
	public String toString() {
		// The name is also the label used in VC_Model's conflict messages.
		return this.vctext.toString();
	}
}

/*
 * Immutable holder for one koid, mdid and usage-count triple from KOuse_Model; get returns null
 * for every index, so values come from the getters.
 */
package documents;

import java.math.BigDecimal;

import valrono.AbstractRow;

public class KOuse_Row extends AbstractRow {
	private final int koid;
	private final int mdid;
	private final BigDecimal usage;
	
	
	public KOuse_Row(int koid, int mdid, BigDecimal usage) {
		super();
		this.koid = koid;
		this.mdid = mdid;
		this.usage = usage;
	}

	public final int getKoid() {
		return koid;
	}

	public final int getMdid() {
		return mdid;
	}

	public final BigDecimal getUsage() {
		return usage;
	}
	
	@Override
	public Object get(int i) {
		return null;
	}
}

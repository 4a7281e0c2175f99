package query;

import documents.JDoc;

import valrono.AbstractRow;

/**
 * <p>
 * models a row of the table Sq.
 * </p>
 */
public class SQ_Row extends AbstractRow {
	private int sqID;
	private String sqLabel;
	private String sqQuery;

	/**
	 * <p>
	 * constructs a row
	 * </p>
	 *
	 * @param sqID the primary key
	 * @param version the version number for concurrency control
	 * @param sqLabel the short description for the query
	 * @param sqQuery the SQL SELECT statement
	 */
	public SQ_Row(int sqID, int version, String sqLabel, String sqQuery) {
		this.sqID = sqID;
		// version is the inherited field used for concurrency control.
		this.version = version;
		this.sqLabel = sqLabel;
		this.sqQuery = sqQuery;
	}

	/**
	 * @return the sqID
	 */
	final public int getSqID() {
		return sqID;
	}

	/**
	 * @param sqID the id to set
	 */
	final public void setSqID(int sqID) {
		// The row is marked dirty only when the value changes.
		if (this.sqID != sqID) {
			this.sqID = sqID;
			setDirty(true);
		}
	}

	/**
	 * @return the sqLabel
	 */
	final public String getSqLabel() {
		// The label is always returned through JDoc.cut, including for toString and the combo
		// entries.
		return JDoc.cut(sqLabel);
	}

	/**
	 * @param sqLabel the sqLabel to set
	 */
	final public void setSqLabel(String sqLabel) {
		if (this.sqLabel != sqLabel) {
			this.sqLabel = sqLabel;
			setDirty(true);
		}
	}

	/**
	 * @return the sqQuery
	 */
	final public String getSqQuery() {
		return sqQuery;
	}

	/**
	 * @param sqQuery the sqQuery to set
	 */
	final public void setSqQuery(String sqQuery) {
		if (this.sqQuery != sqQuery) {
			this.sqQuery = sqQuery;
			setDirty(true);
		}
	}

	@Override
	public String toString() {
		return getSqLabel();
	}

	@Override
	public Object get(int i) {
		return null;
	}
}

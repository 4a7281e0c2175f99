/*
 * Loads how many bz rows reference each account for each bl.mdid, as a table model whose columns
 * are all hidden.
 */
package documents;

import java.sql.ResultSet;
import java.sql.SQLException;

import valrono.AbstractModel;
import valrono.DBAccess;

public class KOuse_Model extends AbstractModel<KOuse_Row> {

	public KOuse_Model() {
		super();

		// The inner join means only pairs with at least one bz row appear.
		setSQLs("select bz.koid, bl.mdid, count(*) "
				+ "from bl join bz on bl.blid=bz.blid "
				+ " group by bz.koid, bl.mdid");
		setColNames(new String[] { "koid", "mdid", "usage" });
		setVisible(new Boolean[] { false, false, false });
		setType("Valuation");
	}

	public void read(){
		this.getList().clear();
				
		ResultSet rs = DBAccess.getResult(this.getSQLs());
		try {
			while (rs.next()) {
				// The count is read as a BigDecimal.
				KOuse_Row p = new KOuse_Row(rs.getInt(1), rs.getInt(2), rs.getBigDecimal(3));
				p.setOnDisk(true);
				this.getList().add(p);
			}
			rs.getStatement().close();
		} catch (SQLException e) {
			DBAccess.printSQLException(e);
			e.printStackTrace();		}

		fireTableDataChanged();
	}

	@Override
	public Object getValueAt(int row, int col) {
		KOuse_Row v = this.getList().get(row);
		switch (col) {
		case 0: return v.getKoid();
		case 1: return v.getMdid();
		case 2: return v.getUsage();	
		}
		return "";
	}

}

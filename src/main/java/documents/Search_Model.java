/*
 * Runs a search over bz rows joined with their bl, md and ko rows and lists them newest first. The
 * caller's condition replaces :condition as it stands, so it must be a valid SQL predicate over
 * these tables. The constructor counts md rows once, and when there is exactly one, document text
 * is shown without the mdText prefix.
 */
package documents;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import valrono.AbstractModel;
import valrono.DBAccess;

public class Search_Model extends AbstractModel<Search_Row> {
	
	private final boolean single_md;
	public Search_Model() {
		super();

		// Rows are sorted by date, then by bl id descending, then by bz id, so the items of one
		// document stay together.
		setSQLs("select bl.bldat, bl.bltext, bz.bzmenge, "
				+ "bz.bztext, bz.bzbetrag, bl.blid, bz.bzid, bl.mdid, md.mdtext, ko.konr, ko.kotext "
				+ " from bz join bl on bl.blid=bz.blid "
				+ "join md on bl.mdid=md.mdid "
				+ "join ko on bz.koid=ko.koid "
				+ "where :condition "
				+ "order by bl.bldat desc, bl.blid desc, bz.bzid");
		setColNames(new String[] { "Date", "Document Text", "Quantity", "Item Text", "Account/Category", "Amount",
					"", "", "","" });
		setVisible(new Boolean[] { true, true, true, true, true, true,
				false, false, false, false});		
		setType("Item");
		single_md=DBAccess.getBigDecimal("select count(*) from md").compareTo(BigDecimal.ONE)==0;
	}

	public void read(String condition){
		this.getList().clear();

		ResultSet rs = DBAccess.getResult(parSQLs(":condition",condition));
		try {
			while (rs.next()) {
				// Column 6 is bl.blid and column 7 is bz.bzid, the same order the Search_Row
				// constructor takes.
				Search_Row b = new Search_Row(
						rs.getDate(1), rs.getString(2), rs.getBigDecimal(3),
						rs.getString(4), rs.getBigDecimal(5), rs.getInt(6),
						rs.getInt(7), rs.getInt(8), rs.getString(9), rs.getString(10), 
						rs.getString(11) );
				b.setOnDisk(true);

				this.getList().add(b);
			}
			rs.getStatement().close();
		} catch (SQLException e) {
			DBAccess.printSQLException(e);
			e.printStackTrace();		}

		fireTableDataChanged();
	}

	@Override
	public Object getValueAt(int row, int col) {
		Search_Row r = this.getList().get(row);
		// col is used directly here, so only indices 0 to 5 return data and every other index
		// gives a question mark.
		switch (col) {
		case 0:
			return r.getBlDat();
		case 1:
			if (this.single_md) return r.getBlText();
			else return r.getMdtext()+" - "+r.getBlText();
		case 2:
			return r.getBzMenge();
		case 3:
			return JDoc.cut(r.getBzText());
		case 4:
			return r.getKoNr()+" "+JDoc.cut(r.getKoText());
		case 5:
			return r.getBzBetrag();
		}
		return "?";
	}
	
}

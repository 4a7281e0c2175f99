/*
 * Loads account rows into a table model and offers lookups over the loaded list. read fills the
 * list from one SQL union: rows whose koArt is V or P get a twelfth column that sums bz.bzbetrag
 * over joined bl rows whose mdid is in the requested set and whose date is on or before the
 * cut-off, and all other accounts get 0. The lookup methods scan the list in order and return the
 * first match, so they only see what the last read loaded.
 */
package documents;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import valrono.AbstractModel;
import valrono.DBAccess;

public class KO_Model extends AbstractModel<KO_Row> {

	public KO_Model() {
		super();

		// The :mdid and :asof markers are replaced as plain text in read, so :mdid must already be
		// an SQL list such as 1,3. Rows with a null ko.mdid are kept in both halves of the union,
		// and the left joins keep accounts with no bz rows, which then sum to 0.0.
		setSQLs("select KoNr, KoText, ko.KoID, ko.version, koArt, KoBebuchbar, Ko.MdID, KoTransAb, KoTransBis, KoErtrag, Md.MdText, "
				+ "sum(case when (not bz.bzid is null and bl.mdid in (:mdid) and (bl.bldat<=':asof' or bl.bldat is null)) then bz.bzbetrag else 0.0 end) "
				+ "from Ko left outer join bz on bz.koid=ko.koid left outer join bl on bz.blid=bl.blid "
				+ "left outer join md on ko.mdid=md.mdid where (ko.mdid in (:mdid) or ko.mdid is null) and ko.koart in ('V','P') "
				+ "group by KoNr, KoText, ko.KoID, ko.version, koArt, KoBebuchbar, Ko.MdID, KoTransAb, KoTransBis, KoErtrag, Md.MdText "
				+ "union "
				+ "select KoNr, KoText, ko.KoID, ko.version, koArt, KoBebuchbar, Ko.MdID, KoTransAb, KoTransBis, KoErtrag, Md.MdText, "
				+ "0 "
				+ "from ko left outer join md on ko.mdid=md.mdid where not ko.koart in ('V','P') and (ko.mdid in (:mdid) or ko.mdid is null)");
		// The eleven labels line up with the first eleven select columns; only indices 0, 1, 4 and
		// 10 are visible, matching the cases in getValueAt.
		setColNames(new String[] { "No", "Text", "", "", "Postable", "", "", "", "", "", "Owner" });
		setVisible(new Boolean[] { true, true, false, false, true, false, false, false, false, false, true });
		setType("Account");
	}

	public void read(String mdid, Date asof){
		this.getList().clear();

		// Works on a copy of the stored SQL, so the markers stay in place for the next call.
		String sql=this.getSQLs();
		sql=sql.replace(":mdid",mdid);
		if (asof!=null){
			sql=sql.replace(":asof",KO_Row.formatSQLdate(asof));
		}
		ResultSet rs = DBAccess.getResult(sql);
		try {
			while (rs.next()) {
				// Column order follows the select, so KoID is column 3 and version is column 4,
				// while the constructor takes koNr and koText first.
				KO_Row k = new KO_Row(rs.getString(1),rs.getString(2), rs.getInt(3), rs.getInt(4),
						rs.getString(5), rs.getBoolean(6), rs.getInt(7), rs.getDate(8), rs.getDate(9),
						rs.getInt(10), rs.getString(11), rs.getBigDecimal(12));
				k.setOnDisk(true);
				this.getList().add(k);
			}
			// The statement is closed only after all rows are read; on SQLException the rows read
			// so far stay in the list.
			rs.getStatement().close();
		} catch (SQLException e) {
			DBAccess.printSQLException(e);
		}

		fireTableDataChanged();
	}
	
	/**
	 * Returns the number and text of the first row with this KoID, or an empty string when none is
	 * loaded.
	 */
	public String TextForID(int koid){
		for (int i=0;i<this.getList().size();i++){
			KO_Row k=this.getList().get(i);
			if (koid==k.getKoID()) {
				return k.getKoNr()+" "+k.getKoText();
			}
		}
		return "";
	}

	/**
	 * A row matches when its mdID is 0 or equals mdid and its number equals konr ignoring case;
	 * returns -1 when nothing matches.
	 */
	public Integer IDforNr(String konr,Integer mdid) {
		for (int i=0;i<this.getList().size();i++){
			KO_Row k=this.getList().get(i);
			if ((k.getMdID()==0||k.getMdID()==mdid) &&konr.equalsIgnoreCase(k.getKoNr())) {
				return k.getKoID();
			}
		}
		return -1;
	}


	@Override
	public int getRowCount() {
		return this.getList().size();
	}

	@Override
	public Object getValueAt(int row, int col) {
		KO_Row k = this.getList().get(row);
		// col is mapped through getAbsoluteColumn, so it indexes the full column list; hidden
		// indices fall through to null.
		switch (this.getAbsoluteColumn(col)) {
		case 0: return k.getKoNr();
		case 1: return k.getKoText();
		case 4: return k.isKoBebuchbar();
		case 10: return k.getMdText();		
		}
		return null;
	}
	
	public int findRowByID(int KoID){
		for (int i=0;i<this.getList().size();i++){
			KO_Row k=this.getList().get(i);
			if (k.getKoID()==KoID) return i;
		}
		return -1;
	}
	
	/**
	 * Compares s with getKo(), which is the number, a space and the JDoc.cut text, so s must be
	 * built the same way.
	 */
	public KO_Row findRowByKo(String s) {
		for (int i=0;i<this.getList().size();i++){
			KO_Row k=this.getList().get(i);
			if (k.getKo().equals(s)) return k;
		}
		return null;		
	}
	
	/**
	 * Applies the same test as KO_Row.isUsable, plus a case-sensitive match on the number.
	 */
	public boolean isUsable(String konr, int bl_mdid) {
		for (int i=0;i<this.getList().size();i++){
			KO_Row k=this.getList().get(i);
			if (k.getKoNr().equals(konr) && k.isKoBebuchbar() && (k.getMdID()==0 || k.getMdID()==bl_mdid)) return true; 
		}		
		return false;
	}

	//finds first account usable for b_mdid and returns its KoID
	public int getDefaultID(int b_mdid) {
		for (int i=0;i<this.getList().size();i++){
			KO_Row k=this.getList().get(i);
			if (k.isUsable(b_mdid)) return k.getKoID(); 
		}		
		return -1;
	}
}

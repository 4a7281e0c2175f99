/*
 * Lists, read-only, the accounts assigned to given budget items together with their booking totals
 * for a date range. read substitutes the item ids and the formatted dates into the query text and
 * fills the list. getValueAt supplies the account number, the owner-prefixed text and the value
 * from getBzbetrag.
 */
package budget;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import valrono.AbstractModel;
import valrono.DBAccess;

public class CKsel_Model extends AbstractModel<CKsel_Row> {

    public CKsel_Model() {
        setSQLs(
                "   select *  from (" +
                "select ko.konr, ko.kotext, ko.koid, md.mdtext, cd.cdtext,  " +
                "               (select sum(bz.bzbetrag) " +
                "              from bz, bl" +
                "               where bz.blid=bl.blid and bl.bldat between ':from' and ':to' " +
                "               and ko.koid=bz.koid) as amount " +
                "       from ko join ck on ko.koid=ck.koid join cd on ck.cdid=cd.cdid " +
                "            left outer join md on ko.mdid=md.mdid " +
                "        where (ck.cdid in (:cdid))" +
                ") as x order by case when amount is null then 0 else abs(amount) end desc, konr" );

        setColNames(new String[]{"No", "Text", "", "", "goes into", "Amount"});
        setVisible(new Boolean[]{true, true, false, false, false, true});

        setType("Budget Item");
    }

    public void read(Date from, Date to, String cdid) {

        getList().clear();
        String sql = getSQLs().replace(":cdid", cdid);
        sql = sql.replace(":from", CKsel_Row.formatSQLdate(from));
        sql = sql.replace(":to", CKsel_Row.formatSQLdate(to));
        ResultSet rs = DBAccess.getResult(sql);
        
        CKsel_Row p;

        try {
            while (rs.next()) {
                p = new CKsel_Row(rs.getString(1), rs.getString(2), rs.getInt(3),
                        rs.getString(4), rs.getString(5), 
                        rs.getBigDecimal(6));
                p.setOnDisk(true);
                getList().add(p);
            }
            rs.getStatement().close();
        } catch (SQLException e) {
            // The error is printed twice, once through DBAccess and once as a stack trace, and
            // rows read so far stay in the list.
            DBAccess.printSQLException(e);
            e.printStackTrace();
        }
        fireTableDataChanged();

    }

    public Object getValueAt(int row, int col) {
        CKsel_Row c = getList().get(row);
        switch (col) {
            
            case 0: {
                return c.getKonr();
            }
            case 1: {
                if (c.getMdtext() == null) {
                    return c.getKotext();
                } else {
                    return c.getMdtext() + " - " + c.getKotext();
                }
            }
            case 2: {
                return c.getBzbetrag();
            }
        }
        return "";
    }
}

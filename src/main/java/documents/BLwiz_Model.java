/*
 * Lists the recurring documents, those with blwdh above zero, for the selected masterdata ids. The
 * query stored with setSQLs computes the next due date as bldat plus blwdh months through the JDBC
 * TIMESTAMPADD escape. It sums only the items on accounts whose koart is V, and read runs it
 * through parSQLs and rebuilds the list.
 */
package documents;

import java.sql.ResultSet;
import java.sql.SQLException;

import valrono.AbstractModel;
import valrono.DBAccess;

//  AbstractModel subclass
//  stores the records the window needs to interact with

public class BLwiz_Model extends AbstractModel<BLwiz_Row>
{
    private String mdid = "";

    public BLwiz_Model()
    {
        // A document without items still appears: the outer joins give a null koart, the CASE
        // falls to 0.0, and its cost sums to 0.0.
        setSQLs("    select {fn TIMESTAMPADD( SQL_TSI_MONTH, blwdh, bldat)} as \"next\", "
                + "         bl.bltext, bldat, blwdh, blwdhkonst, bl.blid, bl.mdid, "
                + "         sum(case when ko.koart='V' then bz.bzbetrag else 0.0 end), "
                + "        md.mdtext"
                + "     from md join bl on bl.mdid=md.mdid "
                + "         left outer join bz on bl.blid=bz.blid "
                + "         left outer join ko on ko.koid=bz.koid"
                + "    where blwdh > 0 and bl.mdid in (:mdid)"
                + " group by {fn TIMESTAMPADD( SQL_TSI_MONTH, blwdh, bldat)}, "
                + "         bl.bltext, bldat, blwdh, blwdhkonst, bl.blid, bl.mdid, md.mdtext");  //  pass selected masterdata record # (0, 1, or more)
        // Eight names for nine SELECT columns; getValueAt serves the six visible ones in order as
        // its columns 0 to 5.
        setColNames(
                new String[] { "Next Time", "Document Text", "Last Time", "Months", "Same Amounts", "", "", "Cost" });    //  short list for JTable
        setVisible(new Boolean[] { true, true, true, true, true, false, false, true });     //  some columns invisible
        setType("Document");
    }

    //  read requested data into list
    public void read(String mdid)
    {
        // Kept for getValueAt, which prefixes the masterdata name when this string holds a comma.
        this.mdid = mdid;
        getList().clear();
        ResultSet rs = DBAccess.getResult(parSQLs(":mdid", mdid));
        try {
            while(rs.next()) {
                BLwiz_Row b =
                        new BLwiz_Row(rs.getDate(1), rs.getString(2), rs.getDate(3), rs.getInt(4), rs.getBoolean(5), rs.getInt(6), rs.getInt(7),
                                rs.getBigDecimal(8), rs.getString(9));
                b.setOnDisk(true);
                getList().add(b);
            }
            rs.getStatement().close();
        } catch(SQLException e) {
            DBAccess.printSQLException(e);
            e.printStackTrace();
        }
        fireTableDataChanged();
    }

    //  called by JTable to access data
    @Override
    public Object getValueAt(int row, int col)
    {
        BLwiz_Row r = getList().get(row);
        switch(col) {
            case 0:
                return r.getNext();
            case 1:
                if(mdid.contains(","))              //  multiple MD rows selected?
                    return r.getMdtext() + " - " + r.getBltext();  //  also show name of MD row
                else
                    return r.getBltext();
            case 2:
                return r.getLast();
            case 3:
                return r.getBlwdh();
            case 4:
                return r.isConstant();
            case 5:
                return r.getCost();
            default:
                return new Object();
        }
    }
}

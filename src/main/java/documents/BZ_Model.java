/*
 * Keeps the item rows of one document for the item table, together with a running total of their
 * amounts in sumBzBetrag. read reloads the items for a document id and rebuilds the total from
 * zero. setValueAt and delete adjust the total as rows change, so it is only valid after read.
 * Amounts are stored multiplied by the window's quote and shown divided by it, and save writes
 * each dirty row that has an account through a prepared UPDATE or INSERT chosen by its on-disk
 * flag.
 */
package documents;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import valrono.AbstractModel;
import valrono.DBAccess;

//  AbstractModel subclass
//  stores the records the window needs to interact with

public class BZ_Model extends AbstractModel<BZ_Row>
{
    /**
     * Null until read first runs; addSum and getSum expect read to have set it.
     */
    private BigDecimal sumBzBetrag; //  cached sum of all items

    public BZ_Model()
    {
        // Ordering by BzID keeps the items in the same order on every reload.
        setSQLs("select bzID, bz.version, blID, bzBetrag, bzMenge, bzText, bz.koID, koNr, koText "
                + " from Bz left outer join Ko on Bz.KoID = Ko.KoID "
                + " where BlID = :blid"
                + "                             "
                + " order by BzID");
        setColNames(new String[] { "", "", "", "Amount", "Quantity", "Item Text", "Account / Category", "", "" });       //  short list for JTable
        setVisible(new Boolean[] { false, false, false, true, true, true, true, false, false });     //  some columns invisible
        setType("Item");
    }


    public BigDecimal getSum()
    {
        return sumBzBetrag;
    }

    public void addSum(BigDecimal d)
    {
        sumBzBetrag = sumBzBetrag.add(d);
    }

    //  read requested data into list
    public void read(int blid)
    {
        // Reset before the rows are added, so the total covers only this document.
        sumBzBetrag = BigDecimal.ZERO;
        getList().clear();
        ResultSet rs = DBAccess.getResult(parSQLs(":blid", Integer.toString(blid)));
        try {
            while(rs.next()) {
                BZ_Row b =
                        new BZ_Row(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getBigDecimal(4), rs.getBigDecimal(5), rs.getString(6),
                                rs.getInt(7), rs.getString(8), rs.getString(9));
                b.setOnDisk(true);
                getList().add(b);
                addSum(b.getBzBetrag());
            }
            rs.getStatement().close();
        } catch(SQLException e) {
            DBAccess.printSQLException(e);
            e.printStackTrace();
        }
        fireTableDataChanged();
    }

    public void save(Component comp)
    {
        int rowCount = getList().size();
        PreparedStatement stmtU = null, stmtI = null, stmt = null;    // PreparedStatements
        try {
            stmtU = DBAccess.getConn().prepareStatement("update Bz set version=?, BlID=?, KoID=?, BzBetrag=?, "
                    + "BzMenge=?, BzText=? where BzID=?");
            // Both statements take BzID last, so one sequence of setters fills either.
            stmtI = DBAccess.getConn().prepareStatement("insert into Bz (version, BlID, KoID, BzBetrag, BzMenge, BzText, BzID) " +
                    "values (?,?,?,?,?,?,?)");
        } catch(SQLException e) {
            DBAccess.printSQLException(e);
        }

        for(int i = 0; i < rowCount; i++) {
            BZ_Row b = getList().get(i);
            int numUpd = 0;
            if(b.isDirty() && b.getKoID() != null) {    // an item without account is not saved
                try {
                    if(b.isOnDisk())
                        stmt = stmtU;
                    else
                        stmt = stmtI;
                    stmt.setInt(1, b.incVersion());
                    stmt.setInt(2, b.getBlID());
                    stmt.setInt(3, b.getKoID());
                    stmt.setBigDecimal(4, b.getBzBetrag());
                    stmt.setBigDecimal(5, b.getBzMenge());
                    stmt.setString(6, b.getBzText());
                    stmt.setInt(7, b.getBzID());
                    numUpd = stmt.executeUpdate();
                } catch(SQLException e) {
                    if(e.getSQLState().equals("38000"))
                        DBAccess.msgConcurrenceConflict(b.toString(), comp);
                    else
                        DBAccess.printSQLException(e);
                } finally {
                    // Only exactly one affected row counts as saved; otherwise, including after an
                    // exception, the row stays dirty and is tried again on the next save.
                    if(numUpd == 1) {
                        b.setOnDisk(true);
                        b.setDirty(false);
                    }
                }
            }
        }
        try {
            stmtU.close();
            stmtI.close();
        } catch(SQLException e) {
            DBAccess.printSQLException(e);
        }
    }

    //  delete one item
    public boolean delete(int row)
    {
        if(row > getList().size() - 1)
            return false;
        if(row < 0)
            return false;
        BZ_Row b = getList().get(row);
        if(b.canDelete()) {
            if(b.isOnDisk()) {
                if(!DBAccess.execute("delete from bz where bzid=" + b.getBzID() + " and version=" + b.getVersion()))
                    return false;    //    delete item 1st
            }
            // Keeps the cached total in step: a total of 150 drops to 100 when an item of 50 is
            // removed.
            addSum(b.getBzBetrag().negate());
            getList().remove(row);
            fireTableDataChanged();
            return true;
        } else
            return false;
    }

    /**
     * Removes every item of the document in one statement, without a version check and without
     * changing this model's list or total.
     */
    public boolean deleteBl(int blid)
    {
        return DBAccess.execute("delete from bz where blid=" + blid);   //    delete all items for this document
    }

    @Override
    public Object getValueAt(int row, int col)
    {
        BZ_Row b = getList().get(row);
        switch(col) {
            case 0:
                // The shown amount is the stored one divided by the window's quote, using the
                // inherited MathContext: 200 stored with quote 2 shows as 100.
                return strip(b.getBzBetrag().divide(JDoc.getWindow().getQuote(), mc));
            case 1:
                return b.getBzMenge();
            case 2:
                return b.getBzText();
            case 3:
                return b.getKoNr();
            default:
                return new Object();
        }
    }

    @Override
    public boolean isCellEditable(int row, int col)
    {
        return false;  //  no columns editable
    }

    @Override
    public void setValueAt(Object value, int row, int col)  // this gets called every time value changes
    {
        // writes info to the object that this TableModel encapsulates 
        BZ_Row b = getList().get(row);
        // The window subtracts the row's amount before the change, and addRowAmount adds it back
        // afterwards, so the window's totals reflect whichever field was edited.
        JDoc.getWindow().subtractRowAmount(b);    // remove old row amount before the change

        switch(col) {
            case 0:
                BigDecimal oldBetrag = b.getBzBetrag();
                if(value == null)
                    value = BigDecimal.ZERO;
                // A null entry counts as zero. An entry of 10 with quote 1.5 is stored as 15; if
                // the old amount was 12, the total grows by 3.
                BigDecimal newBetrag = new BigDecimal(value.toString()).multiply(JDoc.getWindow().getQuote());  // convert price by quote
                addSum(newBetrag.subtract(oldBetrag));
                b.setBzBetrag(newBetrag);
                JDoc.getWindow().setBalance();
                break;
            case 1:
                if(value == null)
                    value = BigDecimal.ZERO;
                b.setBzMenge(new BigDecimal(value.toString()));
                break;
            case 2:
                b.setBzText((String)value);
                break;
            case 3:
                // The account id is looked up from the entered number within the selected
                // document's masterdata, and then number, text and id are set together.
                int koid = JDoc.getKO().IDforNr((String)value, JDoc.getWindow().getSel_bl_mdid());
                b.setKoNr((String)value);
                b.setKo(JDoc.getKO().TextForID(koid));
                b.setKoID(koid);
                break;
            default:
                break;
        }
        // changed cell must be repainted immediately
        this.fireTableCellUpdated(row, col);
        // add the changed row amount again
        JDoc.getWindow().addRowAmount(b);
    }

    //  new item 
    public void addEmptyRow(int blid)
    {
        // New row with id and version 0, no account and not on disk; save skips it until an
        // account is set through column 3.
        BZ_Row b = new BZ_Row(0, 0, blid, BigDecimal.ZERO, BigDecimal.ZERO, "", null, "", "");
        getList().add(b);
        fireTableRowsInserted(getList().size() - 1, getList().size() - 1);
    }

    public boolean isValid(int row)
    {
        BZ_Row b = getList().get(row);
        // Valid when JDoc.getKO().isUsable accepts the row's account number, passed along with -1.
        return JDoc.getKO().isUsable(b.getKoNr(), -1);
    }

    public boolean canDelete(int row)
    {
        BZ_Row b = getList().get(row);
        return b.canDelete();
    }

    public int indexByID(int BzID)
    {
        for(int i = 0; i < getList().size(); i++) {
            BZ_Row b = getList().get(i);
            if(b.getBzID() == BzID)
                return i;
        }
        return -1;
    }
}

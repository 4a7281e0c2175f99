/*
 * Loads document headers into a list of BL_Row objects behind a JTable and writes changed ones
 * back to table Bl. read appends optional filter fragments to the base SELECT and substitutes the
 * caller's values for the :name tokens. Grouping then yields one row per document with its summed
 * item amount. save routes each dirty row to a prepared UPDATE or INSERT according to its on-disk
 * flag. delete drops a row after removing it from the table when it was loaded from there, and
 * isValid checks a dirty row before saving.
 */
package documents;

import java.awt.Component;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import valrono.AbstractModel;
import valrono.DBAccess;

//  AbstractModel subclass
//  stores the records the window needs to interact with

public class BL_Model extends AbstractModel<BL_Row>
{
    //select statement to read Bl records
    String sMdid = "	select bl.blid, bl.version, bl.mdid, bl.bldat, bl.bltext, bl.blwdh, bl.blwdhkonst, bl.blwiz, bl.blvaluta, va.vatext, "
            + " sum(bz.bzbetrag), md.mdText"
            + " 	from   md join bl on bl.mdid=md.mdid left outer join bz on bl.blid = bz.blid left outer join va on bl.blvaluta=va.vaid  "
            + "	where bl.mdid in (:mdid)";   //  pass selected masterdata record (0, 1 or more)
    String sKoid = "	and bz.koid in (:koid)";  // filters data for only this account or category
    String sFrom = "	and bl.bldat>=':from'"; // filters data for records including this date and all later dates
    String sTo = "	and bl.bldat<=':to'";  // filters data for records including this date and all earlier dates
    /**
     * String.replace changes every occurrence, so the same search term lands in both the header
     * condition and the item text condition.
     */
    String sBText = "	and (lower(bl.bltext) like lower('%:text%') or lower(bz.bztext) like lower('%:text%'))";  // filters data for only this text
    /**
     * The token follows the column name directly, so the caller's value must carry its own
     * operator; for example ">0" yields "and bl.blwdh>0".
     */
    String sBlWdh = "	and bl.blwdh:repeat";  // repeatedly flagged?
    /**
     * Every selected column except the sum is listed, so sum(bz.bzbetrag) adds up all items joined
     * to one document. A document without items still appears through the outer join, with a null
     * sum.
     */
    String sGroup = " group by bl.bldat, bl.blid, bl.version, bl.mdid, bl.bltext, bl.blwdh, bl.blwdhkonst, bl.blvaluta, "
            + "						bl.blwiz, md.mdText, va.vatext"; // sums up multiple entries for the same item
    private String mdid = "";

    public BL_Model()
    {
        // Twelve names, one per SELECT column; getValueAt serves the four visible ones, Date,
        // Document Text, Currency and Amount, as its columns 0 to 3.
        setColNames(new String[] { "", "", "", "Date", "Document Text", "", "", "", "", "Currency", "Amount", "" });  //  short list for JTable
        setVisible(new Boolean[] {
                false, false, false, true, true, false, false, false, false, true, true, false });  //  some columns invisible
        setType("Document");
    }

    //  read requested data into list
    public void read(String mdid, String koid, Date from, Date to, String text, String repeat)
    {
        this.mdid = mdid;
        //  compile query
        String sql = sMdid.replace(":mdid", mdid);
        // This condition sits in the WHERE clause on the outer-joined items, so only items on
        // these accounts are summed, and documents with none of them drop out.
        if(koid.length() > 0)
            sql += sKoid.replace(":koid", koid);
        sql += sFrom.replace(":from", BL_Row.formatSQLdate(from));
        sql += sTo.replace(":to", BL_Row.formatSQLdate(to));
        // An empty search text adds no condition, as an empty koid or repeat string does; a given
        // text is matched case-insensitively inside either text column.
        if(!text.equals(""))
            sql += sBText.replace(":text", text.replace("'", "''"));  // quotes doubled for the SQL literal
        if(!repeat.equals(""))
            sql += sBlWdh.replace(":repeat", repeat);
        sql += sGroup;

        //  delete old list content
        getList().clear();
        ResultSet rs = DBAccess.getResult(sql);
        try {
            while(rs.next()) {
                // Columns are read by position in SELECT order. getInt yields 0 for a NULL
                // blvaluta, which save turns back into NULL because it only writes values above
                // zero.
                BL_Row b = new BL_Row(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getDate(4), rs.getString(5), rs.getInt(6), rs.getBoolean(7),
                        rs.getString(8).charAt(0), rs.getInt(9), rs.getString(10), rs.getBigDecimal(11), rs.getString(12));
                // Loaded rows are marked on disk so that save updates them instead of inserting
                // them, and delete also removes them from the table.
                b.setOnDisk(true);
                getList().add(b);
            }
            rs.getStatement().close();
        } catch(SQLException e) {
            DBAccess.printSQLException(e);
        }
        fireTableDataChanged();
    }

    //  sync. DB updates and inserts
    public void save(Component comp)
    {
        int rowCount = getList().size();
        PreparedStatement stmtU = null, stmtI = null, stmt = null;
        try {
            // Both statements are prepared once and reused for every row; they take their
            // parameters in the same order, with BlID last, so one sequence of setters fills
            // either.
            stmtU = DBAccess.getConn()
                    .prepareStatement("update Bl set version=?, MdID=?, BlText=?, BlDat=?, BlWdh=?, "
                            + "BlWdhKonst=?, BlPeriod=?, BlValuta=?, BlWiz=? where BlID=?");
            stmtI = DBAccess.getConn().prepareStatement(
                    "insert into Bl (version, MdID, BlText, BlDat, BlWdh, BlWdhKonst, BlPeriod, BlValuta, BlWiz, BlID) " +
                            "values (?,?,?,?,?,?,?,?,?,?)");
        } catch(SQLException e) {
            DBAccess.printSQLException(e);
        }
        for(int i = 0; i < rowCount; i++) {
            BL_Row b = getList().get(i);
            if(b.isDirty()) {
                int numUpd = 0;
                try {
                    if(b.isOnDisk())
                        stmt = stmtU;
                    else
                        stmt = stmtI;
                    stmt.setInt(1, b.incVersion());
                    stmt.setInt(2, b.getMdID());
                    stmt.setString(3, b.getBlText());
                    stmt.setDate(4, new java.sql.Date(b.getBlDat().getTime()));
                    stmt.setInt(5, b.getBlWdh());
                    stmt.setBoolean(6, b.getBlWdhKonst());
                    // BlPeriod is derived from the date as year times 100 plus the month, so it is
                    // recomputed on every save.
                    stmt.setInt(7, b.getBlPeriod());
                    if(b.getBlValuta() > 0)
                        stmt.setInt(8, b.getBlValuta());
                    else
                        stmt.setNull(8, java.sql.Types.INTEGER);
                    stmt.setString(9, Character.toString(b.getBlWiz()));
                    stmt.setInt(10, b.getBlID());
                    numUpd = stmt.executeUpdate();
                } catch(SQLException e) {
                    // SQL state 38000 is shown to the user as a concurrency conflict for this row;
                    // any other error is only printed.
                    if(e.getSQLState().equals("38000"))
                        DBAccess.msgConcurrenceConflict(b.toString(), comp);
                    else
                        DBAccess.printSQLException(e);
                } finally {
                    // Only exactly one affected row counts as saved. After an exception numUpd
                    // stays 0, and an UPDATE that matches no BlID also returns 0, so in both cases
                    // the row stays dirty.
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

    // find row with closest doc-date to today
    public int closest()
    {
        int result = -1;
        int rowCount = getList().size();
        long distance = Long.MAX_VALUE;
        // Today at local midnight, so the distance compares dates and ignores the current time of
        // day.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long now = cal.getTime().getTime();
        for(int i = 0; i < rowCount; i++) {
            BL_Row b = getList().get(i);
            long doc = b.getBlDat().getTime();
            // With <= a later row wins a tie: documents one day before and one day after today are
            // equally close, so the one further down the list is returned.
            if(Math.abs(now - doc) <= distance) {
                distance = Math.abs(now - doc);
                result = i;
            }
        }
        return result;
    }

    // find row by BlID
    public int getRow(int blid)
    {
        for(int i = 0; i < getRowCount(); i++) {
            BL_Row b = getList().get(i);
            if(b.getBlID() == blid)
                return i;
        }
        return -1;
    }

    //  delete document
    public boolean delete(int row)
    {
        if(row > getList().size() - 1)
            return false;
        if(row < 0)
            return false;
        BL_Row b = getList().get(row);
        // A row loaded from disk is deleted only where both id and version match; when
        // DBAccess.execute reports failure, the row stays in the list. Item rows in bz are not
        // deleted here.
        if(b.isOnDisk())
            if(!DBAccess.execute("delete from bl where blid=" + b.getBlID() + " and version=" + b.getVersion()))
                return false;
        getList().remove(row);
        fireTableDataChanged();
        return true;
    }

    @Override
    //  called by JTable to access data
    public Object getValueAt(int row, int col)
    {
        if(row > getList().size())
            return new Object();
        BL_Row b = getList().get(row);
        switch(col) {
            case 0:
                return b.getBlDat();
            case 1:
                // A comma means more than one masterdata id was passed to read, e.g. "3,7", so the
                // text is shown as masterdata name, dash, document text.
                if(mdid.contains(","))               //  multiple selected MD rows?
                    return b.getMdText() + " - " + b.getBlText();  //  also show name of MD row
                else
                    return b.getBlText();
            case 2:
                return b.getBlCurrency();
            case 3:
                return b.getBlAmt();
            default:
                return new Object();
        }
    }

    @Override
    public boolean isCellEditable(int row, int col)
    {
        return false;        // no columns editable
    }

    @Override
    public void setValueAt(Object value, int row, int col)
    {
    }

    /**
     * Delegates to BL_Row.canDelete, which allows deletion only when no ap record joins to an item
     * of the document.
     */
    public boolean canDelete(int row)
    {
        BL_Row b = getList().get(row);
        return b.canDelete();
    }

    /**
     * Resets the inherited error text and number, then sets them for the first failed check: 1 for
     * a missing date, 2 for an empty name. Row -1 and rows not flagged dirty pass unchecked.
     */
    public boolean isValid(int row)
    {
        // is row valid?
        error = "";
        errorno = -1;
        if(row == -1)
            return true;
        BL_Row b = getList().get(row);
        if(!b.isDirty())
            return true;
        if(b.getBlDat() == null) {
            error = "Invalid document - date required";
            errorno = 1;
            return false;
        }
        // getBlText returns a fixed label for the codes D, T and t, so such documents always pass
        // this check.
        if(b.getBlText().equals("")) {
            error = "Invalid document - name required";
            errorno = 2;
            return false;
        }
        return true;
    }
}

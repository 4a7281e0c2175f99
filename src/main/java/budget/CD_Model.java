/*
 * Loads budget items with their planned budget, trend and actual bookings for a date range into a
 * row list, and writes changed items back. read fills the list from one SQL query whose ':from'
 * and ':to' placeholders are replaced by formatted dates. save walks the list and issues an insert
 * or update for each dirty row. delete removes an item and its account assignments in one
 * transaction. The compare selection held here is read by CD_TreeModel to choose which two amounts
 * its gap columns set against each other.
 */
package budget;

import java.awt.Component;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import valrono.AbstractModel;
import valrono.DBAccess;

public class CD_Model extends AbstractModel<CD_Row> {

    /**
     * Labels for the three gap modes; index 0 to 2 matches the case numbers CD_TreeModel switches
     * on, so the order here must stay in step with that switch.
     */
    private final String compare[] = { "Actuals / Trend", "Actuals / Budget", "Trend / Budget" };
    private int selectedCompare = 0;
    
    public CD_Model() {
        // The inner union yields two kinds of row for each item. One carries budget and trend with
        // zero actuals. The other carries the summed bookings of its assigned accounts dated
        // within the range, with zero budget and trend. The outer group adds the two, so items
        // without bookings in the range still appear. Ordering by cmtext then cmid keeps each
        // category's items contiguous, which CD_TreeModel.read needs to build one node per
        // category.
        setSQLs(
                "select cdid, version, cdtext, cmid, sum(cdbudget) as cdbudget, sum(cdtrend) as cdtrend, sum(bzbetrag) as bzbetrag from " +
                    "(select cd.cdid, cd.version, cd.cdtext, cm.cmid, cd.cdbudget, cd.cdtrend, 0.0 as bzbetrag, cm.cmtext " +
                      "from cd, cm where cd.cmid=cm.cmid " +
                        "union " +
                    "select cd.cdid, cd.version, cd.cdtext, cm.cmid, 0.0 as cdbudget, 0.0 as cdtrend, sum(bz.bzbetrag) as bzbetrag, cm.cmtext " +
                      "from cd, ck, bz, bl, cm " +
                      "where cd.cdid=ck.cdid and ck.koid=bz.koid and bz.blid=bl.blid and cd.cmid = cm.cmid and bl.bldat between ':from' and ':to' " +
                      "group by cm.cmtext, cd.cdtext, cd.cdid, cd.version, cd.cdbudget, cd.cdtrend, cm.cmid " +
                    ") as theunion group by cdid, version, cmid, cmtext, cdtext order by cmtext, cmid, cdbudget desc, bzbetrag desc"
        );

        // Nine columns: the query's seven in select order, then Gap and Gap %, which CD_TreeModel
        // computes instead of reading; ids and version stay hidden.
        setColNames(new String[] { "", "", "Text", "", "Budget", "Trend", "Actuals", "Gap", "Gap %" });
        setVisible(new Boolean[] { false, false, true, false, true, true, true, true, true });

        setType("Budget Item");

    }

    /**
     * Clearing and notifying first lets views drop old rows before the query runs. Rows enter in
     * query order with no parent, and each is marked on disk so a later save updates rather than
     * inserts it. If a SQLException occurs, the error is printed and rows already read stay in the
     * list.
     */
    public void read(Date from, Date to) {
        getList().clear();
        fireTableDataChanged();

        String sql = this.getSQLs();
        sql = sql.replace(":from", CD_Row.formatSQLdate(from));
        sql = sql.replace(":to", CD_Row.formatSQLdate(to));
        
        ResultSet rs = DBAccess.getResult(sql);
        CD_Row cdr;

        try {
            while (rs.next()) {
                cdr = new CD_Row(rs.getInt(1), rs.getInt(2),
                         rs.getString(3), rs.getInt(4), 
                         rs.getBigDecimal(5), rs.getBigDecimal(6),
                         rs.getBigDecimal(7), null);
                cdr.setOnDisk(true);
                getList().add(cdr);
            }
            rs.getStatement().close();
        } catch (SQLException e) {
            DBAccess.printSQLException(e);
        }
        fireTableDataChanged();
    }

    /**
     * Both statements bind version, text, budget, trend, category and id in the same parameter
     * order, so one binding block serves whichever is chosen. If either statement cannot be
     * prepared, nothing is saved.
     */
    public void save(Component comp) {

        int rowCount = getList().size();
        PreparedStatement stmtU = null,
                stmtI = null, stmt = null;
        try {
            stmtU = DBAccess.getConn().prepareStatement("update Cd set version=?, CdText=?, CdBudget=?, CdTrend=?, CmID=? where CdID=?");
            stmtI = DBAccess.getConn().prepareStatement("insert into Cd (version, CdText, CdBudget, CdTrend, CmID, CdID) values (?,?,?,?,?,?)");
        } catch (SQLException e) {
            DBAccess.printSQLException(e);
            return;
        }
        CD_Row c;
        int numUpd = 0;
        for (int i = 0; i < rowCount; i++) {
            c = getList().get(i);
            if (c.isDirty()) {
                // Reset per row so the finally block sees only this row's count.
                numUpd = 0;
                if (c.isOnDisk()) {
                    stmt = stmtU;
                } else {
                    stmt = stmtI;
                }
                try {
                    stmt.setInt(1, c.incVersion());
                    stmt.setString(2, c.getCdtext());
                    stmt.setBigDecimal(3, c.getCdbudget());
                    stmt.setBigDecimal(4, c.getCdtrend());
                    stmt.setInt(5, c.getCmid());
                    stmt.setInt(6, c.getCdid());
                    numUpd = stmt.executeUpdate();
                } catch (SQLException e) {
                    // SQL state 38000 is shown to the user as a concurrency conflict naming the
                    // row's text; any other state is only printed.
                    if (e.getSQLState().equals("38000")) {
                        DBAccess.msgConcurrenceConflict(c.toString(), comp);
                    } else {
                        DBAccess.printSQLException(e);
                    }
                } finally {
                    // Only a write that touched exactly one row marks the row stored and clean; a
                    // failed or zero-count write leaves it dirty, so the next save tries it again.
                    if (numUpd == 1) {
                        c.setOnDisk(true);
                        c.setDirty(false);
                    }
                }
            }
        }
        try {
            stmtU.close();
            stmtI.close();
        } catch (SQLException e) {
            DBAccess.printSQLException(e);
        }
    }

    /**
     * Only text and actuals are answered here, by the absolute column that getAbsoluteColumn maps
     * the view column to; every other column yields an empty string.
     */
    public Object getValueAt(int row, int col) {
        CD_Row c = getList().get(row);
        switch (getAbsoluteColumn(col)) {
            case 2: {
                return c.getCdtext();
            }
            case 6: {
                return c.getBzbetrag();
            }
        }
        return "";
    }

    //-- START compare methods
    
    public String getCompare(int i) {
        // Throws ArrayIndexOutOfBoundsException for i outside 0 to 2.
        return compare[i];
    }

    public int getCompareCount() {
        return compare.length;
    }
    
    public int getSelectedCompare() {
        return selectedCompare;
    }
    
    public void setSelectedCompare(int i) {
        // No range check. For a selection outside 0 to 2, CD_TreeModel shows a gap of zero and a
        // Gap % of -100, from 0 over 1, times 100, minus 100.
        selectedCompare = i;
    }
    
    //-- END compare methods
    
    public boolean isCellEditable(int row, int col) {
        // Uses the raw view column, not the absolute one, and allows columns 2 and 3.
        switch (col) {
            case 2: {
                return true;
            }
            case 3: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Ignores every edit; nothing is stored.
     */
    public void setValueAt(Object value, int row, int col) {
    }

    /**
     * Rows are matched by identity, not equality. The ck assignments are deleted before the cd
     * row, in one transaction. The cd delete is keyed on version as well as cdid. Returns false,
     * leaving the list and the database unchanged, if the row is not listed or a statement fails.
     */
    public boolean delete(CD_Row cdr) {
        for (int i = 0; i < getRowCount(); i++) {
            if (cdr == getList().get(i)) {
                try {
                    DBAccess.getConn().setAutoCommit(false);
                    if (!DBAccess.execute("delete from ck where cdid=" + cdr.getCdid())) {
                        return false;
                    }                
                    if (!DBAccess.execute("delete from cd where cdid=" + cdr.getCdid()+ " and version="+cdr.getVersion())) {
                        return false;
                    }                
                    DBAccess.getConn().commit();
                } catch (SQLException e) {
                    DBAccess.printSQLException(e);
                    return false;
                } finally {
                    try {
                        // Undoes the assignments' delete if the commit was not reached.
                        DBAccess.getConn().rollback();
                        DBAccess.getConn().setAutoCommit(true);
                    } catch (SQLException e) {
                        DBAccess.printSQLException(e);
                    }
                }
                // Reached only after the commit, since each failing step returns inside the try.
                getList().remove(i);
                fireTableDataChanged();
                return true;
            }
        }
        return false;
    }
}

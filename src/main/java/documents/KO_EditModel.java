/*
 * Editable account model that reads and writes the ko table and validates rows before saving them.
 * read also loads the usage data on a worker thread, and isValid's owner check uses that data.
 * save goes through the whole unfiltered list, uses isValid to skip rows with errors (leaving the
 * message in error), and binds one parameter layout for both update and insert. delete removes
 * rows from the database in one transaction and from the list, and getMergeOptions lists accounts
 * that are compatible with a given row.
 */
package documents;

import java.awt.Component;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import valrono.DBAccess;

public class KO_EditModel extends KO_Model {

    /**
     * Filled by the worker thread that read starts.
     */
    KOuse_Model usage = new KOuse_Model();

    public KO_EditModel() {
        super();
        // The select also returns KoID, version and a constant 0 that the headings below do not
        // name, and rows come ordered by account number.
        setSQLs("select KoNr, KoText, ko.KoID, ko.version, koArt, KoBebuchbar, Ko.MdID, KoTransAb, KoTransBis, KoErtrag, Md.MdText, 0 "
                + "from ko left outer join md on ko.mdid=md.mdid "
                + "order by konr");
        setColNames(new String[] { "No", "Text", "", "Type", "Postable", "Owner", "Share from", "Share until", "Post revenues to", "", ""});
        // Hides the columns with empty headings, that is the third and the last two.
        setVisible(new Boolean[] { true, true, false, true, true, true, true, true, true, false, false});
    }

    @Override
    public void read(String mdid, Date asof) {
        super.read(mdid, asof);
        // get the usage info in a background thread
        Thread worker = new Thread() {
            @Override
            public void run() {
                usage.read();
            }
        };
        worker.setName("KOusage.read");
        worker.start(); 
        
    }
    
    /**
     * Only rows that are dirty and pass isValid are written; isOnDisk chooses update or insert.
     * Both statements take the same ten parameters in the same order, with KoID last, so one block
     * of bindings serves either.
     */
    public void save(Component comp) {
        // no row filter
        int count = getList().size();

        PreparedStatement stmtU = null;      // update statement
        PreparedStatement stmtI = null;      // insert statement
        PreparedStatement stmt  = null;      // current stmt to execute
        
        try {
            stmtU = DBAccess.getConn().prepareStatement("update Ko set version=?, KoNr=?, KoText=?, KoArt=?, KoBebuchbar=?, MdID=?, KoTransAb=?, KoTransBis=?, KoErtrag=? where KoID=?");
            stmtI = DBAccess.getConn().prepareStatement("insert into Ko (version, KoNr, KoText, KoArt, KoBebuchbar, MdID, KoTransAb, KoTransBis, KoErtrag, KoID) values (?,?,?,?,?,?,?,?,?,?)");
        } catch (SQLException e) {
            DBAccess.printSQLException(e);
        }

        for (int i = 0; i < count; i++) {
            KO_Row k = getList().get(i);
            int numUpd = 0;
            if (k.isDirty() && isValid(i)) {
                try {
                    if (k.isOnDisk())
                        stmt = stmtU;
                    else
                        stmt = stmtI;
                    // common fields for insert and update
                    stmt.setInt(1, k.incVersion());
                    stmt.setString(2, k.getKoNr());
                    stmt.setString(3, k.getKoText());
                    stmt.setString(4, k.getKoArt());                    
                    stmt.setBoolean(5, k.isKoBebuchbar());
                    // An MdID of 0 or less is stored as SQL NULL; KoErtrag below follows the same
                    // rule.
                    if (k.getMdID() > 0)
                        stmt.setInt(6, k.getMdID());
                    else
                        stmt.setNull(6, java.sql.Types.INTEGER);
                    // Dates are converted to java.sql.Date through their millisecond value; a null
                    // date binds null.
                    if (k.getKoTransAb() != null)
                        stmt.setDate(7, new java.sql.Date(k.getKoTransAb().getTime()));
                    else
                        stmt.setDate(7, null);
                    if (k.getKoTransBis() != null)
                        stmt.setDate(8, new java.sql.Date(k.getKoTransBis().getTime()));
                    else
                        stmt.setDate(8, null);
                    if (k.getKoErtrag() > 0)
                        stmt.setInt(9, k.getKoErtrag());
                    else
                        stmt.setNull(9, java.sql.Types.INTEGER);
                    stmt.setInt(10, k.getKoID());
                    numUpd = stmt.executeUpdate();

                } catch (SQLException e) {
                    // SQLState 38000 is reported to the user as a conflict with a concurrent
                    // change for that row; other errors are only printed.
                    if (e.getSQLState().equals("38000"))
                        DBAccess.msgConcurrenceConflict(k.toString(), comp);
                    else
                        DBAccess.printSQLException(e);
                } finally {
                    // A row becomes on-disk and clean only when exactly one row was affected;
                    // otherwise it stays dirty and the next save tries it again.
                    if (numUpd == 1) {
                        k.setOnDisk(true);
                        k.setDirty(false);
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

        // Runs once after all rows are written, so budgets of accounts whose type has just changed
        // to V or P are removed too.
        fixBudgets();

    }

    private String isRequired(int i) {
        return "'" + getColumnName(i) + "' is a required field";
    }

    /**
     * Checks run in order and the first failure returns false with its message in error. A row of
     * -1 counts as valid.
     */
    public boolean isValid(int row) {
        error = "";
        if (row == -1)
            return true; // no row to validate
        KO_Row k = getList().get(row);
        if (k.koNr == null || k.koNr.isEmpty()) {
            error = isRequired(0);
            return false;
        }
        if (k.getKoText() == null || k.getKoText().isEmpty()) {
            error = isRequired(1);
            return false;
        }
        if (k.getKoArt() == null || k.getKoArt().isEmpty()) {
            error = isRequired(2);
            return false;
        }
        if (k.getKoArt().equals("P") && k.getKoErtrag() < 1) {
            error = isRequired(7);
            return false;
        }

        // duplicate?
        KO_Row k2 = null;
        for (int i = 0; i < getRowCount(); i++) {
            k2 = getList().get(i);
            // The key joins the number and the owner id as strings, for example "4000" with MdID 3
            // gives "40003".
            String s1 = k.getKoNr() + k.getMdID();
            String s2 = k2.getKoNr() + k2.getMdID();
                    if (row != i && s1.equals(s2)) {
                error = "Duplicate no.: ':1' and ':2'";
                error = error.replace(":1", k.getKo());
                error = error.replace(":2", k2.getKo());
                return false;
            }
        }

        // parent valid?
        String search = k.getKoNr();
        // Every proper prefix of the number must exist as an account. Example: "4110" needs "411",
        // "41" and "4"; a one-character number needs no parent.
        while (search.length() > 1) {
            // search in list
            search = search.substring(0, search.length() - 1);
            for (int i = 0; i < getRowCount(); i++) {
                k2 = getList().get(i);
                if (search.equals(k2.getKoNr()))
                    break;
            }
            if (search.equals(k2.getKoNr()) == false) {
                error = "No parent for no.: ':1'";
                error = error.replace(":1", k.getKo());
                return false;
            }
        }

        // mdid identical to bookings?
        if (k.getMdID() != 0) {
            for (int i=0;i<usage.getList().size();i++) {
                KOuse_Row u = usage.getList().get(i);
                if (k.getKoID() == u.getKoid()) 
                    if (u.getMdid() != k.getMdID()) {
                        error = "Invalid owner for account ':1'";
                        error = error.replace(":1", k.getKo());
                        return false;
                    }
            }
        }

        return true;
    }

    /**
     * The index refers to the unfiltered list. For rows on disk, ck rows go first, then the ko row
     * with a matching version, in one transaction; if either execute returns false, nothing is
     * deleted and the row stays in the list. New rows are only removed from memory.
     */
    public boolean delete(int row) {
        // no row filter!
        if (row > getList().size() - 1)
            return false;
        if (row < 0)
            return false;

        KO_Row k = getList().get(row);
        if (k.isOnDisk()) {
            // setting auto-commit back to true commits both deletes
            try {
                DBAccess.getConn().setAutoCommit(false);
                if (DBAccess.execute("delete from ck where koid=" + k.getKoID()) == false)
                    return false;
                if (DBAccess.execute("delete from ko where koid=" + k.getKoID() + " and version=" + k.getVersion()) == false) {
                    DBAccess.getConn().rollback();
                    return false;
                }
            } catch (SQLException e) {
                DBAccess.printSQLException(e);
                return false;
            } finally {
                try { DBAccess.getConn().setAutoCommit(true); } catch (SQLException e) { DBAccess.printSQLException(e); }
            }
        }
        // in memory and on database has been deleted
        getList().remove(row);
        fireTableDataChanged();
        return true;
    }

    private void fixBudgets() {
        // remove budgets of accounts of type V and P
        DBAccess.execute("delete from ck where koid in (select koid from ko where koart in ('V', 'P'))");

    }

    @Override
    public Class getColumnClass(int col) {
        switch (getAbsoluteColumn(col)) {
        case 6:
            return java.util.Date.class;
        case 7:
            return java.util.Date.class;
        default:
            return super.getColumnClass(col);
        }
    }

    /**
     * Candidates have the same KoArt and a different KoID, and either the same owner or owner 0.
     * Example: for an "A" account with MdID 2, "A" accounts with MdID 2 or 0 are returned as getKo
     * strings.
     */
    public Object[] getMergeOptions(KO_Row old) {
        // process options for merge command
        List<String> kolist = new ArrayList<String>();
        for (int i = 0; i < getList().size(); i++) {
            KO_Row k = getList().get(i);
            boolean accepted = true;
            if (k.getKoID() == old.getKoID())
                accepted = false;
                        if (old.getKoArt().equals(k.getKoArt()) == false)
                accepted = false;
            if (accepted)
                if (old.getMdID() == k.getMdID())
                    kolist.add(k.getKo());
                else
                    if (k.getMdID() == 0)
                        kolist.add(k.getKo());
        }
        return kolist.toArray();
    }

}

/*
 * Lists accounts of kind E, A or K with their optional owner text and, for one chosen category,
 * the budget item each account is assigned to, and saves changes to those assignments. read fills
 * the list for a category id. setValueAt takes a combo box value holding an item id and text. save
 * inserts, updates or deletes rows in ck, depending on whether a row has an item id and whether it
 * is already stored.
 */
package budget;

import java.awt.Component;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import valrono.AbstractModel;
import valrono.DBAccess;

import securities.JDBComboBoxEditor;

public class CKall_Model extends AbstractModel<CKall_Row> {

    public CKall_Model() {
        // Each subquery takes the lowest matching value among the account's assignments to items
        // of the category, so an account with several such assignments shows one; an account with
        // none gets nulls there.
        setSQLs("select ko.konr, ko.kotext, ko.koid, md.mdtext, "
                + "  (select min(cd.cdtext) "
                + " from cd, ck where cd.cdid=ck.cdid and ko.koid=ck.koid and cd.cmid=:cmid) as cdtext, "
                + " (select min(cd.cdid)   "
                + " from cd, ck where cd.cdid=ck.cdid and ko.koid=ck.koid and cd.cmid=:cmid) as cdid, "
                + " (select min(ck.ckid)   "
                + " from cd, ck where cd.cdid=ck.cdid and ko.koid=ck.koid and cd.cmid=:cmid) as ckid, "
                + " (select min(ck.version)"
                + " from cd, ck where cd.cdid=ck.cdid and ko.koid=ck.koid and cd.cmid=:cmid) as version"
                + " from ko left outer join md on ko.mdid=md.mdid where ko.koart in ('E','A','K') order by ko.konr, md.mdtext");
        setColNames(new String[]{"No", "Text", "", "Owner", "goes into", "", "", ""});
        setVisible(new Boolean[]{true, true, false, false, true, false, false, false});

        setType("Category Assignment");
    }

    /**
     * A cmid of zero or below clears the list without querying. getInt returns 0 for SQL null, so
     * a row counts as stored only when an item id came back, that is, when an assignment exists.
     */
    public void read(int cmid) {
        getList().clear();
        if (cmid > 0) {
            
            String sql = getSQLs();
            sql=sql.replace(":cmid", ""+cmid);
            
            ResultSet rs = DBAccess.getResult(sql);
            CKall_Row ckr;

            try {
                while (rs.next()) {
                    ckr = new CKall_Row(rs.getString(1), rs.getString(2), rs.getInt(3),
                            rs.getString(4), rs.getString(5),
                            rs.getInt(6), rs.getInt(7), rs.getInt(8));
                    ckr.setOnDisk(ckr.getCdid() > 0);
                    getList().add(ckr);
                }
                rs.getStatement().close();
            } catch (SQLException e) {
                DBAccess.printSQLException(e);
            }
        }
        fireTableDataChanged();
    }

    public Object getValueAt(int row, int col) {
        CKall_Row c = getList().get(row);
        switch (col) {
            case 0: {
                return c.getKonr();
            }
            case 1: {
                // Owner text, when present, prefixes the account text in the form owner - text.
                if (c.getMdtext() == null) {
                    return c.getKotext();
                } else {
                    return c.getMdtext() + " - " + c.getKotext();
                }
            }
            case 2: {
                return c.getCdtext();
            }
            default: {
                return new Object();
            }
        }
    }

    public boolean isCellEditable(int row, int col) {
        switch (col) {
            case 2: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public void setValueAt(Object value, int row, int col) {
        CKall_Row ckr = getList().get(row);
        switch (col) {
            case 2: {
                // split treats the delimiter as a regular expression. The first part must parse as
                // an int, or the NumberFormatException propagates; a missing second part gives
                // empty text.
                String[] temp = ((String) value).split(JDBComboBoxEditor.DELIMITER);
                ckr.setCdid(Integer.parseInt(temp[0]));
                if (temp.length>1) {
                    ckr.setCdtext(temp[1]);
                } else {
                    ckr.setCdtext("");
                }
            }
        }
        fireTableCellUpdated(row, col);
    }

    /**
     * Rows are handled one at a time by item id and stored flag. An id above zero updates a stored
     * assignment, or inserts a new one under a fresh key with the version reset to 0. An id of
     * zero or below deletes a stored assignment by version and key. For an unstored row nothing
     * runs, and the row stays dirty.
     */
    public void save(Component comp) {

        int rowCount = getList().size();
        PreparedStatement stmtU = null, stmtI = null, stmtD = null, stmt = null;

        try {
            stmtU = DBAccess.getConn().prepareStatement("update Ck set version=?, CdID=?, KoID=? where CkID=?");
            stmtI = DBAccess.getConn().prepareStatement("insert into Ck (version, CdID, KoID, CkID) values (?,?,?,?)");
            stmtD = DBAccess.getConn().prepareStatement("delete from Ck where version=? and CkID=?");
        } catch (SQLException e) {
            DBAccess.printSQLException(e);
            return;
        }

        CKall_Row ckr;

        for (int i = 0; i < rowCount; i++) {
            ckr = getList().get(i);
            if (ckr.isDirty()) {
                int numUpd = 0;
                try {
                    stmt = null;
                    if (ckr.getCdid() > 0) {
                        if (ckr.isOnDisk()) {
                            stmt = stmtU;
                        } else {
                            stmt = stmtI;
                            ckr.setCkid(DBAccess.getKey());
                            ckr.setVersion(0);
                        }
                        // Insert and update bind version, item, account and key in the same order,
                        // so one block serves both.
                        stmt.setInt(1, ckr.incVersion());
                        stmt.setInt(2, ckr.getCdid());
                        stmt.setInt(3, ckr.getKoid());
                        stmt.setInt(4, ckr.getCkid());
                    } else {
                        if (ckr.isOnDisk()) {
                            stmt = stmtD;
                            stmt.setInt(1, ckr.getVersion());
                            stmt.setInt(2, ckr.getCkid());
                        }
                    }
                    if (stmt != null) {
                        numUpd = stmt.executeUpdate();
                    }
                } catch (SQLException e) {
                    if (e.getSQLState().equals("38000")) {
                        DBAccess.msgConcurrenceConflict(ckr.toString(), comp);
                    } else {
                        DBAccess.printSQLException(e);
                    }
                } finally {
                    if (numUpd == 1) {
                        // After a delete the row is marked not stored, since its item id is no
                        // longer above zero, so choosing an item again inserts a new assignment.
                        ckr.setOnDisk(ckr.getCdid() > 0);
                        ckr.setDirty(false);
                    }
                }
            }
        }
        try {
            stmtU.close();
            stmtI.close();
            stmtD.close();
        } catch (SQLException e) {
            DBAccess.printSQLException(e);
        }
    }
}

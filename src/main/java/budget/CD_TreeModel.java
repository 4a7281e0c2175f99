/*
 * Presents budget items as a two-level tree table under a synthetic root: one node per category
 * from CM_Model, each holding that category's items from CD_Model with summed amounts. read must
 * follow CD_Model.read, because it builds the tree from that model's current list. Column names,
 * column count and the absolute column mapping come from CD_Model, and the gap columns are
 * computed here from CD_Model's compare selection. Edits to an item's budget or trend also adjust
 * its category's total, so the parent sum stays consistent.
 */
package budget;

import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.tree.TreePath;

import valrono.AbstractModel;

import org.jdesktop.swingx.treetable.AbstractTreeTableModel;

public class CD_TreeModel extends AbstractTreeTableModel {

    /**
     * Category nodes hang directly under this root, which is how isCellEditable and setValueAt
     * tell a category from an item.
     */
    private final CD_Row root = new CD_Row(-1, 0, "root", -1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, null);
    /**
     * model data
     */
    private final CD_Model cd;
    private final CM_Model cm;

    public CD_TreeModel(CD_Model cd, CM_Model cm) {
        this.cd = cd;
        this.cm = cm;
    }

    /**
     * Relies on the list being grouped by cmid: a new category node starts whenever cmid differs
     * from the previous row's, so a category split across two runs would get two nodes. Each item
     * is linked to its node, and its amounts are added to the node's totals.
     */
    public void read() {
        int cmid = -1;
        CD_Row node = null;
        while (root.getChildren().size() > 0) {
            root.getChildren().remove(0);
        }
        
        CD_Row item;
        ArrayList<CD_Row> list = cd.getList();
        for (int i = 0; i < list.size(); i++) {
            item = list.get(i);
            if (cmid != item.getCmid()) {
                CM_Row cmr = cm.get(item.getCmid());
                node = addBudget(cmr);
                cmid = item.getCmid();
            }
            item.setParent(node);
            node.getChildren().add(item);
            node.summarize(item);
        }

        // display categories without budget
        boolean found;
        // Category nodes reuse cmid as their id, so comparing node id with cmid finds the
        // categories already added; the rest get an empty node.
        for (CM_Row cmr : cm.getList()) {
            found = false;
            for (CD_Row cdr : root.getChildren()) {
                if (cdr.getCdid() == cmr.getCmid()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                addBudget(cmr);
            }
        }

        // inform table model
        modelSupport.fireNewRoot();
    }

    /**
     * Copies id, version, text and the stored and dirty flags from the category row, uses the id
     * as both cdid and cmid, and starts the amounts at zero for summarize.
     */
    private CD_Row addBudget(CM_Row cmr) {
        CD_Row node;
        node = new CD_Row(cmr.getCmid(), cmr.getVersion(), cmr.getCmtext(), cmr.getCmid(),
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, root);
        node.setOnDisk(cmr.isOnDisk());
        node.setDirty(cmr.isDirty());
        root.getChildren().add(node);
        return node;
    }

    public int getColumnCount() {
        return cd.getColumnCount();
    }

    public String getColumnName(int column) {
        return cd.getColumnName(column);
    }

    public Object getValueAt(Object node, int column) {
        CD_Row treenode = (CD_Row) node;
        switch (cd.getAbsoluteColumn(column)) {
            case 2: {
                return treenode.getCdtext();
            }
            case 4: {
                return AbstractModel.strip(treenode.getCdbudget());
            }
            case 5: {
                return AbstractModel.strip(treenode.getCdtrend());
            }
            case 6: {
                return treenode.getBzbetrag();
            }
            // Gap subtracts the second amount of the selected pair from the first; with selection
            // 0, actuals of 120 and a trend of 100 give 20.
            case 7: {
                switch (cd.getSelectedCompare()) {
                    case 0: {
                        return treenode.getBzbetrag().subtract(treenode.getCdtrend());
                    }
                    case 1: {
                        return treenode.getBzbetrag().subtract(treenode.getCdbudget());
                    }
                    case 2: {
                        return treenode.getCdtrend().subtract(treenode.getCdbudget());
                    }
                }
                return BigDecimal.ZERO;
            }
            // Gap % is 100 times the first amount over the second, minus 100: actuals of 80
            // against a budget of 100 give 80 - 100 = -20. A zero divisor yields zero.
            case 8: {
                BigDecimal d1 = null, d2 = null;
                switch (cd.getSelectedCompare()) {
                    case 0: {
                        d1 = treenode.getBzbetrag();
                        d2 = treenode.getCdtrend();
                        break;
                    }
                    case 1: {
                        d1 = treenode.getBzbetrag();
                        d2 = treenode.getCdbudget();
                        break;
                    }
                    case 2: {
                        d1 = treenode.getCdtrend();
                        d2 = treenode.getCdbudget();
                        break;
                    }
                    default: {
                        d1 = BigDecimal.ZERO;
                        d2 = BigDecimal.ONE;
                        break;
                    }
                }
                BigDecimal h = new BigDecimal("100");
                if (d2.compareTo(BigDecimal.ZERO) != 0) {
                    return h.multiply(d1).divide(d2, CD_Model.mc).
                            subtract(h);
                } else {
                    return BigDecimal.ZERO;
                }
            }
            default: {
                return BigDecimal.ZERO;
            }
        }
    }

    public Object getChild(Object node, int index) {
        CD_Row treenode = (CD_Row) node;
        return treenode.getChildren().get(index);
    }

    public int getChildCount(Object parent) {
        CD_Row treenode = (CD_Row) parent;
        return treenode.getChildren().size();
    }

    public int getIndexOfChild(Object parent, Object child) {
        CD_Row treenode = (CD_Row) parent;
        for (int i = 0; i < treenode.getChildren().size(); i++) {
            if (treenode.getChildren().get(i) == child) {
                return i;
            }
        }
        return 0;
    }

    public boolean isLeaf(Object node) {
        CD_Row treenode = (CD_Row) node;
        if (treenode.getChildren().size() > 0) {
            return false;
        } else {
            return true;
        }
    }

    public Object getRoot() {
        return root;
    }

    /**
     * Text is editable for every node, budget and trend only for leaves.
     */
    @Override
    public boolean isCellEditable(Object node, int col) {
        // True only for nodes two levels down, that is items; categories have root as their
        // parent.
        boolean isleaf = node != root && ((CD_Row) node).getParent() != root;
        switch (col) {
            case 0: {
                return true;
            }
            case 1: {
                return isleaf;
            }
            case 2: {
                return isleaf;
            }
        }
        return false;
    }

    @Override
    public void setValueAt(Object value, Object node, int col) {
        CD_Row treenode = (CD_Row) node;
        BigDecimal d;
        try {
            String s;
            switch (col) {
                // Columns 0, 1 and 2 take text, budget and trend as strings.
                case 0: {
                    s = (String) value;
                    // Text is cut to 40 characters. For a category node the same text also goes to
                    // its CM_Row, looked up by the node id, which equals cmid.
                    if (s.length() > 40) s = s.substring(0, 40);
                    treenode.setCdtext(s);
                    if (treenode.getParent() == root) {
                        CM_Row cmr = cm.get(treenode.getCdid());
                        cmr.setCmtext(s);
                    }
                    break;
                }
                case 1: {
                    d = new BigDecimal((String) value);
                    // The parent total moves by the difference before the item changes, because
                    // the calculation needs the item's old value: parent 300, item 100, new value
                    // 150 gives 300 - 100 + 150 = 350.
                    treenode.getParent().setCdbudget(
                        treenode.getParent().getCdbudget().subtract(treenode.getCdbudget()).add(d));
                    treenode.setCdbudget(d);
                    break;
                }
                case 2: {
                    d = new BigDecimal((String) value);
                    treenode.getParent().setCdtrend(
                        treenode.getParent().getCdtrend().subtract(treenode.getCdtrend()).add(d));
                    treenode.setCdtrend(d);
                    break;
                }
            }
        } catch (NumberFormatException nfe) {
        }
        // Also runs after a NumberFormatException, which is swallowed and leaves node and parent
        // unchanged.
        modelSupport.firePathChanged(new TreePath(treenode));
    }
}

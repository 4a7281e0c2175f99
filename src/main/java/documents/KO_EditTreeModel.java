/*
 * Presents a KO_EditModel as an eight-column tree table and writes edits back into the KO_Row
 * objects. Column 0 shows the text and column 1 the number, the reverse of the flat model, and
 * columns 2 to 7 show type, postable flag, owner, the two dates and the revenue account. Changing
 * a number renames the descendants that share the old prefix. addnew places a new row in both the
 * tree and the flat list so that save can insert it.
 */
package documents;

import java.util.Arrays;
import java.util.Date;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import valrono.DBAccess;

import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;

// process KO table of database
public class KO_EditTreeModel extends KO_TreeModel {

    /**
     * ko is assigned before clear(false) runs.
     */
    public KO_EditTreeModel(KO_EditModel ko) {
        super();
        setFilter(JDoc.Acct.ACCTSCAT);
        this.ko = ko;
        clear(false);
    }

    @Override
    public int getColumnCount() {
        return 8;
    }

    @Override
    public String getColumnName(int column) {
        // Swaps the first two headings to match the swapped values in getValueAt.
        switch (column) {
        case 0:
            return ko.getColumnName(1);
        case 1:
            return ko.getColumnName(0);
        default:
            return ko.getColumnName(column);
        }
    }

    @Override
    public Object getValueAt(Object node, int column) {
        KO_Row k = getRow(node);
        switch (column) {
        case 0:
            return k.getKoText();
        case 1:
            return k.getKoNr();
        case 2:             // col. 2
            // An unknown type code gives index -1 and shows an empty string.
            int i = k.getTypeIndex();
            if (i > -1)
                return KO_Row.TYPETEXT[i];
            else
                return "";
        case 3:             // col. 3
            return k.isKoBebuchbar();
        case 4:             // col. 4
            String s = k.getMdText();
            if (s != null)
                return s;
            else
                return "";
        case 5:             // col. 5
            return k.koTransAb;
        case 6:             // col. 6
            return k.koTransBis;
        case 7:             // col. 7
            // koErtrag holds an account id; TextForID turns it into display text.
            return ko.TextForID(k.koErtrag);
        default:
            return "unknown";
        }
    }

    public void setValueAt(Object value, Object node, int col) {
        KO_Row k = getRow(node);
        String s = null;
        switch (col) {
        case 0:
            s = (String) value;
            k.setKoText(s);
            break;
        case 1:
            s = (String) value;
            // Must run before setKoNr, because fixChildren reads the parent's old number to find
            // matching children.
            fixChildren((DefaultMutableTreeTableNode) node, s);
            k.setKoNr(s);
            break;
        case 2:             // col. 2
            s = (String) value;
            // Display text maps back to the TYPECODE at the same index; unknown text gives a null
            // KoArt, which isValid then rejects as a required field.
            int i = Arrays.asList(KO_Row.TYPETEXT).indexOf(s);
            if (i > -1)
                s = KO_Row.TYPECODE[i];
            else
                s = null;
            k.setKoArt(s);
            break;
        case 3:             // col. 3
            k.setKoBebuchbar((Boolean) value);
            break;
        case 4:             // col. 4
            // The value has the form "id~text". Example: "3~Main" gives MdID 3 and MdText "Main",
            // while "0" gives MdID 0 and an empty text.
            String[] temp = ((String) value).split("~");
            k.setMdID(Integer.parseInt(temp[0]));
            if (temp.length > 1) {
                k.setMdText(temp[1]);
            } else {
                k.setMdText("");                
            }
            break;
        case 5:             // col. 5
            k.setKoTransAb((Date) value);
            break;
        case 6:             // col. 6
            k.setKoTransBis((Date) value);
            break;
        case 7:             // col. 7
            // Only the id before "~" is kept; the text part is ignored.
            temp = ((String) value).split("~");
            k.setKoErtrag(Integer.parseInt(temp[0]));
            break;
        }
    }

    /**
     * Replaces the old parent prefix with newroot in each child's number, recursing before the
     * child is renamed so the child's old number serves as the next root. Example: parent "41"
     * renamed to "52" turns "4110" into "5210" and "41101" into "52101". The loop stops at the
     * first child that lacks the old prefix or has no suffix.
     */
    private void fixChildren(javax.swing.tree.TreeNode parent, String newroot) {
        KO_Row kparent = getRow(parent);
        String oldroot = kparent.koNr;
        if (oldroot == null)
            // new row
            return;
        TreeNode child = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            child = parent.getChildAt(i);
            KO_Row kchild = getRow(child);
            if (kchild.koNr == null)
                // new row, no number to change yet
                continue;
            // Two spaces of padding let substring succeed for children up to two characters
            // shorter than the old parent number.
            String thisroot = (kchild.koNr + "  ").substring(0, oldroot.length());
            String oldext = null;
            if (kchild.koNr.length() > kparent.koNr.length())
                oldext = kchild.koNr.substring(kparent.koNr.length());
            else
                oldext = "";
            if (thisroot.equals(oldroot) == false)
                break;
            else
            if (oldext.isEmpty())
                break;
            // correct the tree
            fixChildren(child, newroot + oldext);
            kchild.setKoNr(newroot + oldext);
            modelSupport.firePathChanged(new TreePath(parent));
        }
    }

    /**
     * The new row gets a key from DBAccess.getKey, takes the selected row's type or "A", and is
     * dirty so save inserts it. It goes into the tree right after the selected node and into the
     * flat list at the template's index, just before the template; without a selection it becomes
     * the first child of root and list entry 0.
     */
    public void addnew(DefaultMutableTreeTableNode selected) {
        KO_Row template = null;
        if (selected != null)
            template = (KO_Row) selected.getUserObject();
        KO_Row k = new KO_Row(DBAccess.getKey(), (selected == null) ? "A" : template.getKoArt());
        k.setDirty(true);
        DefaultMutableTreeTableNode node = new DefaultMutableTreeTableNode(k);
        if (selected != null) {
            DefaultMutableTreeTableNode parent = (DefaultMutableTreeTableNode) selected.getParent();
            int position = parent.getIndex(selected);
            parent.insert(node, position + 1);
            TreePath tp = new TreePath(getPathToRoot(parent));
            modelSupport.fireChildAdded(tp, position + 1, node);
            int row = ko.findRowByID(template.getKoID());
            ko.getList().add(row, k);
        } else {
            root.insert(node, 0);
            modelSupport.fireChildAdded(new TreePath(root), 0, node);
            ko.getList().add(0, k);
        }
    }


}

/*
 * Holds one budget item's id, category, text and three amounts, and also serves as a node in the
 * category tree through its parent link and child list. The amount getters turn null into zero.
 * Setters mark the row dirty only when a value actually changes, and save uses that flag to pick
 * the rows to write.
 */
package budget;

import documents.JDoc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import valrono.AbstractRow;

public class CD_Row extends AbstractRow {

    private final int cdid;
    private final int cmid;
    private String cdtext;
    private BigDecimal cdbudget;
    private BigDecimal cdtrend;
    private BigDecimal bzbetrag;
    private CD_Row parent;
    private final List<CD_Row> children = new ArrayList<CD_Row>();

    /**
     * pcdr is the tree parent; CD_Model.read passes null, and CD_TreeModel.read sets it later.
     */
    public CD_Row(int pcdi, int pver, String pcdt, int pcmid, BigDecimal pbud, BigDecimal ptrd, BigDecimal pbzb, CD_Row pcdr) {
        cdid = pcdi;
        version = pver;
        cdtext = pcdt;
        cmid = pcmid;
        cdbudget = pbud;
        cdtrend = ptrd;
        bzbetrag = pbzb;
        parent = pcdr;
    }

    public final int getCdid() {
        return cdid;
    }

    public final int getCmid() {
        return cmid;
    }

    @Override
    public Object get(int i) {
        return null;
    }

    public String toString() {
        return cdtext.toString();
    }

    public final String getCdtext() {
        return JDoc.cut(cdtext);
    }

    public void setCdtext(String t) {
        if (cdtext != t) {
            cdtext = t;
            setDirty(true);
        }
    }

    public final BigDecimal getCdbudget() {
        if (cdbudget != null) {
            return cdbudget;
        } else {
            return BigDecimal.ZERO;
        }
    }

    public final void setCdbudget(BigDecimal d) {
        // compareTo ignores scale, so replacing 5.0 with 5.00 leaves the row clean.
        if (cdbudget.compareTo(d) != 0) {
            cdbudget = d;
            setDirty(true);
        }
    }

    public final BigDecimal getCdtrend() {
        if (cdtrend != null) {
            return cdtrend;
        } else {
            return BigDecimal.ZERO;
        }
    }

    public final void setCdtrend(BigDecimal d) {
        if (cdtrend.compareTo(d) != 0) {
            cdtrend = d;
            setDirty(true);
        }
    }

    public final BigDecimal getBzbetrag() {
        if (bzbetrag != null) {
            return bzbetrag;
        } else {
            return BigDecimal.ZERO;
        }
    }

    //-- START methods necessary to maintain the budget hierarchy as tree
    
    public List<CD_Row> getChildren() {
        return children;
    }
    
    /**
     * Adds a child's amounts into this node through the child's getters, so a child's null amount
     * counts as zero. This node's own amounts must be non-null, as they are after initialize or
     * after construction with zeros.
     */
    public void summarize(CD_Row c) {
        cdbudget = cdbudget.add(c.getCdbudget());
        cdtrend = cdtrend.add(c.getCdtrend());
        bzbetrag = bzbetrag.add(c.getBzbetrag());
    }
    
    public void initialize() {
        cdbudget = BigDecimal.ZERO;
        cdtrend = BigDecimal.ZERO;
        bzbetrag = BigDecimal.ZERO;
    }

    public CD_Row getParent() {
        return parent;
    }
    
    public void setParent(CD_Row pcdr) {
        parent = pcdr;
    }
 
    //-- END
}

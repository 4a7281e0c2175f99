/*
 * Holds one row of BLwiz_Model's query. Every field is final and set only by the constructor, and
 * there are no setters, so a row never changes after loading; text getters return their values
 * through JDoc.cut.
 */
package documents;

import java.math.BigDecimal;
import java.util.Date;

import valrono.AbstractRow;

//  class to rep one Bl record
//  subclass of AbstractRow.java

public class BLwiz_Row extends AbstractRow
{
    //  constructor arguments correspond to the column list of the SELECT

    private final Date next;
    /**
     * The document's own date, bldat; next is this date plus blwdh months.
     */
    private final Date last;
    private final String bltext;
    private final int blid;  //    primary key #
    private final int mdid;  //    foreign key #
    private final int blwdh;
    private final boolean constant;  //    always same amount recurring?
    /**
     * Sum of the items on accounts with koart V; 0.0 when there are none.
     */
    private final BigDecimal cost;
    private final String mdtext;

    final public Date getNext()
    {
        return next;
    }

    final public Date getLast()
    {
        return last;
    }

    final public String getBltext()
    {
        return JDoc.cut(bltext);
    }

    final public int getBlid()
    {
        return blid;
    }

    final public int getMdid()
    {
        return mdid;
    }

    final public int getBlwdh()
    {
        return blwdh;
    }

    final public boolean isConstant()
    {
        return constant;
    }

    final public BigDecimal getCost()
    {
        return cost;
    }

    final public String getMdtext()
    {
        return JDoc.cut(mdtext);
    }


    /**
     * Parameters follow the SELECT column order, next first and mdtext last, so BLwiz_Model.read
     * can pass columns 1 to 9 in sequence.
     */
    public BLwiz_Row(Date next, String bltext, Date last, int blwdh, boolean constant, int blid, int mdid, BigDecimal cost, String mdtext)
    {
        this.next = next;
        this.last = last;
        this.blid = blid;
        this.mdid = mdid;
        this.blwdh = blwdh;
        this.constant = constant;
        this.bltext = bltext;
        this.cost = cost;
        this.mdtext = mdtext;
    }

    @Override
    public Object get(int i)
    {
        return null;
    }
}

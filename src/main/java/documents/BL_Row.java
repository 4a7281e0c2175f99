/*
 * Holds one document header as read by BL_Model, together with display-only values from joined
 * tables: currency text, summed item amount and masterdata text. Every setter except setBlAmt
 * marks the row dirty so that BL_Model.save writes it; version, dirty and on-disk state are
 * inherited from AbstractRow. getBlText swaps in fixed labels for some blWiz codes, and
 * getBlPeriod derives the period number that is saved with the date.
 */
package documents;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import valrono.AbstractRow;
import valrono.DBAccess;

//  class to rep one Bl record
//  subclass of AbstractRow.java



public class BL_Row extends AbstractRow
{
    //  constructor arguments correspond to the column list of the SELECT

    private int blID;  //    primary key #
    private int mdID;  //    foreign key #
    private Date blDat;
    private String blText;
    private int blWdh;  //    number of months between recurrences
    private boolean blWdhKonst;  //    always same amount recurring?
    /**
     * Final and without a setter, so the code read from the first character of the blwiz column
     * never changes on this row.
     */
    private final char blWiz;  //    was this item created by the Assistant?
    private int blValuta;  //    foreign key
    private String blCurrency;
    /**
     * Sum of the document's items, null when it has none. It is not among the columns save writes,
     * which is why setBlAmt leaves the row clean.
     */
    private BigDecimal blAmt;
    private String mdText;

    public BL_Row(int blID, int version, int mdID, Date blDat, String blText, int blWdh, boolean blWdhKonst, char blWiz,
            int blValuta, String blCurrency, BigDecimal blAmt, String mdText)
    {
        this.blID = blID;
        this.version = version;
        this.mdID = mdID;
        this.blDat = blDat;
        this.blText = blText;
        this.blWdh = blWdh;
        this.blWdhKonst = blWdhKonst;
        this.blWiz = blWiz;
        this.blValuta = blValuta;
        this.blCurrency = blCurrency;
        this.blAmt = blAmt;
        this.mdText = mdText;
    }

    // GETTERS AN SETTERS
    // Setters flag object as "dirty" and ready to be saved into database

    final public int getBlID()
    {
        return blID;
    }

    final public void setBlID(int blID)
    {
        this.blID = blID;
        setDirty(true);
    }

    final public int getMdID()
    {
        return mdID;
    }

    final public void setMdID(int mdID)
    {
        this.mdID = mdID;
        setDirty(true);
    }


    final public Date getBlDat()
    {
        return blDat;
    }

    final public String getBlDatS()
    {
        return formatDate(getBlDat());
    }

    final public void setBlDat(Date blDat)
    {
        this.blDat = blDat;
        setDirty(true);
    }

    final public String getBlText()
    {
        // Codes D, T and t return a fixed label whatever blText holds; any other code returns
        // blText through JDoc.cut.
        switch(blWiz) {
            case 'D':
                return "Portfolio Valuation";
            case 'T':
                return "Sharing Document";
            case 't':
                return "Sharing Document (frozen)";
            default:
                return JDoc.cut(blText);
        }
    }

    final public void setBlText(String blText)
    {
        this.blText = blText;
        setDirty(true);
    }

    final public int getBlWdh()
    {
        return blWdh;
    }

    final public void setBlWdh(int blWdh)
    {
        this.blWdh = blWdh;
        setDirty(true);
    }

    final public boolean getBlWdhKonst()
    {
        return blWdhKonst;
    }

    final public void setBlWdhKonst(boolean blWdhKonst)
    {
        this.blWdhKonst = blWdhKonst;
        setDirty(true);
    }

    /**
     * Calendar months count from 0, hence the +1: the twelfth month of year Y, month index 11,
     * gives Y*100+12. The default time zone is used.
     */
    public static int getBlPeriod(Date dt)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(dt);
        return c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1;
    }

    final public int getBlPeriod()
    {
        return getBlPeriod(blDat);
    }

    final public int getBlValuta()
    {
        return blValuta;
    }

    final public void setBlValuta(int blValuta)
    {
        this.blValuta = blValuta;
        setDirty(true);
    }

    final public String getBlCurrency()
    {
        return blCurrency;
    }

    final public void setBlCurrency(String blCurrency)
    {
        this.blCurrency = blCurrency;
        setDirty(true);
    }

    final public String getMdText()
    {
        return JDoc.cut(mdText);
    }

    final public void setMdText(String mdtext)
    {
        this.mdText = mdtext;
        setDirty(true);
    }

    @Override
    public String toString()
    {
        // Uses the raw blText rather than getBlText, so the fixed labels are not applied;
        // BL_Model.save shows this text in its concurrency conflict message.
        return getBlDatS() + "   " + blText;
    }

    @Override
    public Object get(int i)
    {
        return null;
    }

    public BigDecimal getBlAmt()
    {
        return blAmt;
    }

    public void setBlAmt(BigDecimal amt)
    {
        this.blAmt = amt;
    }

    public char getBlWiz()
    {
        return blWiz;
    }

    public boolean canDelete()
    {
        // Counts ap rows joined through bzid to this document's items; deletion is allowed only
        // when the count comes back as the text 0.
        return "0".equals(DBAccess.get("select count(apid) from ap join bz on bz.bzid=ap.bzid where blid=" + blID));
    }
}

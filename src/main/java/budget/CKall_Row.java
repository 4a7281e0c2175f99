/*
 * Carries one account row of CKall_Model: fixed account fields, plus the assignment's item id,
 * key, text and inherited version, with setters that mark the row dirty when a value changes.
 */
package budget;

import valrono.AbstractRow;

public class CKall_Row extends AbstractRow {
    
    private final int koid;
    private int cdid;
    private int ckid;

    private final String konr;

    private final String kotext;

    private final String mdtext;

    private String cdtext;

    public CKall_Row(String konr, String kt, int koid, String mdt, String ct, int cdi, int cki, int v) {

        this.konr = konr;
        kotext = kt;

        this.koid = koid;
        mdtext = mdt;

        // Null item text, as returned for accounts without an assignment, becomes empty.
        if (ct == null) {
            cdtext = "";
        } else {
            cdtext = ct;
        }
        cdid = cdi;
        ckid = cki;
        version = v;
    }

    public final int getKoid() {
        return koid;
    }

    public final int getCdid() {
        return cdid;
    }

    public final int getCkid() {
        return ckid;
    }

    public final String getKonr() {
        return konr;
    }

    public final String getKotext() {
        return kotext;
    }

    public final String getMdtext() {
        return mdtext;
    }
        
    public final String getCdtext() {
        return cdtext;
    }

    public Object get(int i) {
        return null;
    }

    public void setCdid(int i) {
        if (cdid != i) {
            cdid = i;
            setDirty(true);
        }
    }
    public void setCdtext(String t) {
        // Compares references, so an equal but distinct string still marks the row dirty.
        if (cdtext != t) {
            cdtext = t;
            setDirty(true);
        }
    }
    public void setCkid(int i) {
        if (ckid != i) {
            ckid = i;
            setDirty(true);
        }
    }
    /**
     * Used as the label in concurrency conflict messages: item text followed by account text.
     */
    public String toString() {
        return cdtext + ": " + kotext;
    }
}

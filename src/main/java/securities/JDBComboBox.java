/*
 * Fills a combo box from an SQL query whose first column is the display text and whose second is
 * the id. read keeps three lookups in one map, using the key prefixes "index-", "id-" and "text-".
 * getSelectedValue maps the selected position to an id, and the two setSelectedValue methods map
 * an id or a text to a position. When an id is missing, it is appended to the dynamic string,
 * which replaces ":dynamic" in the SQL, and the combo is reloaded.
 */
package securities;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;

import valrono.DBAccess;

public class JDBComboBox extends JComboBox
{
   /**
    * "index-N" gives the id at position N, "id-X" the position of id X, and "text-T" the position
    * of text T; if two rows share a text, the later one wins.
    */
   Map<String, Integer> map = new HashMap<String, Integer>();
   String sql="";
   /**
    * True while read reloads the items, so getSelectedValue returns -1 for selection events fired
    * during the reload.
    */
   boolean reading=false;
   private static final String DYNAMIC = ":dynamic";
   String dynamic="";  // either "", ", #" or ", #, #"


   public void setSQL(String s)        {this.sql=s;}

    public void read()
    {       // Maps always contain one row for: cbIndex 0, cbID 0, cbText ""

        reading=true;
        map.clear();
        this.removeAllItems();

        try
        {
            ResultSet rs=DBAccess.getResult(
                    sql.replace(DYNAMIC, dynamic));
            // Position 0 is always a blank entry with id 0.
            addItem("");
            map.put("index-" + 0, 0);
            map.put("id-" +0, 0);
            map.put("text-" , 0);
            int i=1;
            while (rs.next())
            {
                addItem(rs.getString(1));
                map.put("index-" + i, rs.getInt   (2));
                map.put("id-"    + rs.getString(2), i);
                map.put("text-"    + rs.getString(1), i);
                i++;
            }
            rs.getStatement().close();
        }
        catch (SQLException sqle)
        {
            DBAccess.printSQLException(sqle);}
            finally {reading=false;}
        }

   public int getSelectedValue()
   {
      if (reading) {return -1;}
      else
      {
         int i=this.getSelectedIndex();
         if (i>-1) {return map.get("index-"+i);}
         else {return -1;}
      }
   }

    public void setSelectedValue(int id)
    {       // if the id is not in the combo, add it to the dynamic part of the query and reload
        boolean found = false;
        if  (map.size() > 0)
        {
            try
            { // look wether id is part of this combo
                // Unboxing a missing entry throws NullPointerException, which is caught as "not
                // found".
                int i = map.get("id-" + id);
                this.setSelectedIndex(i);
                found = true;
            }
            catch (NullPointerException npe)
            {
                found = false;
            }
        }

        // Each id is appended at most once, so the recursive call after the reload either finds
        // the id or stops here; e.g. missing id 42 turns dynamic into ", 42 " and the query is run
        // again.
        if ( !found && !this.dynamic.contains(getDynamic(id)))
        {
            this.dynamic += getDynamic(id);
            this.read();
            setSelectedValue(id);
        }
    }

    /**
     * The trailing space keeps ", 4 " from matching inside ", 42 ".
     */
    private String getDynamic(int id) { return ", " + id + " "; }

    public void setSelectedValue(String text)
   {
      int i;
      // Unknown text falls back to position 0, the blank entry.
      try {i=map.get("text-"+text);} catch (NullPointerException npe) {i=0;}
      this.setSelectedIndex(i);
   }

}

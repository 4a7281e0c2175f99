/*
 * Finds the latest quote of a security on or before a date and converts it to the base currency by
 * following each currency's own quote in turn. A single shared prepared statement serves all
 * queries and is rebuilt when missing or when the connection is invalid. The last vaid, date and
 * result are kept as a one-entry cache for repeated lookups.
 */
package securities;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import valrono.DBAccess;

public class Quote
{
   //--- class method with prepared statements
   static PreparedStatement stmt = null;
   /**
    * One-entry cache of the last lookup, checked before any query runs.
    */
   static int last_vaid = -1;
   static java.util.Date last_date = new Date(0,0,0);
   static BigDecimal last_quote;
   static ResultSet last_resultset;

   private static void init()
   {
      String sql =
              "select vw.vwkurs, va.vavaluta, vw.vwdat, vw.vaid from  vw, va " +
              "where not vw.vwkurs is null and vw.vaid=va.vaid and va.vaid=? and vw.vwdat<=? " +
              "order by vw.vwdat desc";
      try
      {
         // The statement it replaces is closed, and with it its result set.
         PreparedStatement old = stmt;
         stmt= DBAccess.getConn().prepareStatement(sql);
         // Only the first row, the most recent date, is read, so one row per fetch is enough.
         stmt.setFetchSize(1);
         if (old != null) old.close();
      }
      catch (SQLException e)                  {e.printStackTrace();}
   }


   public static BigDecimal get (int vaid, java.sql.Date date)
   {  // java.sql.date is a subclass of java.util.date
      return Quote.get(vaid, (java.util.Date)date);
   }
   
   public static BigDecimal get (int vaid, java.util.Date date)
   {
      BigDecimal quote=null;

      try
      {
         // The statement is rebuilt if it is missing, its connection is gone, or the connection
         // check fails.
         if (stmt==null || stmt.getConnection()==null) {init();}
         if (!DBAccess.validConn()) {init();}
      }
      catch (SQLException e) {init();}

      // A vaid of 0 or less stands for the base currency, whose rate is 1.
      if (vaid>0)
      {
         if (last_vaid == vaid && last_date.equals(date)) {quote = last_quote;}
         else
         {
            quote = get(vaid, date, BigDecimal.ONE);
            last_vaid = vaid;
            // The time is copied into the cached Date, so later changes to the caller's object
            // cannot alter the cache.
            last_date.setTime(date.getTime());
            last_quote = quote;
         }
      }
      else
      {
         quote = BigDecimal.ONE;  // fx rate on base currency
      }
      return quote;
   }

   private static BigDecimal get (int vaid, java.util.Date date, BigDecimal quote)
   {
      ResultSet rs;

      try
      {
         init();
         stmt.setInt(1, vaid);
         stmt.setDate(2, new java.sql.Date(date.getTime()));
         rs = stmt.executeQuery();
         if (rs.next())
         {
            // For example, a price of 50 in a currency quoted at 1.1 becomes 55 after the next
            // step.
            quote = quote.multiply(rs.getBigDecimal(1));   // multiply old rate with new rate
            // Column 2 holds the vaid of the security's currency; recursion follows it until a
            // currency with no further one, 0 or less, is reached.
            if (rs.getInt(2)>0)                            // recurse to base currency
            {
               return get(rs.getInt(2), date, quote);
            }
            else
            {
               return quote;
            }
         }
      }
      catch (SQLException e) {e.printStackTrace();}
      // Zero is returned when no quote exists on or before the date at any step, or on an SQL
      // error.
      return BigDecimal.ZERO;
   }
}

/*
 * Base class for table rows, holding change-tracking flags and static helpers for formatting and
 * parsing. A row reports its cells by column index through get, which AbstractModel uses for
 * sorting and column classes. dirty marks unsaved edits and is what AbstractModel.firstDirty looks
 * for, while ondisk and version describe the stored state. The formatters use the default locale,
 * and isZero decides emptiness at that locale's currency precision, so formatNumber and
 * AmountRenderer agree on which amounts show as blank.
 */
package valrono;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

abstract public class AbstractRow
{
	protected boolean dirty      = false;
	protected boolean ondisk;
	/**
	 * Setting this through setVersion marks the row dirty, but incVersion does not.
	 */
	protected int     version; 

	public void setDirty(boolean b)
	{
		dirty = b;
	}
	public void setOnDisk(boolean b)
	{
		ondisk = b;
	}
	public boolean isDirty()
	{
		return dirty;
	}
	public boolean isOnDisk()
	{
		return ondisk;
	}
	public int getVersion() 
	{
		return version; 
	}
	public final int incVersion() 
	{
		version++;
		return version; 
	}
	public void setVersion(int version) 
	{
		this.version = version;
		setDirty(true);
	}
    public abstract Object get( int c );
	//************************ Formaters *************************
	public static String formatCurrency(BigDecimal amount, java.util.Locale locale, boolean includeCurrencySymbol, boolean includeGroupingSeparator) 
	{   
	    // A currency format with its symbol cleared still keeps the locale's currency fraction
	    // digits and pattern.
	    DecimalFormat df = (DecimalFormat)NumberFormat.getCurrencyInstance(locale);
	    df.setGroupingUsed(includeGroupingSeparator);
	    if (!includeCurrencySymbol)
	    {
	    	DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
	    	dfs.setCurrencySymbol("");
	    	df.setDecimalFormatSymbols(dfs);
	    }
	    
	    return df.format(amount);
	}
	 
	public static String formatCurrency(BigDecimal amount) 
	{   
	    Locale locale = Locale.getDefault(); 
	    return formatCurrency(amount, locale, false, true);  
	}
	
	public static String formatCurrency(BigDecimal amount, boolean includeGroupingSeparator) 
	{   
	    Locale locale = Locale.getDefault();  
	    return formatCurrency(amount, locale, false, includeGroupingSeparator);  
	}
	
	public static String formatNumber(BigDecimal value, boolean includeGroupingSeparator) 
	{       
	    // Null values and values that round to zero at currency precision give an empty string,
	    // for example 0.004 in a two-decimal locale.
	    if (value == null || isZero(value)) return "";
		Locale locale = Locale.getDefault();
	    NumberFormat nf = NumberFormat.getNumberInstance(locale);
	    nf.setGroupingUsed(includeGroupingSeparator);
	    return nf.format(value);     
	}
	
	public static String formatNumber(BigDecimal value) 
	{       
	    return formatNumber(value, true);
	}

	public static String formatDate(java.util.Date d)
	{
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		return df.format(d);
	}
	/**
	 * Fixed pattern, independent of locale, for dates written into SQL.
	 */
	static SimpleDateFormat df_SQL = new SimpleDateFormat("yyyy-MM-dd");
	public static String formatSQLdate(java.util.Date d)
	{
		return df_SQL.format(d);
	}
	static SimpleDateFormat df_period = new SimpleDateFormat("MMMM yyyy");
	public static String formatPeriod(java.util.Date d)
	{
		return df_period.format(d);
	}
	
	//************************ Parsers ***************************
	public static double toDouble(Object value)
	{
		// The value must be a String. A comma decimal separator is accepted, so "3,5" gives 3.5,
		// and any unparsable text gives 0.0 instead of an error.
		String s = (String) value;
		s = s.replace(',', '.');
		double r;
		try 
		{
	        r = Double.valueOf(s);
	    } catch (NumberFormatException nfe) 
	    {
	        r = 0.0d;
	    }
	    return r;
	}
	
	//************************ Utilities ***************************
	public  boolean different(java.util.Date date1, java.util.Date date2)
	{
		// Null-aware comparison: two nulls count as equal and one null as different.
		if (date1 == null && date2 != null) return true;
		if (date1 != null && date2 == null) return true;
		if (date1 == null && date2 == null) return false;
		if (date1.compareTo(date2) == 0) return false;
		else return true;
	}
	public  boolean different(String s1, String s2)
	{
		if (s1 == null && s2 != null) return true;
		if (s1 != null && s2 == null) return true;
		if (s1 == null && s2 == null) return false;
		if (s1.equals(s2)) return false;
		else return true;
	}
	public  boolean different(BigDecimal d1, BigDecimal d2)
	{
		if (d1 == null && d2 != null) return true;
		if (d1 != null && d2 == null) return true;
		if (d1 == null && d2 == null) return false;
		// compareTo ignores scale, so 1.0 and 1.00 are not different.
		if (d1.compareTo(d2) == 0) return false;
		else return true;
	}
	public static boolean isZero(BigDecimal amount)
	{
		// First, round the BigDecimal to the local format
		Locale locale = Locale.getDefault();
		DecimalFormat df = (DecimalFormat)NumberFormat.getCurrencyInstance(locale);
		// Rounds half-even to the locale's currency fraction digits, so with two digits 0.005
		// becomes 0.00 and counts as zero, while 0.015 becomes 0.02 and does not.
		amount = amount.setScale(df.getMaximumFractionDigits(), BigDecimal.ROUND_HALF_EVEN);
		if (amount.compareTo(BigDecimal.ZERO) == 0)
			return true;
		else return false;
	}

}

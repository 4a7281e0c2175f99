/*
 * Backs a Swing JTable with a list of AbstractRow subclasses and maps the table's visible column
 * indexes onto full lists of column names and visibility flags. setColNames and setVisible define
 * the columns; colNames must be at least as long as colVisible, because getColumnName looks up a
 * name by absolute index. Rows live in one ArrayList, which subclasses can replace through
 * setList, and getRowCount, sort, firstDirty and clear all work on it. A stored SQL string with
 * placeholder substitution, an error text and number, and yes/no dialogs for saving and deleting
 * complete the shared behaviour.
 */
package valrono;

import java.awt.Component;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.Collator;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public abstract class AbstractModel<R extends AbstractRow> extends javax.swing.table.AbstractTableModel
{
	// variables
	private String SQLs;
	protected String error = "";
	protected int             errorno = -1;
	private final ArrayList<String>  colNames   = new ArrayList<String >();
	private final ArrayList<Boolean> colVisible = new ArrayList<Boolean>();
	private String                   type       = "Not initialized type ";
	/**
	 * Shared precision of 31 significant digits; HALF_DOWN rounds ties toward zero, so 2.5 becomes
	 * 2.
	 */
	public  static MathContext       mc         = new MathContext(31, RoundingMode.HALF_DOWN);
	/**
	 * Static, so one flag is shared by every model instance.
	 */
	private static boolean           saveNow    = false;
	// Constructors
	protected AbstractModel()
	{
	} // end of AbstractModel
	// public methods
	private ArrayList<R> list = new ArrayList<R>();

	public ArrayList<R> getList()
	{
		return list;
	} // end of getList

	@Override
	public int getRowCount() {
		return getList().size();
	}
	
	protected void setList(ArrayList<R> l) {
		list = l;
	}

	@Override
	public Class getColumnClass(int col)
	{
		try  
		{ 
			// The class of row 0's value stands for the whole column; an empty list or a null
			// value throws, which falls back to String.
			return getValueAt(0, col).getClass();
		}
		catch (Exception e)
		{
			return String.class;
		}
	} // end of getColumnClass
	/**
	 * Insertion sort by locale collation: each row i is moved in front of the first earlier row
	 * that sorts after it. Every value in the column must be a String or the cast fails.
	 */
	public void sort(int col)
	{
		Collator collator = Collator.getInstance(java.util.Locale.getDefault());
		for (int i = 1; i < getList().size(); i++)
		{
			R item1 = getList().get(i);
			String value1 = (String)item1.get(col);
			for (int j = 0; j < i; j++)
			{
				AbstractRow item2 = getList().get(j);
				String value2 = (String)item2.get(col);
				if (collator.compare(value1, value2) < 0)
				{
					// Inserting at j shifts the row still at i to i+1, so removing i+1 drops that
					// old copy. For example, with [b, c, a] and i=2, a goes in at 0, giving [a, b,
					// c, a], and remove(3) leaves [a, b, c].
					getList().add(j, item1);
					getList().remove(i + 1);
					break;
				}
			}
		}
	} // end of sort
	
	public int firstDirty()
	{
		int last = getList().size();
		for (int i = 0; i < last; i++)
		{
			AbstractRow item = getList().get(i);
			if (item.isDirty()) return i;
		}
		return -1;
	} // end of firstDirty
	public boolean askSave(Component comp)
	{
		// Returns true only when some row is dirty and the user answers Yes; with no dirty rows no
		// dialog is shown.
		if (firstDirty() > -1)
		{
			int result = JOptionPane.showConfirmDialog(comp, getType() + " has been modified. Save changes?", "Confirmation", JOptionPane.YES_NO_OPTION);
			if (result == JOptionPane.YES_OPTION) return true;
			                                 else return false;
		}
		return false;
	} // end of askSave
	public boolean askDelete(Component comp)
	{
		int result = JOptionPane.showConfirmDialog(comp, getType() + "Do you want to delete this record?", "Delete", JOptionPane.YES_NO_OPTION);
		if (result == JOptionPane.YES_OPTION) return true;
		                                 else return false;
	} // end of askDelete
	public String getSQLs()
	{
		return SQLs;
	}
	public void setSQLs(String s)
	{
		SQLs = s;
	}
	public String parSQLs(String param, String value)
	{
		  // Replaces every literal occurrence of param, not only the first.
		  return getSQLs().replace(param, value);
	}
	public void setColNames(String [] s)
	{
		colNames.clear();
		for (int i = 0; i < s.length; i++)
		{
			colNames.add(s[i]);
		}
	}
	public void setVisible(Boolean [] b)
	{
		colVisible.clear();
		for (int i = 0; i < b.length; i++)
		{
			colVisible.add(b[i]);
		}
	}
	// Maps a visible column index to its index among all columns
	public int getAbsoluteColumn(int col)
	{
		// Each hidden column found before n pushes n one further, so the scan widens as it goes.
		// With visible [T, F, T] and col 1: index 0 is visible, the loop stops, the while skips
		// hidden index 1 and returns 2. A col at or beyond the visible count runs past the list
		// and throws.
		int n = col;
		int i = 0;
		do
		{
			if (!colVisible.get(i)) n++;
		}
		while (++i < n);
		while (!colVisible.get(n)) n++;
		return n;
	}
	@Override
	public String getColumnName(int col)
	{
		return colNames.get(getAbsoluteColumn(col));
	} // end of getColumnName
	@Override
	public int getColumnCount()
	{
		// Only visible columns are counted, so the JTable never sees hidden ones.
		int n = 0;
		for (int i = 0; i < colVisible.size(); i++)
		{
			if (colVisible.get(i)) n++;
		}
		return n;
	} // end of getColumnCount
	public String getError()
	{
		return error;
	} // end of getError
	public int getErrorNo()
	{
		return errorno;
	}
	public static void setSaveNow(boolean b)
	{
		saveNow = b;
	}
	public static boolean getSaveNow()
	{
		return saveNow;
	}
	public void clear()
	{
		getList().clear();
		// Tells attached tables that all rows are gone.
		fireTableDataChanged();
	}
	public String[] getColumnNames()
	{
		String[] result = new String[colNames.size()];
		for (int i = 0; i < colNames.size(); i++)
		{
			result[i] = colNames.get(i);
		}
		return result;
	}
	public Boolean[] getVisible()
	{
		Boolean[] result = new Boolean[colVisible.size()];
		for (int i = 0; i < colVisible.size(); i++)
		{
			result[i] = colVisible.get(i);
		}
		return result;
	}
	public String getType()
	{
		return type;
	}
	public void setType(String type)
	{
		this.type = type;
	}
	/**
	 * Strip zeros after the decimal point
	 */
	public static BigDecimal strip(BigDecimal amount)
	{
		if (amount == null) return null;
		// Going through toPlainString drops the negative scale that stripTrailingZeros can
		// produce: 1200.00 strips to 1.2E+3, which becomes 1200 with scale 0.
		return new BigDecimal(amount.stripTrailingZeros().toPlainString());
	}
} // end of AbstractModel

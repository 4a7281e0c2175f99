/*
 * Stores window layout and single values in the user Preferences node "schtutz". putWindow and
 * getWindow walk a container tree recursively with the same lowercased keys, window name plus '~'
 * plus "frame" or a component name, saving and restoring a Window's bounds, a named JSplitPane's
 * divider, a named JTable's column widths and a named JToolBar's BorderLayout side.
 */
package valrono;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXTreeTable;

public class Prefs {
	
	static char del = '~';
	static Preferences prefs = Preferences.userRoot().node("schtutz");

	public static void putWindow(Container container, String window)
	{
		/*
		 * Only save preferences when a Frame is not maximized
		 */
		if (container instanceof Frame && (((Frame) container).getExtendedState() != Frame.NORMAL)) {
			return;
		}
		
		String s;
		String k;
		/*
		 * save location and size
		 */
		if (container.getName() != null) 
		{
			if (container instanceof Window) { 
				Window c = (Window) container;
				k = window + del + "frame";
				Rectangle r = c.getBounds();
				c.getBounds();
				// Stored as x~y~width~height, for example "100~50~400~300".
				s = r.x + "" + del + ""  + r.y + "" + del + r.width + "" + del + r.height;
				prefs.put(k.toLowerCase(), s);
			}
			else if (container instanceof JSplitPane) {
				JSplitPane c = (JSplitPane) container;
				k = window + del + c.getName();
				s = c.getDividerLocation() + "";
				prefs.put(k.toLowerCase(), s);
			}
		}		

		for (Component c : container.getComponents()) {
			if (c instanceof JTable && c.getName() != null) {
				JTable tab = (JTable) c;
				k = window + del + tab.getName();
				s = "";
				// Widths follow getColumnsInModel order joined by '~', e.g. "80~120~60"; getWindow
				// applies them to columns by index.
				TableColumn[] columns = getColumnsInModel(tab);
				for (int i = 0; i < columns.length; i++) {
					if (i > 0) s += del; // append delimiter
					s += columns[i].getWidth();
				}
				prefs.put(k.toLowerCase(), s);
			}
			else if (c instanceof JToolBar && c.getName() != null) {
				JToolBar tb = (JToolBar) c;
				k = window + del + tb.getName();
				// The parent must use BorderLayout or the cast throws ClassCastException; the
				// stored value is a side name such as "East".
				BorderLayout layout = (BorderLayout) c.getParent().getLayout();
				s = layout.getConstraints(c).toString();
				prefs.put(k.toLowerCase(), s);
			}
			else if (c instanceof Container) {
				putWindow(((Container) c), window);
			}
		}
	}

	public static void getWindow(Container container, String frame)
	{

		String s;
		String k;
		/*
		 * restore location and size
		 */
		if (container.getName() != null) 
		{
			if (container instanceof Window) { 
				Window c = (Window) container;
				k = frame + del + "frame";
				s = prefs.get(k.toLowerCase(), "");
				// A malformed stored value throws NumberFormatException or
				// ArrayIndexOutOfBoundsException.
				if (!s.equals("")){
					String[] items = s.split(del + "");
					c.setBounds(
							new Rectangle(
									Integer.parseInt(items[0]), 
									Integer.parseInt(items[1]), 
									Integer.parseInt(items[2]), 
									Integer.parseInt(items[3])));
				}
			}
			else if (container instanceof JSplitPane) {
				JSplitPane c = (JSplitPane) container;
				k = frame + del + c.getName();
				s = prefs.get(k.toLowerCase(), "");
				if (!s.equals("")){
					String[] items = s.split(del + "");
					if (!items[0].equals("")) c.setDividerLocation(Integer.parseInt(items[0]));
				}
			}
		}

		for (Component c : container.getComponents()) {
			if (c instanceof JTable) {
				JTable tab = (JTable) c;
				if (c.getName() != null) {
					k = frame + del + tab.getName();
					s = prefs.get(k.toLowerCase(), "");
					if (!s.equals("")){
						String[] items = s.split(del + "");
						// Widths are applied only when their count matches the column count, so a
						// list saved for other columns is ignored.
						if (items.length == tab.getColumnModel().getColumnCount())
						{
							for (int i = 0; i < items.length; i++) {
								tab.getColumnModel().getColumn(i).setPreferredWidth(Integer.parseInt(items[i]));
							}
						}
					}
				}
				// Grid styling reaches every table, named or not.
				tab.setShowVerticalLines(true); 
				tab.setShowHorizontalLines(false); 
				tab.setGridColor(Color.LIGHT_GRAY);
				if (tab instanceof JXTreeTable){
					((JXTreeTable) tab).setColumnMargin(1);						
				}
			}
			else if (c instanceof JToolBar && c.getName() != null) {
				JToolBar tb = (JToolBar) c;
				k = frame + del + tb.getName();
				s = prefs.get(k.toLowerCase(), "");
				if (!s.equals("")){
				
					// Re-adding with the stored side moves the toolbar there; setOrientation then
					// triggers OrientationListener on JGui's toolbar when the orientation changes.
					c.getParent().add(tb, s);
					if (s.equals(BorderLayout.NORTH) || s.equals(BorderLayout.SOUTH) ) {
						tb.setOrientation(SwingConstants.HORIZONTAL);
					}
					else if (s.equals(BorderLayout.EAST) || s.equals(BorderLayout.WEST) ) {
						tb.setOrientation(SwingConstants.VERTICAL);
					}
					 tb.doLayout();				
				}
			}
			else if (c instanceof Container) {
				getWindow((Container)c, frame);
			}
		}
	}

	
	
	/*
	 * save value (key, value) to preferences file
	 */

	public static void put(String k, int value)
	{
		// get and getString also lowercase, but put(String, String) and remove use the key as
		// given, so callers must pass lowercase keys there.
		prefs.put(k.toLowerCase(), value + "");
	}

	public static void put(String k, String value)
	{
		prefs.put(k, value);
	}

	/*
	 * get value from preferences file (key, default)
	 */
	public static int get(String k, String def)
	{
		// The stored or default text is parsed, so anything non-numeric throws
		// NumberFormatException.
		return Integer.parseInt(prefs.get(k.toLowerCase(), def));		
	}
	public static String getString(String k, String def)
	{
		return prefs.get(k.toLowerCase(), def);		
	}
	
	/**
	 * Sorted with TableColumnComparator, so putWindow's width order follows that comparator.
	 */
	public static TableColumn[] getColumnsInModel(JTable table) {
		List result = new ArrayList();
		Enumeration e = table.getColumnModel().getColumns();
		while (e.hasMoreElements()) {
			result.add(e.nextElement());
		}
		Collections.sort(result, new TableColumnComparator());
		return (TableColumn[]) (result.toArray(new TableColumn[result.size()]));
	}
	public static void remove(String s) {
		prefs.remove(s);
	}

}

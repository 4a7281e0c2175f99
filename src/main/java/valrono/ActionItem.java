/*
 * Swing action that can attach itself to menus, popup menus and toolbars, returning itself so
 * calls can be chained. The icon constructor loads its image from the class path and, when that
 * fails, copies the file from a fixed folder to a fixed path without setting an icon. Toolbar
 * buttons get shared styling; the popup variant is a toggle button that opens a menu below itself
 * and is unselected again when the menu closes, and its label follows the toolbar's orientation.
 * Each add call records its button in _button, which setTooltip later updates.
 */
package valrono;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public abstract class ActionItem extends AbstractAction
{
    /**
     * Kept apart from the action's own name so that toolbar text can be restored after it is
     * cleared.
     */
    private final String _name;
    private String _tooltip;
    /**
     * Only the component from the most recent add call is kept.
     */
    private AbstractButton _button;
    public ActionItem(String text, String tooltip)
    {
        super(text);
        _tooltip = tooltip;
        _name = text;
     }
    
    //  Load the icon from the class path.
    //  If that fails, try to copy it from the icon folder into the source tree.
    public ActionItem(String text, String tooltip, String icon)
    {
    	this(text, tooltip);
    	Icon image = null;
    	try
    	{
    		// A resource that cannot be loaded ends in the catch block; in that case no icon is
    		// set, even if the copy that follows succeeds.
    		image = new ImageIcon(this.getClass().getClassLoader().getResource(icon));
    		putValue(Action.SMALL_ICON, image);
    	}
    	catch (Exception e)
    	{
    		System.err.println("Exception loading resource " + icon);
        	String source = "L://Icons/" + icon;
        	String target = "L://Eclipse/Schtutz/src/" + icon;
        	try
        	{
        		copy(source, target);
        	}
        	catch (IOException e1)
        	{
                System.err.println("Exception copying resource " + e1.getMessage());
        	}
        }
    } // end of ActionItem constructor
    private void configureMenuItem(JMenuItem item)
    {
    }
     public ActionItem add(JMenu menu)
     {
     	JMenuItem item = menu.add(this);     	_button = item;
     	configureMenuItem(item);
     	return this;
     }
     public ActionItem add(JPopupMenu menu)
     {
     	JMenuItem item = menu.add(this);
     	_button = item;
     	configureMenuItem(item);
     	return this;
     }
     private void configureToolbarButton(AbstractButton button) 
     {
     	// A non-focusable button does not take keyboard focus when clicked.
     	button.setFocusable(false);
     	button.setText(_name);
     	button.setVerticalTextPosition(SwingConstants.CENTER);
     	button.setHorizontalTextPosition(SwingConstants.RIGHT);
     	button.setHorizontalAlignment(SwingConstants.LEFT);
     	if (_tooltip != null) button.setToolTipText(_tooltip);
     }
     public ActionItem add(JToolBar toolbar)
     {
     	JButton button = toolbar.add(this);
     	_button = button;
    	configureToolbarButton(button);
     	return this;
     }
     public ActionItem add(JToolBar toolbar, boolean togglestate)
     {
    	// Built directly because JToolBar.add(Action) only creates a plain JButton.
    	JToggleButton button = new JToggleButton(this);
    	_button = button;
    	toolbar.add(button);
     	configureToolbarButton(button);
     	// SELECTED_KEY keeps the toggle's pressed state in step with the action.
     	putValue(SELECTED_KEY, togglestate);

     	return this;
     }
     public ActionItem add(final JToolBar toolbar, final JPopupMenu menu)
     {
      	final JToggleButton button = new JToggleButton(this);
      	_button = button;
      	toolbar.add(button);
     	configureToolbarButton(button);
        // Horizontal toolbars show no text and vertical ones show the name.
        setText(toolbar, button);
     	
     	button.addItemListener(new ItemListener()
     	{
     		   public void itemStateChanged(ItemEvent e)
     		   {
     			   // Only selection opens the menu; deselection does nothing here.
     			   if (e.getStateChange() == ItemEvent.SELECTED)
     			   {
     				JComponent c = (JComponent)e.getSource();
    				 menu.show(c, 0, c.getHeight());
     			   }
     		   }
     	});
     	menu.addPopupMenuListener(new PopupMenuListener()
     	{
     		public void popupMenuCanceled(PopupMenuEvent e)
     		{
     			// Unselecting on close lets the next click select the button and open the menu
     			// again.
     			button.setSelected(false);
     		}
     		public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
     		{
     			button.setSelected(false);
     		}
     		public void popupMenuWillBecomeVisible(PopupMenuEvent e)
     		{
     		}
     	});
           toolbar.addPropertyChangeListener(new PropertyChangeListener()
          {
       	   public void propertyChange(PropertyChangeEvent e)
       	   {
       		   // Applies the text rule again whenever the toolbar changes orientation.
       		   if (e.getPropertyName().equals("orientation"))setText(toolbar, button);
       	   }
          });

     	return this;
     }
     private static void copy(String source, String target) throws IOException
     {
     	 System.out.println(source + " --> " + target);
     	 // Nested finally blocks close the source channel even when opening or writing the target
     	 // fails.
     	 FileChannel sourceChannel = new FileInputStream(new File(source)).getChannel();
    
     	 try
     	 {
     	         FileChannel targetChannel =
     	             new FileOutputStream(new File(target)).getChannel();
    
     	         try
     	         {
     	             // Copies all sourceChannel.size() bytes into the target starting at position
     	             // 0.
     	             targetChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
     	         }
     	         finally
     	         {
     	             targetChannel.close();
     	         }
     	 }
     	 finally
     	 {
     	         sourceChannel.close();
     	 }
     }
     private void setText(JToolBar tb, AbstractButton b)
     {
         if (tb.getOrientation() == SwingConstants.HORIZONTAL)
         {
       	   b.setText("");
         }
         else
         {
       	   b.setText(_name);
         }
     }
     public void setTooltip(String s)
     {
    	 _tooltip = s;
    	 // Needs one of the add methods to have run first, since only they set _button.
    	 _button.setToolTipText(_tooltip);
     }
}

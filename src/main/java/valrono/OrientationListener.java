/*
 * Listens for a toolbar's orientation changes: turning vertical gives every button the widest
 * button's preferred width, and turning horizontal clears their explicit preferred and maximum
 * sizes so they size themselves again.
 */
package valrono;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
	 * Custom PropertyChangeListener to keep the buttons in the same size
	 * when toolbar orientation is vertical
	 */
	public class OrientationListener implements PropertyChangeListener {

	      @Override
	      public void propertyChange(PropertyChangeEvent evt) {
			  String propName = evt.getPropertyName();
			  // The source is cast to JToolBar, so registering this on any other component throws
			  // ClassCastException; other property names are ignored.
			  JToolBar tb	= (JToolBar) evt.getSource();
			  if ("orientation".equals(propName)) {
				  Integer oldValue = (Integer) evt.getOldValue();
				  Integer newValue = (Integer) evt.getNewValue();
				  if (newValue.intValue() == SwingConstants.VERTICAL) {
					  // First pass finds the widest preferred width: buttons of 60, 84 and 72
					  // pixels all get 84. Preferred height comes from each button's maximum
					  // height.
					  int width = 0;
					  for (Component c : tb.getComponents())
					  {
						  if (c instanceof AbstractButton) {
							  AbstractButton b = (AbstractButton)c; 
							  if 	(b.getPreferredSize().width > width)
							  {		  
								  width = b.getPreferredSize().width;
							  }
						  }
					  }
					  for (Component c : tb.getComponents())
					  {
						  if (c instanceof AbstractButton) {
							  AbstractButton b = (AbstractButton)c; 
							  b.setMaximumSize(new Dimension(width, b.getMaximumSize().height));
							  b.setPreferredSize(new Dimension(width, b.getMaximumSize().height));
							  b.setMinimumSize(new Dimension(width, b.getMinimumSize().height));
						  }
					  }
				  }else {
					  for (Component c : tb.getComponents())
					  {
						  if (c instanceof AbstractButton) {
							  AbstractButton b = (AbstractButton)c; 
							  b.setPreferredSize(null);
							  b.setMaximumSize(null);
						  }
					  }
				  }
			  }
		  }
	    }

/*
 * A one-row panel, under a thin shadow line, that shows a message on the left and a status text on
 * the right, pushed apart by horizontal glue. Each setter queues its label change on the Swing
 * event thread with invokeLater, so callers on any thread are handled and changes apply in call
 * order, but only after the setter has returned.
 */
package valrono;

import java.awt.Color;
import java.awt.SystemColor;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Classe permettant l'affichage d'une status bar
 */
public class StatusBar extends JPanel {
	JLabel label;
	JLabel status;
	public StatusBar(){
		// Both labels start with a single space, so they have a text line's height before any
		// message arrives.
		label = new JLabel(" ", SwingConstants.LEFT);
		status = new JLabel(" ", SwingConstants.RIGHT);		
		setBorder(BorderFactory.createMatteBorder(1,0,0,0,SystemColor.controlShadow));
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		Box bh = Box.createHorizontalBox();
		bh.setBorder(BorderFactory.createEmptyBorder(7, 15, 7, 15));
		bh.add(label);
		bh.add(Box.createHorizontalGlue());
		bh.add(status);
		add(bh);
	}
	public void setMessage(final String s){	
	    SwingUtilities.invokeLater(new Runnable(){public void run(){
			label.setForeground(Color.black);
			label.setText(s);
			label.setToolTipText(s);
	    }});
	}
	public void setError(final String s){	
	    SwingUtilities.invokeLater(new Runnable(){public void run(){
	    	label.setForeground(Color.red);
			label.setText(s);
			label.setToolTipText(s);
	    }});
	}
	/**
	 * Writes a space, not empty text, and also resets the color to black after an error.
	 */
	public void clear(){
		setMessage(" ");
	}
	public void setStatus(final String s){	
	    SwingUtilities.invokeLater(new Runnable(){public void run(){
	    	status.setText(s);
	    }});
	}
}

package valrono;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Selects the whole text of a text field when it gains the focus, so typing replaces it.
 */
public class FocusAll extends FocusAdapter {

	@Override
	public void focusGained(FocusEvent e) {
		final JTextComponent c = (JTextComponent) e.getComponent();
		// Deferred, because a formatted field (a date picker's editor) sets its text again after
		// gaining the focus, which would clear a selection made here.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				c.selectAll();
			}
		});
	}
}

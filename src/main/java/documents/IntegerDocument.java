package documents;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text document that takes digits only; any other insert is refused.
 */
@SuppressWarnings("serial")
public class IntegerDocument extends PlainDocument {

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str == null || !str.matches("\\d*")) return;
		super.insertString(offs, str, a);
	}
}

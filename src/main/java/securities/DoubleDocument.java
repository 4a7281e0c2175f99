package securities;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text document that takes only what keeps its text a decimal number being typed: an optional
 * minus sign, digits and one decimal point. Any other insert is refused.
 */
@SuppressWarnings("serial")
public class DoubleDocument extends PlainDocument {

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str == null) return;
		String text = getText(0, getLength());
		String result = text.substring(0, offs) + str + text.substring(offs);
		if (!result.matches("-?\\d*\\.?\\d*")) return;
		super.insertString(offs, str, a);
	}
}

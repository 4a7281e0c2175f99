package documents;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text document that holds at most size characters; text beyond that is cut off.
 */
@SuppressWarnings("serial")
public class FixedSizeDocument extends PlainDocument {

	private int size;

	public FixedSizeDocument(int size) {
		this.size = size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str == null) return;
		int room = size - getLength();
		if (room <= 0) return;
		if (str.length() > room) str = str.substring(0, room);
		super.insertString(offs, str, a);
	}
}

/*
 * Walks a JQuery window on a fresh TestDB database through writing, saving, running and copying a
 * query, showing an SQL error, closing without saving and deleting, and checks the sq rows through
 * DBAccess. open builds and shows each window on the event thread. Dialogs are answered by
 * TestDB.answer threads started before the action that raises them.
 */
package query;

import static org.junit.Assert.*;
import static valrono.TestDB.waitFor;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

import javax.swing.SwingUtilities;

import org.junit.Test;

import valrono.AmountRenderer;
import valrono.DBAccess;
import valrono.TestDB;

public class JQueryTest {

	@Test(timeout = 90000)
	public void queryIsWrittenSavedRunCopiedShowsItsErrorAndIsDeleted() throws Exception {
		TestDB.create();
		// The decimal column lets the test check that numeric results get AmountRenderer and that
		// the copy keeps scale 10.
		final String sql = "select mdtext, cast(1234.5 as decimal(31,10)) as amount from md";
		final JQuery q = open();
		SwingUtilities.invokeAndWait(() -> {
			q.aNewAction.actionPerformed(null);
			q.txSqLabel.setText("Members");
			q.txSqQuery.setText(sql);
			q.aSaveAction.actionPerformed(null);
		});
		assertEquals("Members", DBAccess.get("select sqlabel from sq"));
		assertEquals(sql, DBAccess.get("select sqquery from sq"));

		SwingUtilities.invokeAndWait(() -> q.aRefreshAction.actionPerformed(null));
		// The query runs in the background. One row is expected from the fresh database's md, and
		// the results show on tab 0.
		waitFor(() -> q.tabSq.getRowCount() == 1);
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(0, q.tp.getSelectedIndex());
		assertTrue(q.tabSq.getColumnModel().getColumn(1).getCellRenderer() instanceof AmountRenderer);
		assertFalse(q.tabSq.getColumnModel().getColumn(0).getCellRenderer() instanceof AmountRenderer);

		SwingUtilities.invokeAndWait(() -> {
			q.tabSq.setRowSelectionInterval(0, 0);
			q.aCopyAction.actionPerformed(null);
		});
		String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		// Headers are upper case; every value is quoted and followed by ';', with one line per
		// row.
		assertEquals("\"MDTEXT\";\"AMOUNT\";\n\"" + q.tabSq.getValueAt(0, 0) + "\";\"1234.5000000000\";\n", copied);

		// an SQL error brings back the Query tab
		SwingUtilities.invokeAndWait(() -> {
			q.txSqQuery.setText("select nothing from nowhere");
			q.aRefreshAction.actionPerformed(null);
		});
		// On an SQL error the window switches to tab 1.
		waitFor(() -> q.tp.getSelectedIndex() == 1);

		// Close asks to save the changed SQL: No keeps the stored query
		Thread answer = TestDB.answer("No");
		// Answering No on close leaves the first SQL in sq, even though the text area was changed.
		q.close();
		answer.join();
		waitFor(() -> JQuery.getWindow() == null);
		assertEquals(sql, DBAccess.get("select sqquery from sq"));

		// choosing the query asks to run it; Delete Query removes it
		final JQuery q2 = open();
		answer = TestDB.answer("Yes");
		// Choosing the stored query asks whether to run it, and Yes fills the table. The second
		// Yes confirms Delete, which empties sq and the combo.
		SwingUtilities.invokeAndWait(() -> q2.cbSq.setSelectedIndex(0));
		answer.join();
		waitFor(() -> q2.tabSq.getRowCount() == 1);
		answer = TestDB.answer("Yes");
		SwingUtilities.invokeAndWait(() -> q2.aDeleteAction.actionPerformed(null));
		answer.join();
		assertEquals("", DBAccess.get("select sqid from sq"));
		assertEquals(0, q2.cbSq.getItemCount());
	}

	static JQuery open() throws Exception {
		final JQuery[] w = new JQuery[1];
		SwingUtilities.invokeAndWait(() -> {
			w[0] = new JQuery();
			w[0].setVisible(true);
		});
		return w[0];
	}
}

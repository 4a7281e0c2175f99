/*
 * Checks that starting the Documents window on a freshly created database shows the window,
 * connects to that database, lists the current user as the first member and reports a server
 * connection.
 */
package documents;

import static org.junit.Assert.*;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.junit.Test;

import valrono.DBAccess;
import valrono.TestDB;

public class JDocStartTest {
	@Test(timeout = 60000)
	public void startOpensTheDocumentsWindowOnTheSavedDatabase() throws Exception {
		String db = TestDB.create();
		JDoc doc = TestDB.startJDoc();
		assertTrue(doc.isShowing());
		assertEquals(db, DBAccess.getDatabase());
		JCheckBox member = (JCheckBox) doc.pMembers.getComponent(0);
		assertEquals(System.getProperty("user.name"), member.getText());
		while (!DBAccess.getStatus().startsWith("Connected")) Thread.sleep(200);
		// The status is set after start, so it is polled first and then matched with its session
		// count.
		assertTrue(DBAccess.getStatus(), DBAccess.getStatus().matches("Connected to " + db + " as server with \\d+ sessions."));
	}
}

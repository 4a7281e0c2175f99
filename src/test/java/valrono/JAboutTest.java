/*
 * Opens the About window on the test database and checks that it shows the program and Derby
 * versions. Refreshing fills its three text areas with Derby information, session data and the
 * server log, each shown from the start. Closing disposes the window and clears the static
 * reference that getWindow returns.
 */
package valrono;

import static org.junit.Assert.*;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

import documents.JDoc;

public class JAboutTest {

	@Test(timeout = 60000)
	public void aboutShowsVersionsDerbyInformationAndTheServerLogThenRefreshesAndCloses() throws Exception {
		TestDB.create();
		final JAbout[] about = new JAbout[1];
		SwingUtilities.invokeAndWait(() -> {
			about[0] = new JAbout();
			about[0].setVisible(true);
		});
		JAbout a = about[0];
		assertSame(a, JAbout.getWindow());
		assertNotNull(SwingUtils.getDescendantOfType(JLabel.class, a.getContentPane(), "Text", JDoc.getVersionAsText(JDoc.getVersion())));
		assertNotNull(SwingUtils.getDescendantOfType(JLabel.class, a.getContentPane(), "Text", DBAccess.getDbmsVersion()));
		SwingUtilities.invokeAndWait(() -> a.aRefreshAction.actionPerformed(null));
		assertTrue(a.tx[0].getText().contains("Derby Information"));
		assertTrue(a.tx[1].getText().contains("# Active Sessions"));
		// The server log names the port on which the Derby server accepts connections.
		assertTrue(a.tx[2].getText().contains("ready to accept connections on port 61527"));
		for (JTextArea t : a.tx) {
			assertEquals("each text shows from its start", 0, t.getCaretPosition());
		}
		SwingUtilities.invokeAndWait(() -> a.aCloseAction.actionPerformed(null));
		assertNull(JAbout.getWindow());
		assertFalse(a.isDisplayable());
	}
}

/*
 * Drives the Companies window, opened from the Securities window, through the life of one company.
 * It covers creation with a required name, renaming, linking a security to the company, and
 * deletion, which clears the security's link. The helpers open and close the Companies window
 * through its static thisWindow field and wait until the Securities list has been reread, so each
 * step sees the state the previous step left. A final check saves two new model rows in one call
 * without any window.
 */
package securities;

import static org.junit.Assert.*;
import static valrono.TestDB.edt;
import static valrono.TestDB.waitFor;

import javax.swing.SwingUtilities;

import org.junit.Test;

import valrono.DBAccess;
import valrono.TestDB;

public class JCompaniesTest {

	@Test(timeout = 60000)
	public void groupIsMadeRenamedAndDeletedAndSecuritiesFollow() throws Exception {
		final JSecurities s = JSecuritiesTest.open();
		edt(() -> {
			s.aNewVaAction.actionPerformed(null);
			JSecuritiesTest.type(s.txVaText, "Zeta");
			s.aSaveAllAction.actionPerformed(null);
		});
		// Read after edt returns, so it holds the key that the save gave the new security.
		final int zeta = s.sel_vaid;
		final JCompanies c = companies(s);
		edt(() -> {
			c.aNewVcAction.actionPerformed(null);
			c.aSaveAllAction.actionPerformed(null); // a name is required
		});
		assertEquals("Company name required", c.vc.getError());
		assertEquals("0", DBAccess.get("select count(*) from vc"));
		edt(() -> {
			c.vc.setValueAt("Zeta Hold", 0, 0);
			c.aSaveAllAction.actionPerformed(null);
			c.vc.setValueAt("Zeta Holding", 0, 0);
			c.aSaveAllAction.actionPerformed(null);
		});
		assertEquals("Zeta Holding", DBAccess.get("select vctext from vc"));
		final int vcid = c.vc.getList().get(0).getVcid();
		// close waits until the Securities list has been reread, so the company combo below
		// already holds the new company.
		close(s, c);

		// Close reloaded the company list of the Securities window
		edt(() -> {
			s.cbCompany.setSelectedValue(vcid);
			s.aSaveAllAction.actionPerformed(null);
		});
		assertEquals("Zeta Holding", s.cbCompany.getSelectedItem());
		assertEquals(vcid + "", DBAccess.get("select vcid from va where vaid=" + zeta));

		final JCompanies d = companies(s);
		assertEquals(0, d.tabVc.getSelectedRow());
		Thread answer = TestDB.answer("Yes");
		edt(() -> d.aDelVcAction.actionPerformed(null));
		answer.join();
		assertEquals("0", DBAccess.get("select count(*) from vc"));
		// Deleting the company keeps the security row and sets its vcid to 0.
		assertEquals("0", DBAccess.get("select vcid from va where vaid=" + zeta));
		close(s, d);
		assertEquals(0, s.va.getList().get(JSecuritiesTest.index(s.va, "Zeta")).getVcid());
		edt(() -> {
			JSecuritiesTest.type(s.txVaIdentifier, "Z1");
			s.aSaveAllAction.actionPerformed(null);
		});
		assertEquals("Z1", DBAccess.get("select vaidentifier from va where vaid=" + zeta));

		// two new rows of the model get keys of their own
		VC_Model vc = new VC_Model();
		vc.addEmptyRow(0);
		vc.addEmptyRow(0);
		vc.setValueAt("Eta", 0, 0);
		vc.setValueAt("Theta", 1, 0);
		vc.save(null);
		assertEquals("Eta,Theta", DBAccess.get("select vctext from vc order by vctext", ","));
	}

	static JCompanies companies(JSecurities s) throws Exception {
		// invokeLater leaves this thread free to poll, and the window counts as open only once
		// thisWindow is set and showing.
		SwingUtilities.invokeLater(() -> s.aCompaniesActions.actionPerformed(null));
		waitFor(() -> JCompanies.thisWindow != null && JCompanies.thisWindow.isShowing());
		return (JCompanies) JCompanies.thisWindow;
	}

	static void close(JSecurities s, JCompanies c) throws Exception {
		edt(() -> c.close());
		waitFor(() -> JCompanies.thisWindow == null);
		// The sleeps and the final empty EDT call let work queued on the EDT after the close
		// finish before the caller reads the window's state.
		Thread.sleep(300);
		waitFor(() -> s.va.getRowCount() == Integer.parseInt(DBAccess.get("select count(*) from va")));
		Thread.sleep(300);
		edt(() -> {});
	}
}

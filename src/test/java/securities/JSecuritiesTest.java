/*
 * Tests the Securities window and its models on a database made once for the class. It covers
 * saving and renaming securities, duplicate names, options with their underlying, deletion rules,
 * the import from bookings, and stock splits. The window is opened once in openOnEmptyDatabase and
 * shared through the static field s, so tests build on rows that earlier tests leave and use
 * distinct names to stay apart. Any exception that reaches the default uncaught handler, such as
 * one thrown on the EDT, is stored in uncaught and fails the test in the @After check. Helpers
 * insert bookings, find rows by name and type text the way a user does.
 */
package securities;

import static org.junit.Assert.*;
import static valrono.TestDB.edt;
import static valrono.TestDB.waitFor;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import valrono.DBAccess;
import valrono.TestDB;

public class JSecuritiesTest {
	/**
	 * Shared by every test that drives the window and opened once in openOnEmptyDatabase.
	 */
	static JSecurities s;
	static Throwable uncaught;

	/** Opens the window on the new, empty database: nothing is selected and the form is blank. */
	@BeforeClass
	public static void openOnEmptyDatabase() throws Exception {
		// Installed before the window opens, so exceptions thrown during its startup are recorded
		// too.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught = e);
		s = open();
		assertNull(uncaught);
		assertEquals(0, s.va.getRowCount());
		assertEquals("", s.txVaText.getText());
		assertFalse(s.txVaText.isEnabled());
		// Account 900001 has koart 'P' and is the account every booking uses, while 900002 has
		// 'A'. The import test relies on this split. Document 900001 takes the lowest md key as
		// its mdid.
		DBAccess.execute("insert into ko (koid,version,konr,kotext,koart,kobebuchbar) values (900001,0,'1100','Depot','P',true),(900002,0,'1000','Bank','A',true)");
		DBAccess.execute("insert into bl (blid,version,mdid,bldat,bltext,blwdh,blwdhkonst,blperiod,blwiz) values (900001,0,(select min(mdid) from md),'2020-01-01','Buy',0,false,0,' ')");
	}

	@After
	public void nothingUncaught() {
		// Cleared before the assertion, so one failure does not also fail every later test.
		Throwable e = uncaught;
		uncaught = null;
		assertNull(e);
	}

	@Test(timeout = 60000)
	public void newSecurityIsSavedAndARenameRenamesItsBookings() throws Exception {
		edt(() -> {
			s.aNewVaAction.actionPerformed(null);
			type(s.txVaText, "Alpha");
			s.cbType.setSelectedIndex(1);
			type(s.txVaIdentifier, "CH0000000001");
			type(s.txVaTickerSymbol, "ALP.SW");
			s.chTrack.setSelected(false);
			s.aSaveAllAction.actionPerformed(null);
		});
		// Read after the save has finished on the EDT, so it holds the key assigned to the new
		// row.
		int vaid = s.sel_vaid;
		assertEquals("Alpha", DBAccess.get("select vatext from va where vaid=" + vaid));
		assertEquals("1", DBAccess.get("select vatyp from va where vaid=" + vaid));
		assertEquals("CH0000000001", DBAccess.get("select vaidentifier from va where vaid=" + vaid));
		assertEquals("ALP.SW", DBAccess.get("select vaticker from va where vaid=" + vaid));
		assertEquals("false", DBAccess.get("select vatracked from va where vaid=" + vaid));

		booking(900101, "Alpha", 10);
		edt(() -> {
			type(s.txVaText, "Alpha AG");
			s.aSaveAllAction.actionPerformed(null);
		});
		assertEquals("Alpha AG", DBAccess.get("select vatext from va where vaid=" + vaid));
		// Booking 900101 was inserted with bztext "Alpha", so renaming the security also rewrote
		// the booking text.
		assertEquals("Alpha AG", DBAccess.get("select bztext from bz where bzid=900101"));

		// a duplicate name is refused, whatever its case
		edt(() -> s.aNewVaAction.actionPerformed(null));
		// This name differs from "Alpha AG" only in case, so the field is emptied when focus
		// leaves it.
		edt(() -> type(s.txVaText, "ALPHA ag"));
		assertEquals("", s.txVaText.getText());
		// changing rows with changes asks to save
		edt(() -> type(s.txVaText, "Alpha 2"));
		Thread answer = TestDB.answer("Yes");
		// Moving to another row while "Alpha 2" is unsaved opens a dialog. The answer thread
		// clicks Yes, so the new row is stored before the selection changes.
		edt(() -> s.tabVa.changeSelection(row("Alpha AG"), 0, false, false));
		answer.join();
		// An empty EDT call waits until the events queued by the dialog click have run.
		edt(() -> {});
		assertEquals("Alpha AG", s.txVaText.getText());
		assertEquals("1", DBAccess.get("select count(*) from va where vatext='Alpha 2'"));
		// declining to save rereads the list and stays on the same security
		edt(() -> type(s.txVaIdentifier, "changed"));
		answer = TestDB.answer("No");
		// Answering No drops the unsaved identifier. The list is then reread, and the form stays
		// on Alpha AG with its stored identifier.
		edt(() -> s.saveAll());
		answer.join();
		// The reread finishes outside this EDT call, so the test waits for the row count to match
		// the table and for the EDT to settle before asserting.
		waitFor(() -> s.va.getRowCount() == Integer.parseInt(DBAccess.get("select count(*) from va")));
		Thread.sleep(300);
		edt(() -> {});
		assertEquals("Alpha AG", s.txVaText.getText());
		assertEquals("CH0000000001", s.txVaIdentifier.getText());
	}

	@Test(timeout = 60000)
	public void optionTakesUnderlyingTypeStrikeAndRatio() throws Exception {
		DBAccess.execute("insert into vc (vcid,version,vctext) values (900201,0,'Beta Group')");
		edt(() -> {
			// The company was inserted straight into the database, so the combo must be refilled
			// before 900201 can be selected.
			s.populate_cbCompany();
			s.aNewVaAction.actionPerformed(null);
			type(s.txVaText, "Beta");
			s.cbType.setSelectedIndex(1);
			s.cbCompany.setSelectedValue(900201);
			s.aSaveAllAction.actionPerformed(null);
			s.aNewVaAction.actionPerformed(null);
			type(s.txVaText, "Beta Call");
			s.cbType.setSelectedIndex(VA_Row.OPTION);
			s.cbCompany.setSelectedValue(900201);
			s.chIntrinsic.setSelected(true);
			s.aSaveAllAction.actionPerformed(null);
		});
		// Error 2 is the one the calculated-option check gives in saveChecksNameOptionAndSplit, so
		// "Beta Call" is not stored until its underlying, option type and ratio are set.
		assertEquals(2, s.va.getErrorNo());
		assertEquals("0", DBAccess.get("select count(*) from va where vatext='Beta Call'"));
		final int beta = Integer.parseInt(DBAccess.get("select vaid from va where vatext='Beta'"));
		edt(() -> {
			s.cbUnderlying.setSelectedValue(beta);
			s.cbOptionType.setSelectedIndex(VA_Row.CALL);
			type(s.txVaStrike, "120.5");
			// The "x" is dropped as it is typed, so the field reads "10" and the stored quantity
			// is 10.
			type(s.txVaStrikeRatio, "1x0");
			s.aSaveAllAction.actionPerformed(null);
		});
		assertEquals("10", s.txVaStrikeRatio.getText());
		String w = " from va where vatext='Beta Call'";
		assertEquals(beta + "", DBAccess.get("select vacalcbasisid" + w));
		assertEquals("1", DBAccess.get("select vaoptiontype" + w));
		// compareTo ignores scale, so a stored 120.50 still matches 120.5.
		assertEquals(0, new BigDecimal("120.5").compareTo(new BigDecimal(DBAccess.get("select vaexercise" + w))));
		assertEquals(0, BigDecimal.TEN.compareTo(new BigDecimal(DBAccess.get("select vaquantity" + w))));
		assertEquals("true", DBAccess.get("select vacalculated" + w));

		// the underlying may neither become an option nor change its company
		edt(() -> s.tabVa.changeSelection(row("Beta"), 0, false, false));
		edt(() -> {
			s.cbType.setSelectedIndex(VA_Row.OPTION);
			s.cbCompany.setSelectedValue(0);
		});
		// Both changes are refused: the type stays at index 1 and the company stays at 900201.
		// Because nothing changed, no row is dirty and firstDirty gives -1.
		assertEquals(1, s.cbType.getSelectedIndex());
		assertEquals(900201, s.cbCompany.getSelectedValue());
		assertEquals(-1, s.va.firstDirty());
	}

	@Test(timeout = 60000)
	public void deleteIsRefusedWhileUsedElseTakesTheSplitsAlong() throws Exception {
		edt(() -> {
			s.aNewVaAction.actionPerformed(null);
			type(s.txVaText, "Gamma");
			s.aSaveAllAction.actionPerformed(null);
			s.aNewVaAction.actionPerformed(null);
			type(s.txVaText, "Gamma Used");
			s.aSaveAllAction.actionPerformed(null);
		});
		booking(900301, "Gamma Used", 1);
		edt(() -> s.aDelVaAction.actionPerformed(null));
		// The last saved security stays selected, so the delete targets "Gamma Used". The booking
		// refers to it, so the model sets this error and no dialog appears.
		assertEquals("Gamma Used can't be deleted because it is being used in documents", s.va.getError());

		int gamma = Integer.parseInt(DBAccess.get("select vaid from va where vatext='Gamma'"));
		// The split belongs to Gamma and names the selected "Gamma Used" as its previous security,
		// so deleting Gamma must remove this split with it.
		DBAccess.execute("insert into vs (vsid,version,vaid,vsdat,vs1,vs2,vaidalt) values (900302,0," + gamma + ",'2020-01-01',1,2," + s.sel_vaid + ")");
		edt(() -> s.tabVa.changeSelection(row("Gamma"), 0, false, false));
		edt(() -> {});
		Thread answer = TestDB.answer("Yes");
		edt(() -> s.aDelVaAction.actionPerformed(null));
		answer.join();
		assertEquals("", DBAccess.get("select vaid from va where vaid=" + gamma));
		assertEquals("", DBAccess.get("select vsid from vs where vsid=900302"));
		// With the split already gone, deleteVa for the same key still reports success.
		assertTrue(s.vs.deleteVa(gamma));
	}

	@Test(timeout = 60000)
	public void importMakesASecurityForEachNewItemTextOnPAccounts() throws Exception {
		booking(900401, "Import One", 3);
		booking(900402, "Import Two", 0);
		// The quantities are 3, 0 and -1. The expected result holds One and Two but not Sold, so
		// only the item with a negative quantity makes no security.
		booking(900403, "Import Sold", -1);
		// This item is on account 900002, whose koart is 'A', so it is not imported.
		DBAccess.execute("insert into bz (bzid,version,blid,koid,bzbetrag,bzmenge,bztext) values (900404,0,900001,900002,5,1,'Import Cash')");
		edt(() -> s.aImportAction.actionPerformed(null));
		assertEquals("Import One,Import Two", DBAccess.get("select vatext from va where vatext like 'Import%' order by vatext", ","));
		// The second import finds every text already present and adds nothing, so the count stays
		// at 2.
		edt(() -> s.aImportAction.actionPerformed(null));
		assertEquals("2", DBAccess.get("select count(*) from va where vatext like 'Import%'"));
	}

	@Test(timeout = 60000)
	public void newSplitAndDeleteSplit() throws Exception {
		edt(() -> {
			s.aNewVaAction.actionPerformed(null);
			type(s.txVaText, "Eps Old");
			s.aSaveAllAction.actionPerformed(null);
			s.aNewVaAction.actionPerformed(null);
			type(s.txVaText, "Eps");
			s.aSaveAllAction.actionPerformed(null);
		});
		final int old = Integer.parseInt(DBAccess.get("select vaid from va where vatext='Eps Old'"));
		edt(() -> {
			s.aNewVsAction.actionPerformed(null);
			// The new split is the last row of the vs model.
			int r = s.vs.getRowCount() - 1;
			s.vs.setValueAt(java.sql.Date.valueOf("2021-03-01"), r, 0);
			s.vs.setValueAt("1", r, 1);
			s.vs.setValueAt("10", r, 2);
			// Column 3 takes the previous security as "key~text".
			s.vs.setValueAt(old + "~Eps Old", r, 3);
			s.aSaveAllAction.actionPerformed(null);
		});
		String w = " from vs where vaid=" + s.sel_vaid;
		assertEquals("2021-03-01", DBAccess.get("select vsdat" + w));
		assertEquals(0, BigDecimal.TEN.compareTo(new BigDecimal(DBAccess.get("select vs2" + w))));
		assertEquals(old + "", DBAccess.get("select vaidalt" + w));
		edt(() -> s.tabVa.changeSelection(row("Eps Old"), 0, false, false));
		edt(() -> s.aDelVaAction.actionPerformed(null));
		// "Eps Old" is now the previous security in the split of "Eps", so deleting it is refused.
		assertEquals("Eps Old can't be deleted because some split uses it as previous security", s.va.getError());

		edt(() -> s.tabVa.changeSelection(row("Eps"), 0, false, false));
		edt(() -> s.tabVs.changeSelection(0, 0, false, false));
		Thread answer = TestDB.answer("Yes");
		edt(() -> s.aDelVsAction.actionPerformed(null));
		answer.join();
		assertEquals("0", DBAccess.get("select count(*)" + w));
	}

	@Test(timeout = 60000)
	public void deleteChecksEveryUse() throws Exception {
		// Each of these four rows is used in exactly one way. Curr A is User's vavaluta, Curr B is
		// document 900507's blvaluta, Under is User's vacalcbasisid, and Prev is vaidalt in User's
		// split.
		DBAccess.execute("insert into va (vaid,version,vatext,vatyp,vatracked) values (900501,0,'Curr A',4,true),(900502,0,'Curr B',4,true),(900503,0,'Under',1,true),(900504,0,'Prev',1,true)");
		DBAccess.execute("insert into va (vaid,version,vatext,vatyp,vavaluta,vacalcbasisid,vatracked) values (900505,0,'User',2,900501,900503,true)");
		DBAccess.execute("insert into vs (vsid,version,vaid,vsdat,vs1,vs2,vaidalt) values (900506,0,900505,'2020-01-01',1,2,900504)");
		DBAccess.execute("insert into bl (blid,version,mdid,bldat,bltext,blwdh,blwdhkonst,blperiod,blvaluta,blwiz) values (900507,0,(select min(mdid) from md),'2020-01-01','Doc',0,false,0,900502,' ')");
		VA_Model va = new VA_Model();
		va.read();
		String[] reasons = { "this currency is used by some security", "this currency is used in some document",
				"it is an underlying security", "some split uses it as previous security" };
		String[] names = { "Curr A", "Curr B", "Under", "Prev" };
		for (int i = 0; i < names.length; i++) {
			assertFalse(va.canDelete(index(va, names[i])));
			assertEquals(names[i] + " can't be deleted because " + reasons[i], va.getError());
		}
		// User only refers to the other rows and is referred to by none, so it may be deleted.
		assertTrue(va.canDelete(index(va, "User")));
	}

	@Test
	public void saveChecksNameOptionAndSplit() {
		VA_Model va = new VA_Model();
		VA_Row v = new VA_Row(1);
		va.getList().add(v);
		v.setVatext("");
		// An empty name gives error number 1.
		assertFalse(va.isValid(0));
		assertEquals(1, va.getErrorNo());
		v.setVatext("Opt");
		assertTrue(va.isValid(0));
		// Once the row is marked calculated, it fails until an underlying, an option type and a
		// strike ratio are all set. Each setter below fills one gap, and the 0.5 ratio finally
		// lets it pass.
		v.setVacalculated(true);
		assertFalse(va.isValid(0));
		v.setVacalcbasisid(7);
		assertFalse(va.isValid(0));
		v.setVaoptiontype(VA_Row.PUT);
		assertFalse(va.isValid(0));
		assertEquals(2, va.getErrorNo());
		v.setVastrikeratio(new BigDecimal("0.5"));
		assertTrue(va.isValid(0));
		// isCalcBasis(7) holds because row 0 now names 7 as its underlying. isNewText("OPT") is
		// false because "Opt" exists and the comparison ignores case.
		assertTrue(va.isCalcBasis(7));
		assertFalse(va.isNewText("OPT"));

		VS_Model vs = new VS_Model();
		vs.addEmptyRow(1);
		// A fresh, empty split row is valid. Once the date and both values are filled, it also
		// needs a previous security. A 0 in column 1 then makes it fail again.
		assertTrue(vs.isValid(0));
		vs.setValueAt(java.sql.Date.valueOf("2020-01-01"), 0, 0);
		vs.setValueAt("1", 0, 1);
		vs.setValueAt("2", 0, 2);
		assertFalse(vs.isValid(0));
		vs.setValueAt("5~Prev", 0, 3);
		assertTrue(vs.isValid(0));
		vs.setValueAt("0", 0, 1);
		assertFalse(vs.isValid(0));
	}

	/** An item on the P account 900001 of document 900001. */
	static void booking(int bzid, String text, int quantity) {
		// Every booking has amount 100 and shares the same document and account, so only the key,
		// text and quantity vary.
		DBAccess.execute("insert into bz (bzid,version,blid,koid,bzbetrag,bzmenge,bztext) values (" + bzid + ",0,900001,900001,100," + quantity + ",'" + text + "')");
	}

	static JSecurities open() throws Exception {
		TestDB.create();
		final JSecurities[] w = new JSecurities[1];
		// Built on the EDT and waited for. setVisible goes through invokeLater, so this thread can
		// poll while the window opens.
		SwingUtilities.invokeAndWait(() -> w[0] = new JSecurities(null, -1));
		SwingUtilities.invokeLater(() -> w[0].setVisible(true));
		// The window counts as open only once it is showing and has loaded every va row.
		waitFor(() -> w[0].isShowing() && w[0].va.getRowCount() == Integer.parseInt(DBAccess.get("select count(*) from va")));
		Thread.sleep(300);
		edt(() -> {});
		return w[0];
	}

	static int row(String name) {
		// The row index in the shared window's model, or -1 when the name is absent.
		return index(s.va, name);
	}

	static int index(VA_Model va, String name) {
		for (int i = 0; i < va.getRowCount(); i++)
			if (va.getList().get(i).getVatext().equals(name)) return i;
		return -1;
	}

	/** Types into a field as a user does: focus in, one key at a time, focus out. */
	static void type(JTextField f, String text) {
		// Focus listeners are called directly with built events because the field never gets real
		// focus in the test. replaceSelection passes each character through the document one at a
		// time, so any filter sees it as typed.
		for (FocusListener l : f.getFocusListeners()) l.focusGained(new FocusEvent(f, FocusEvent.FOCUS_GAINED));
		f.setText("");
		for (char c : text.toCharArray()) f.replaceSelection(c + "");
		for (FocusListener l : f.getFocusListeners()) l.focusLost(new FocusEvent(f, FocusEvent.FOCUS_LOST));
	}
}

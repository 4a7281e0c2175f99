/*
 * Drives the JMembers window through its actions on the event thread, against a database started
 * by TestDB.startJDoc, and then checks the stored rows with DBAccess queries. Each test opens its
 * own window with open and finds rows by their text with rowOf, so the checks never rely on row
 * order. The deletion tests seed linked rows with fixed ids in the 900000 range. Their
 * confirmation is answered by a TestDB.answer thread that is started before the action and joined
 * after it. The last test checks that a save the database rejects keeps the window and the edit in
 * the model.
 */
package members;

import static org.junit.Assert.*;
import static valrono.TestDB.waitFor;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.Test;

import documents.JDoc;
import valrono.DBAccess;
import valrono.TestDB;

public class JMembersTest {

	/**
	 * Edits run inside invokeAndWait because the table and the actions are Swing objects. The
	 * DBAccess checks right after each block rely on the save having finished inside that block.
	 */
	@Test(timeout = 90000)
	public void newMemberIsEditedSavedAndShownInTheDocumentsWindowAfterClose() throws Exception {
		final JDoc doc = TestDB.startJDoc();
		final JMembers m = open(doc);
		SwingUtilities.invokeAndWait(() -> {
			// The new row is expected at index 0. Column 0 ends up in mdtext and column 1 in
			// username, as the two queries below check.
			m.aNewMdAction.actionPerformed(null);
			m.tabMd.setValueAt("Anna", 0, 0);
			m.tabMd.setValueAt("anna", 0, 1);
			m.aSaveAllAction.actionPerformed(null);
		});
		// DBAccess.get returns the value as text, so the mdid can be spliced straight into the
		// next query.
		final String mdid = DBAccess.get("select mdid from md where mdtext='Anna'");
		assertEquals("anna", DBAccess.get("select username from md where mdid=" + mdid));

		// A ko row whose mdid is the new row's id must exist before column 2 can point at it, and
		// 900006 is the koid the cell value carries.
		DBAccess.execute("insert into ko (koid,version,konr,kotext,koart,kobebuchbar,mdid) values (900006,0,'1900','Transfer Anna','V',true," + mdid + ")");
		SwingUtilities.invokeAndWait(() -> {
			int row = rowOf(m, "Anna");
			// The cell takes a 'koid~text' string, and only the part before the tilde is stored,
			// so 900006 ends up in mdtranskoid.
			m.tabMd.setValueAt("900006~1900  Transfer Anna", row, 2); // the value the account combo gives
			m.aSaveAllAction.actionPerformed(null);
			m.close();
		});
		assertEquals("900006", DBAccess.get("select mdtranskoid from md where mdid=" + mdid));
		// After close, the static getWindow is null. The JDoc window shows a JCheckBox with the
		// new text only later, so it is polled.
		assertNull(JMembers.getWindow());
		waitFor(() -> find(doc, "Anna") != null);
	}

	@Test(timeout = 90000)
	public void deleteMemberRemovesTheMemberAndAllItsDataAndEmptiedLists() throws Exception {
		final JDoc doc = TestDB.startJDoc();
		// Rows tied to 900100 sit beside shared ones. bl 900150 belongs to the lowest mdid and
		// books on account 900102. ab 900120 holds one ap from each side, while ab 900130 holds
		// only 900100's. cd 900141 links both accounts through ck. The checks below expect the
		// shared rows to survive, with only the 900100 links gone and ab 900130 removed.
		String[] sql = {
			"insert into md (mdid,version,mdtext,username) values (900100,0,'Bob','BOB')",
			"insert into ko (koid,version,konr,kotext,koart,kobebuchbar,mdid) values (900101,0,'1000','Cash Bob','V',true,900100)",
			"update md set mdtranskoid=900101, version=version+1 where mdid=900100",
			"insert into ko (koid,version,konr,kotext,koart,kobebuchbar) values (900102,0,'4000','Food','E',true)",
			"insert into bl (blid,version,mdid,bldat,bltext,blwdh,blwdhkonst,blperiod,blwiz) values (900110,0,900100,'2020-05-06','Bakery',0,false,202005,' ')",
			"insert into bz (bzid,version,blid,koid,bzbetrag,bzmenge,bztext) values (900111,0,900110,900102,7,0,'Cake')",
			"insert into bz (bzid,version,blid,koid,bzbetrag,bzmenge,bztext) values (900112,0,900110,900101,-7,0,'Paid')",
			"insert into bl (blid,version,mdid,bldat,bltext,blwdh,blwdhkonst,blperiod,blwiz) values (900150,0,(select min(mdid) from md),'2020-05-06','Grocer',0,false,202005,' ')",
			"insert into bz (bzid,version,blid,koid,bzbetrag,bzmenge,bztext) values (900151,0,900150,900102,3,0,'Milk')",
			"insert into ab (abid,version,abtext,abdat) values (900120,0,'Shared list','2020-05-12')",
			"insert into ap (apid,version,abid,bzid,apvorz) values (900121,0,900120,900111,false)",
			"insert into ap (apid,version,abid,bzid,apvorz) values (900122,0,900120,900151,false)",
			"insert into ab (abid,version,abtext,abdat) values (900130,0,'Bob only','2020-05-12')",
			"insert into ap (apid,version,abid,bzid,apvorz) values (900131,0,900130,900112,false)",
			"insert into cm (cmid,version,cmtext) values (900140,0,'Budget')",
			"insert into cd (cdid,version,cmid,cdtext) values (900141,0,900140,'Food')",
			"insert into ck (ckid,version,cdid,koid) values (900142,0,900141,900101)",
			"insert into ck (ckid,version,cdid,koid) values (900143,0,900141,900102)"};
		for (String s : sql) assertTrue(s, DBAccess.execute(s));

		final JMembers m = open(doc);
		final boolean[] offEdt = {false};
		// Records whether any model event arrives off the event thread. The |= keeps a single such
		// event sticky until the assertion after the delete.
		m.md.addTableModelListener(e -> offEdt[0] |= !SwingUtilities.isEventDispatchThread());
		// Selecting the row is what enables aDelMdAction, as the next assertion checks.
		SwingUtilities.invokeAndWait(() -> m.tabMd.changeSelection(rowOf(m, "Bob"), 0, false, false));
		assertTrue(m.aDelMdAction.isEnabled());
		// The answer thread starts before the action so that the confirmation gets Yes. Joining it
		// makes sure the reply was given before the polling starts.
		Thread answer = TestDB.answer("Yes");
		SwingUtilities.invokeAndWait(() -> m.aDelMdAction.actionPerformed(null));
		answer.join();
		// The delete finishes after the action returns, so both the database and the table model
		// are polled rather than checked at once.
		waitFor(() -> DBAccess.get("select mdid from md where mdid=900100").isEmpty());
		waitFor(() -> rowOf(m, "Bob") < 0);
		assertFalse("the table changed off the event thread", offEdt[0]);

		assertEquals("", DBAccess.get("select koid from ko where mdid=900100"));
		assertEquals("", DBAccess.get("select blid from bl where mdid=900100"));
		assertEquals("", DBAccess.get("select bzid from bz where blid=900110"));
		// Of the three ap rows, only 900122 is expected to remain, because it points at the other
		// bl's bz 900151. The separator argument joins results that have several rows.
		assertEquals("900122", DBAccess.get("select apid from ap where apid in (900121,900122,900131)", ","));
		assertEquals("900120", DBAccess.get("select abid from ab where abid in (900120,900130)", ","));
		// Only ck 900143, which links the shared account 900102, survives; 900142 pointed at the
		// removed account.
		assertEquals("900143", DBAccess.get("select ckid from ck where ckid in (900142,900143)", ","));
		assertEquals("900151", DBAccess.get("select bzid from bz where bzid=900151"));
		SwingUtilities.invokeAndWait(() -> m.close());
	}

	@Test(timeout = 90000)
	public void aDeleteThatFailsMidwayLeavesTheMemberWhole() throws Exception {
		final JDoc doc = TestDB.startJDoc();
		// Because bz 900421 belongs to another mdid's bl and uses account 900401, the delete
		// cannot finish. The checks expect bl 900410 and the mdtranskoid link still in place
		// afterwards.
		String[] sql = {
			"insert into md (mdid,version,mdtext,username) values (900400,0,'Dan','DAN')",
			"insert into ko (koid,version,konr,kotext,koart,kobebuchbar,mdid) values (900401,0,'1000','Cash Dan','V',true,900400)",
			"update md set mdtranskoid=900401, version=version+1 where mdid=900400",
			"insert into bl (blid,version,mdid,bldat,bltext,blwdh,blwdhkonst,blperiod,blwiz) values (900410,0,900400,'2020-05-06','Bakery',0,false,202005,' ')",
			"insert into bz (bzid,version,blid,koid,bzbetrag,bzmenge,bztext) values (900411,0,900410,900401,-7,0,'Paid')",
			// another member's document paid from Dan's cash: Dan's account can't go
			"insert into bl (blid,version,mdid,bldat,bltext,blwdh,blwdhkonst,blperiod,blwiz) values (900420,0,(select min(mdid) from md),'2020-05-06','Grocer',0,false,202005,' ')",
			"insert into bz (bzid,version,blid,koid,bzbetrag,bzmenge,bztext) values (900421,0,900420,900401,-3,0,'Paid by Dan')"};
		for (String s : sql) assertTrue(s, DBAccess.execute(s));
		final JMembers m = open(doc);
		SwingUtilities.invokeAndWait(() -> m.tabMd.changeSelection(rowOf(m, "Dan"), 0, false, false));
		Thread answer = TestDB.answer("Yes");
		SwingUtilities.invokeAndWait(() -> m.aDelMdAction.actionPerformed(null));
		answer.join();
		// The delete runs on a thread named delete_member. Once no thread with that name exists,
		// the attempt has ended and the rows can be checked.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("delete_member")));
		assertEquals("900410", DBAccess.get("select blid from bl where mdid=900400"));
		assertEquals("900401", DBAccess.get("select mdtranskoid from md where mdid=900400"));
		SwingUtilities.invokeAndWait(() -> m.dispose());
	}

	@Test(timeout = 90000)
	public void aSaveTheDatabaseRejectsKeepsTheWindowAndTheEdit() throws Exception {
		final JDoc doc = TestDB.startJDoc();
		assertTrue(DBAccess.execute("insert into md (mdid,version,mdtext,username) values (900300,0,'Carl','CARL')"));
		final JMembers m = open(doc);
		Thread answer = TestDB.answer("Yes");
		SwingUtilities.invokeAndWait(() -> {
			// koid 900399 is never inserted, so the save that Yes triggers on close is rejected by
			// the database.
			m.tabMd.setValueAt("900399~1900  Gone", rowOf(m, "Carl"), 2); // an account deleted meanwhile
			m.close();
		});
		answer.join();
		// After the rejected save the same window is still registered, its model still holds
		// 900399, and the stored column stays null.
		assertSame(m, JMembers.getWindow());
		assertEquals(900399, m.md.getList().get(rowOf(m, "Carl")).getMdTransKoID());
		assertNull(DBAccess.get("select mdtranskoid from md where mdid=900300"));
		SwingUtilities.invokeAndWait(() -> m.dispose());
	}

	/**
	 * The window is built on the event thread. The one-element array carries the instance out of
	 * the lambda, which can only capture effectively final locals.
	 */
	static JMembers open(final JDoc doc) throws Exception {
		final JMembers[] w = new JMembers[1];
		SwingUtilities.invokeAndWait(() -> w[0] = new JMembers(doc));
		return w[0];
	}

	/**
	 * Linear search of the model by getMdText. It returns -1 when the text is absent, which the
	 * delete test polls for.
	 */
	static int rowOf(JMembers m, String name) {
		for (int i = 0; i < m.md.getRowCount(); i++) {
			if (name.equals(m.md.getList().get(i).getMdText())) return i;
		}
		return -1;
	}

	/**
	 * Depth-first search of the component tree for a JCheckBox whose text equals text. It returns
	 * the first match in child order, or null if there is none.
	 */
	static Component find(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JCheckBox && text.equals(((JCheckBox) child).getText())) return child;
			if (child instanceof Container) {
				Component f = find((Container) child, text);
				if (f != null) return f;
			}
		}
		return null;
	}
}
